/*
 * Keeps one Room database per signed-in user, each in its own SQLite file, and hands out the DAOs
 * of whichever one is current. switchUser, getInstance and closeUserDatabase share INSTANCE,
 * currentUserId and instanceMap under the companion's lock. switchUser first copies the legacy
 * file to the user's name at most once, then reuses a cached instance or opens one through
 * openWithRetry. openWithRetry falls back from the existing file to a recreated file and then to
 * an in-memory database. Schema upgrades from version 12 to 20 run through the chained migrations,
 * and any version with no path is rebuilt destructively.
 */
package com.renrorix.chatapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.renrorix.chatapp.data.local.dao.ChatDao
import com.renrorix.chatapp.data.local.dao.ClearedChatDao
import com.renrorix.chatapp.data.local.dao.FriendDao
import com.renrorix.chatapp.data.local.dao.GroupChatDao
import com.renrorix.chatapp.data.local.dao.MessageDao
import com.renrorix.chatapp.data.local.entity.ClearedChat
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.data.local.entity.LocalFriend
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.data.local.entity.LocalMessage
import java.io.File

/**
 * 本地聊天数据库。
 *
 * 多用户隔离策略：
 * - 每个用户拥有独立的 SQLite 文件：chatapp_{userId}.db
 * - 切换用户时调用 [switchUser] 打开（或复用缓存的）用户数据库
 *
 * 线程安全：
 * - [INSTANCE] 通过 @Volatile 保证可见性
 * - [switchUser] 整体同步，避免多线程并发切换
 *
 * 错误恢复：
 * - 打开数据库失败时自动重试一次（清除坏文件后重建）
 * - 仍然失败时使用内存数据库兜底
 */
@Database(
    entities = [LocalChat::class, LocalMessage::class, LocalFriend::class, LocalGroupChat::class, ClearedChat::class],
    version = 20,
    exportSchema = true
)
/**
 * Room generates this class and each DAO accessor. After migrating, it checks the opened schema
 * against the entity list at version 20.
 */
abstract class AppDatabase : RoomDatabase() {
    /**
     * Each DAO is bound to the instance it came from, so DAOs fetched before switchUser keep
     * reading the previous user's database.
     */
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
    abstract fun friendDao(): FriendDao
    abstract fun groupChatDao(): GroupChatDao
    abstract fun clearedChatDao(): ClearedChatDao

    /**
     * All state here is process-wide: one INSTANCE slot and one cache serve every user.
     */
    companion object {
        private const val TAG = "AppDatabase"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        // 当前已打开的用户 ID（空字符串 = 未登录，使用 legacy 数据库）
        @Volatile
        private var currentUserId: String = ""

        // 返回用户对应的数据库文件名
        private fun dbFileName(userId: String): String =
            if (userId.isEmpty()) "chatapp_local.db" else "chatapp_${userId}.db"

        /**
         * 切换到指定用户的数据库。
         * 线程安全。
         */
        @Synchronized
        fun switchUser(context: Context, userId: String) {
            // An empty id is ignored rather than switching back to the legacy file. The legacy
            // file is reopened only through closeUserDatabase on the current user followed by
            // getInstance.
            if (userId.isEmpty()) return
            if (userId == currentUserId && INSTANCE != null) {
                android.util.Log.d(TAG, "用户未切换，跳过: $userId")
                return
            }

            val appCtx = context.applicationContext
            // The migrated_from_local flag limits the legacy copy to one successful run. For
            // example, if user A signs in first and receives the legacy data, user B signing in
            // later gets no copy.
            val migratePrefs = appCtx.getSharedPreferences("db_migrate", Context.MODE_PRIVATE)

            // ── 旧数据迁移：chatapp_local.db → chatapp_{userId}.db ──
            try {
                val newDbFile = appCtx.getDatabasePath(dbFileName(userId))
                val oldDbFile = appCtx.getDatabasePath("chatapp_local.db")
                // The copy happens only when the flag is unset, the user has no file yet and the
                // legacy file exists. If user A already has chatapp_A.db, nothing is copied and
                // the flag stays unset, so the next new user still receives the legacy data.
                if (!migratePrefs.getBoolean("migrated_from_local", false) &&
                    !newDbFile.exists() && oldDbFile.exists()
                ) {
                    // 复制文件到新路径
                    oldDbFile.copyTo(newDbFile, overwrite = false)
                    // 同时复制 wal/shm 文件（如果存在）
                    val oldWal = File(oldDbFile.parentFile, "chatapp_local.db-wal")
                    // The WAL and SHM names are built from the same base name, so SQLite pairs
                    // them with the copied main file. Rows committed but still held in the WAL
                    // would be missing if only the main file were copied.
                    val newWal = File(newDbFile.parentFile, "${dbFileName(userId)}-wal")
                    if (oldWal.exists()) oldWal.copyTo(newWal, overwrite = false)
                    val oldShm = File(oldDbFile.parentFile, "chatapp_local.db-shm")
                    val newShm = File(newDbFile.parentFile, "${dbFileName(userId)}-shm")
                    if (oldShm.exists()) oldShm.copyTo(newShm, overwrite = false)
                    // The flag is written only after every copy succeeds; a throw from any copy
                    // skips this line and leaves it unset.
                    migratePrefs.edit().putBoolean("migrated_from_local", true).apply()
                    android.util.Log.d(TAG, "旧数据库迁移完成: chatapp_local.db -> ${dbFileName(userId)}")
                }
            } catch (e: Exception) {
                // A failed copy does not stop the switch: the code below opens whatever file is
                // now at the user's path, or creates a new one.
                android.util.Log.e(TAG, "旧数据库迁移失败", e)
            }

            // The legacy instance that getInstance opened while no user was set is not cached, so
            // it is closed here rather than left open once replaced.
            if (currentUserId.isEmpty()) INSTANCE?.close()
            currentUserId = userId

            // 如果有缓存实例直接使用
            val cached = instanceMap[userId]
            // A cached instance is reused without reopening. Switching A to B and back to A
            // returns the same object, and cached instances stay open until closeUserDatabase
            // removes them.
            if (cached != null) {
                INSTANCE = cached
                android.util.Log.d(TAG, "切换到用户数据库(缓存): $userId")
                return
            }

            // 新建实例并缓存（携带错误恢复）
            val newDb = openWithRetry(appCtx, userId)
            instanceMap[userId] = newDb
            INSTANCE = newDb
            android.util.Log.d(TAG, "切换到用户数据库(新建): $userId, file=${dbFileName(userId)}")
        }

        // 用户 ID → 数据库实例 映射
        private val instanceMap = mutableMapOf<String, AppDatabase>()

        /**
         * 构建数据库实例（提取公共逻辑）。
         */
        private fun buildDatabase(appCtx: Context, userId: String): AppDatabase {
            // Migrations chain one version at a time, so a version-15 file runs 15_16 through
            // 19_20 in order. A file below version 12 has no path, and
            // fallbackToDestructiveMigration drops and recreates its tables, losing that user's
            // local data.
            return Room.databaseBuilder(
                appCtx,
                AppDatabase::class.java,
                dbFileName(userId)
            ).addMigrations(
                MIGRATION_12_13,
                MIGRATION_13_14,
                MIGRATION_14_15,
                MIGRATION_15_16,
                MIGRATION_16_17,
                MIGRATION_17_18,
                MIGRATION_18_19,
                MIGRATION_19_20
            ).fallbackToDestructiveMigration()
                .build()
        }

        /**
         * 打开数据库，失败时自动重试一次。
         * 第一次失败 → 删除旧文件 → 重试 → 第二次失败 → 使用内存数据库兜底。
         */
        private fun openWithRetry(appCtx: Context, userId: String): AppDatabase {
            val dbName = dbFileName(userId)
            var db: AppDatabase? = null

            // 第一次尝试
            try {
                // Room opens lazily, so forcing writableDatabase here makes open and migration
                // errors surface inside this try rather than at the first DAO call.
                db = buildDatabase(appCtx, userId)
                // 触发数据库初始化（打开连接）
                db.openHelper.writableDatabase
                android.util.Log.d(TAG, "数据库初始化成功: $dbName")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "数据库初始化尝试1失败: $dbName", e)
                db = null
            }

            // 第一次失败，删除旧文件后重试
            if (db == null) {
                try {
                    // deleteDatabase removes the main file together with its journal files, so the
                    // retry starts from an empty schema at the current version and all stored data
                    // for this user is gone.
                    appCtx.deleteDatabase(dbName)
                    android.util.Log.d(TAG, "已删除旧数据库，尝试重建: $dbName")
                } catch (_: Exception) {}

                try {
                    db = buildDatabase(appCtx, userId)
                    db.openHelper.writableDatabase
                    android.util.Log.d(TAG, "数据库重建成功: $dbName")
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "数据库初始化尝试2失败: $dbName", e)
                    db = null
                }
            }

            // 两次都失败，使用内存数据库兜底
            if (db == null) {
                try {
                    android.util.Log.w(TAG, "使用内存数据库作为兜底方案: $dbName")
                    // The in-memory database keeps nothing across process restarts. Callers cache
                    // it under the user id like any other instance, so later switches back to that
                    // user reuse it instead of trying the file again.
                    db = Room.inMemoryDatabaseBuilder(
                        appCtx,
                        AppDatabase::class.java
                    ).allowMainThreadQueries().build()
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "内存数据库初始化也失败", e)
                    throw RuntimeException("无法初始化数据库: ${e.message}", e)
                }
            }

            // db cannot be null here, because each branch above either assigns it or throws.
            return db!!
        }

        /**
         * 获取当前用户的数据库实例。
         * 如果尚未初始化（或未切换用户），自动创建。
         */
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            // This returns whatever switchUser set. Only when INSTANCE is null does it open a
            // file, and that file is chatapp_local.db while no user is set.
            val current = INSTANCE
            if (current != null) return current

            val appCtx = context.applicationContext
            val db = openWithRetry(appCtx, currentUserId)
            INSTANCE = db
            // The legacy instance is never put in instanceMap, so switchUser cannot return it from
            // the cache; switchUser closes it instead.
            if (currentUserId.isNotEmpty()) {
                instanceMap[currentUserId] = db
            }
            return db
        }

        /**
         * 关闭并删除指定用户的数据库。
         */
        @Synchronized
        fun closeUserDatabase(context: Context, userId: String) {
            // Removing the entry first means a later switchUser to this id opens a fresh instance
            // rather than receiving the closed one.
            val db = instanceMap.remove(userId)
            if (db != null) {
                try {
                    db.close()
                } catch (_: Exception) {
                    // 关闭失败不影响后续流程
                }
            }
            // 同时删除 db 文件
            try {
                // The file is deleted even when no instance was cached, for example for a user who
                // was never opened in this process.
                context.applicationContext.deleteDatabase(dbFileName(userId))
                android.util.Log.d(TAG, "已删除用户数据库文件: ${dbFileName(userId)}")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "删除用户数据库文件失败", e)
            }
            // Only closing the current user resets the globals; closing any other user leaves
            // INSTANCE untouched. After a reset, getInstance opens the legacy file until
            // switchUser is called again.
            if (currentUserId == userId) {
                INSTANCE = null
                currentUserId = ""
            }
        }

        // v12 → v13：新增 isHidden 字段
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            // Each ALTER has its own try, so a column that is already present skips only that
            // statement and the rest still run. SQLite offers no ADD COLUMN IF NOT EXISTS.
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE local_chats ADD COLUMN isHidden INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) { /* 字段可能已存在 */ }
                try {
                    database.execSQL("ALTER TABLE local_group_chats ADD COLUMN isHidden INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) { /* 字段可能已存在 */ }
            }
        }

        // v13 → v14：添加图片上传相关字段（localImagePath、uploadStatus、uploadProgress、uploadFailReason）
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    // SQLite requires a non-null default when adding a NOT NULL column. Existing
                    // messages receive '', 'NONE' and 0.0 for the four upload columns.
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN localImagePath TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) { /* 字段可能已存在 */ }
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN uploadStatus TEXT NOT NULL DEFAULT 'NONE'")
                } catch (e: Exception) { /* 字段可能已存在 */ }
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN uploadProgress REAL NOT NULL DEFAULT 0.0")
                } catch (e: Exception) { /* 字段可能已存在 */ }
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN uploadFailReason TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) { /* 字段可能已存在 */ }
            }
        }

        // v14 → v15：添加图片缩略图本地路径字段
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE local_messages ADD COLUMN localThumbnailPath TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) { /* 字段可能已存在 */ }
            }
        }

        // v15 → v16：好友添加 status 字段
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    // Existing friend rows receive the literal default shown, because a NOT NULL
                    // column needs a value for every row already present.
                    database.execSQL("ALTER TABLE local_friends ADD COLUMN status TEXT NOT NULL DEFAULT '离线'")
                } catch (e: Exception) { /* 字段可能已存在 */ }
            }
        }

        // v16 → v17：群聊添加成员头像字段
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE local_group_chats ADD COLUMN memberAvatars TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) { /* 字段可能已存在 */ }
            }
        }

        // v17 → v18：群聊添加 memberNames 字段
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE local_group_chats ADD COLUMN memberNames TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) { /* 字段可能已存在 */ }
            }
        }

        // v18 → v19：重建 local_group_chats 表（主键 groupId），并复制原有数据
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    // SQLite cannot change a primary key in place, so the table is rebuilt by
                    // creating it with groupId as key, copying, dropping and renaming. The copy
                    // names memberAvatars and memberNames, so it relies on 16→17 and 17→18 having
                    // added them. A repeated groupId would make the INSERT fail on the key.
                    database.execSQL("CREATE TABLE local_group_chats_new (groupId TEXT NOT NULL, groupName TEXT NOT NULL, lastMessage TEXT NOT NULL, lastTime TEXT NOT NULL, unreadCount INTEGER NOT NULL DEFAULT 0, remark TEXT NOT NULL DEFAULT '', memberCount INTEGER NOT NULL DEFAULT 0, isMuted INTEGER NOT NULL DEFAULT 0, isHidden INTEGER NOT NULL DEFAULT 0, memberAvatars TEXT NOT NULL DEFAULT '', memberNames TEXT NOT NULL DEFAULT '', PRIMARY KEY(groupId))")
                    database.execSQL("INSERT INTO local_group_chats_new(groupId, groupName, lastMessage, lastTime, unreadCount, remark, memberCount, isMuted, isHidden, memberAvatars, memberNames) SELECT groupId, groupName, lastMessage, lastTime, unreadCount, remark, memberCount, isMuted, isHidden, memberAvatars, memberNames FROM local_group_chats")
                    // The old table is dropped only after the INSERT, so a failed copy leaves the
                    // original rows in place.
                    database.execSQL("DROP TABLE local_group_chats")
                    database.execSQL("ALTER TABLE local_group_chats_new RENAME TO local_group_chats")
                } catch (e: Exception) { /* 重建可能失败，如果原表已不存在 */ }
            }
        }

        // v19 → v20：添加 isPinned 字段
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    // Both chat tables get the column, and existing chats start unpinned with the
                    // value 0.
                    database.execSQL("ALTER TABLE local_chats ADD COLUMN isPinned INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) { /* 字段可能已存在 */ }
                try {
                    database.execSQL("ALTER TABLE local_group_chats ADD COLUMN isPinned INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) { /* 字段可能已存在 */ }
            }
        }
    }
}
