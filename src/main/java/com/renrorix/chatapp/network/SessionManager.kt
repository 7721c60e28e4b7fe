/*
 * Keeps all local session data in one SharedPreferences file: the token, the current user's id,
 * name and avatar plus a JSON copy of the user, the notification and youth-mode switches, and
 * remembered credentials for each login type. Every member reads or writes prefs directly, and
 * every write goes through apply(), so later reads in the same process see the new value at once.
 * init must run before any other member, because prefs is lateinit and touching it earlier throws.
 * Remembered logins are stored under a prefix plus the login type, so "phone" and "id" each keep
 * their own account and password pair.
 */
package com.renrorix.chatapp.network

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.dto.UserDTO

/**
 * 会话管理：登录 token、当前用户信息、登录记录与本地开关，全部保存在 SharedPreferences "chatapp_prefs"。
 * BootReceiver 直接读取同一文件中的 "token" 与 "privacy_agreed"，所以这两个键名不能改。
 * 使用前必须先在 App.onCreate 中调用 init(context)。
 */
object SessionManager {
    private const val PREFS_NAME = "chatapp_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_USER_AVATAR = "user_avatar"
    private const val KEY_USER_INFO = "user_info"
    private const val KEY_SOUND_ENABLED = "sound_enabled"
    private const val KEY_NOTIFICATION_ENABLED = "notification_enabled"
    private const val KEY_SHOW_DETAIL = "show_detail"
    private const val KEY_YOUTH_MODE = "youth_mode"
    private const val KEY_YOUTH_PASSWORD = "youth_password"
    private const val KEY_LAST_LOGIN_TYPE = "last_login_type"
    /**
     * These prefixes are joined with the login type, for example login_account_phone and
     * login_password_id.
     */
    private const val KEY_LOGIN_ACCOUNT_PREFIX = "login_account_"
    private const val KEY_LOGIN_PASSWORD_PREFIX = "login_password_"

    /**
     * Assigned only by init. Any getter or setter called before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        // The application context is used so that no Activity is held. Calling init again only
        // replaces prefs with a handle to the same file.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // ── 登录态 ──

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /** 有非空 token 即视为已登录 */
    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty()

    /** 是否已同意隐私政策 */
    var privacyAgreed: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_AGREED, false)
        set(value) { prefs.edit().putBoolean(KEY_PRIVACY_AGREED, value).apply() }

    // ── 当前用户 ──

    /** 保存登录返回的用户信息，同时记下 id、昵称和头像 */
    fun saveUserInfo(user: UserDTO) {
        // One editor writes the JSON copy and the three separate fields together. setName and
        // setAvatar later change only the separate fields, so cachedUser keeps the values from the
        // last saveUserInfo.
        prefs.edit()
            .putString(KEY_USER_INFO, gson.toJson(user))
            .putString(KEY_USER_ID, user.id)
            .putString(KEY_USER_NAME, user.name)
            .putString(KEY_USER_AVATAR, user.avatar)
            .apply()
    }

    /** 最近一次保存的用户信息（登录时写入），没有则为 null */
    val cachedUser: User?
        get() = prefs.getString(KEY_USER_INFO, null)
            ?.let { gson.fromJson(it, UserDTO::class.java) }
            ?.let { with(UserRepository) { it.toDomain() } }

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun getName(): String? = prefs.getString(KEY_USER_NAME, null)

    fun setName(name: String?) {
        prefs.edit().putString(KEY_USER_NAME, name).apply()
    }

    fun getAvatar(): String? = prefs.getString(KEY_USER_AVATAR, null)

    fun setAvatar(avatar: String?) {
        prefs.edit().putString(KEY_USER_AVATAR, avatar).apply()
    }

    // ── 通知设置（默认全部开启） ──

    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND_ENABLED, true)
        set(value) { prefs.edit().putBoolean(KEY_SOUND_ENABLED, value).apply() }

    var notificationEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATION_ENABLED, true)
        set(value) { prefs.edit().putBoolean(KEY_NOTIFICATION_ENABLED, value).apply() }

    /** 通知栏是否显示消息详情 */
    var showDetail: Boolean
        get() = prefs.getBoolean(KEY_SHOW_DETAIL, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_DETAIL, value).apply() }

    // ── 青少年模式 ──

    val youthMode: Boolean
        get() = prefs.getBoolean(KEY_YOUTH_MODE, false)

    fun setYouthMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_YOUTH_MODE, enabled).apply()
    }

    fun getYouthPassword(): String = prefs.getString(KEY_YOUTH_PASSWORD, "") ?: ""

    fun setYouthPassword(password: String) {
        prefs.edit().putString(KEY_YOUTH_PASSWORD, password).apply()
    }

    // ── 登录记录（记住密码） ──

    /** 上次成功登录的方式："phone" 或 "id"，默认 "phone" */
    fun getLastLoginType(): String = prefs.getString(KEY_LAST_LOGIN_TYPE, "phone") ?: "phone"

    fun saveLastLoginType(type: String) {
        prefs.edit().putString(KEY_LAST_LOGIN_TYPE, type).apply()
    }

    /** 该登录方式保存的 账号 to 密码，没有记录时为 null */
    fun getSavedLogin(type: String): Pair<String, String>? {
        val account = prefs.getString(KEY_LOGIN_ACCOUNT_PREFIX + type, null)
        val password = prefs.getString(KEY_LOGIN_PASSWORD_PREFIX + type, null)
        // Either part being missing or empty means no record. For example, a record saved with
        // loginType "phone" and a null phone is stored with an empty account and comes back as
        // null here.
        if (account.isNullOrEmpty() || password.isNullOrEmpty()) return null
        return account to password
    }

    /** 按登录方式保存账号和密码：手机号登录存 phone，ID 登录存 studentId */
    fun saveLoginRecord(loginType: String, phone: String?, studentId: String?, password: String) {
        // Any type other than "phone" takes studentId. For example, loginType "id" with studentId
        // "S1" stores S1 under login_account_id, and a null studentId is stored as an empty
        // account.
        val account = (if (loginType == "phone") phone else studentId) ?: ""
        prefs.edit()
            .putString(KEY_LOGIN_ACCOUNT_PREFIX + loginType, account)
            .putString(KEY_LOGIN_PASSWORD_PREFIX + loginType, password)
            .apply()
    }

    /** 删除当前登录方式（getLastLoginType）的记录 */
    fun clearLoginRecord() {
        // The type is read from the last saved login type, so this has to be called before
        // saveLastLoginType switches types, or it removes the other type's record.
        val type = getLastLoginType()
        prefs.edit()
            .remove(KEY_LOGIN_ACCOUNT_PREFIX + type)
            .remove(KEY_LOGIN_PASSWORD_PREFIX + type)
            .apply()
    }

    /**
     * 清除本地会话（token 与当前用户信息）。
     * 隐私同意、登录记录、上次登录方式和本地开关保留。
     */
    fun clear() {
        // The token is removed here, so isLoggedIn returns false right after this call.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_AVATAR)
            .remove(KEY_USER_INFO)
            .apply()
    }
}
