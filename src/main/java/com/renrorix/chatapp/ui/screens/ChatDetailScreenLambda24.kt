package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.Composer
import com.renrorix.chatapp.data.Message
import kotlinx.coroutines.CoroutineScope

// Recompose callback: re-runs the captured composable call with the stored arguments.
class ChatDetailScreenLambda24 : Function2<Composer, Int, Unit> {
  /**
   * Each field holds one argument of the call being replayed. All are val, so every rerun through
   * invoke reuses exactly these values until a new instance replaces this one.
   */
  val message: Message

  val text: String

  val deleteConfirmText: String

  val onToggleBurn: (Message) -> Unit

  val onToggleBurnAfterReading: (Message) -> Unit

  val onReplyMessage: (Message) -> Unit

  val onDelete: (Message) -> Unit

  val onReload: () -> Unit

  val onDismissBurnConfirm: () -> Unit

  val onConfirmInputBurn: () -> Unit

  val onCopyMessage: () -> Unit

  val onEdit: () -> Unit

  val onCancelEdit: () -> Unit

  val onConfirmDelete: (Message) -> Unit

  val onMessageClick: (Message) -> Unit

  val onOpenImage: (Message) -> Unit

  val scrolledPastThreshold: Boolean

  val canReloadMessages: Boolean

  val onDownloadMessage: () -> Unit

  val contentPadding: (Composer, Int) -> Unit

  val onStartSelection: (Message) -> Unit

  val onLongClick: (Message) -> Unit

  val scope: CoroutineScope

  /**
   * These are change bitmasks for the 23 parameters above, with a few bits per parameter. One Int
   * holds flags for only ten parameters, so 23 parameters need three Ints.
   */
  val changed: Int

  val changed1: Int

  val changed2: Int

  /**
   * One bit per parameter, set where that parameter took its default value in the replayed call.
   */
  val defaults: Int

  public constructor(
    message: Message,
    text: String,
    deleteConfirmText: String,
    onToggleBurn: (Message) -> Unit,
    onToggleBurnAfterReading: (Message) -> Unit,
    onReplyMessage: (Message) -> Unit,
    onDelete: (Message) -> Unit,
    onReload: () -> Unit,
    onDismissBurnConfirm: () -> Unit,
    onConfirmInputBurn: () -> Unit,
    onCopyMessage: () -> Unit,
    onEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onConfirmDelete: (Message) -> Unit,
    onMessageClick: (Message) -> Unit,
    onOpenImage: (Message) -> Unit,
    scrolledPastThreshold: Boolean,
    canReloadMessages: Boolean,
    onDownloadMessage: () -> Unit,
    contentPadding: (Composer, Int) -> Unit,
    onStartSelection: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    scope: CoroutineScope,
    changed: Int,
    changed1: Int,
    changed2: Int,
    defaults: Int,
  ) {
    this.message = message
    this.text = text
    this.deleteConfirmText = deleteConfirmText
    this.onToggleBurn = onToggleBurn
    this.onToggleBurnAfterReading = onToggleBurnAfterReading
    this.onReplyMessage = onReplyMessage
    this.onDelete = onDelete
    this.onReload = onReload
    this.onDismissBurnConfirm = onDismissBurnConfirm
    this.onConfirmInputBurn = onConfirmInputBurn
    this.onCopyMessage = onCopyMessage
    this.onEdit = onEdit
    this.onCancelEdit = onCancelEdit
    this.onConfirmDelete = onConfirmDelete
    this.onMessageClick = onMessageClick
    this.onOpenImage = onOpenImage
    this.scrolledPastThreshold = scrolledPastThreshold
    this.canReloadMessages = canReloadMessages
    this.onDownloadMessage = onDownloadMessage
    this.contentPadding = contentPadding
    this.onStartSelection = onStartSelection
    this.onLongClick = onLongClick
    this.scope = scope
    this.changed = changed
    this.changed1 = changed1
    this.changed2 = changed2
    this.defaults = defaults
  }

  /**
   * Argument order must match the body's parameter list. Many callbacks share the type (Message)
   * -> Unit, so swapping two still compiles but sends actions to the wrong handler.
   */
  public override fun invoke(composer: Composer, force: Int) {
    chatDetailScreenLambda24Body(message, text, deleteConfirmText, onToggleBurn, onToggleBurnAfterReading, onReplyMessage, onDelete, onReload, onDismissBurnConfirm, onConfirmInputBurn, onCopyMessage, onEdit, onCancelEdit, onConfirmDelete, onMessageClick, onOpenImage, scrolledPastThreshold, canReloadMessages, onDownloadMessage, contentPadding, onStartSelection, onLongClick, scope, changed, changed1, changed2, defaults, composer, force);
  }
}
