// Stand-in for the app's backend (not the real one): the agreement texts the app shows (GET api/agreements/{key}).
package com.renrorix.chatapp.stub

/** AgreementDTO as the client reads it. */
data class AgreementDto(val key: String, val title: String, val content: String)

/** The texts this stand-in serves, by key. */
val agreements = mapOf(
    "user_agreement" to AgreementDto(
        "user_agreement", "用户协议",
        "一、服务内容\n本应用为用户提供即时通讯、好友、群聊与社区服务。\n\n" +
            "二、账号\n用户使用手机号注册，应妥善保管账号与密码，不得转让或出借账号。\n\n" +
            "三、行为规范\n用户不得发布违法、违规或侵犯他人权益的内容，违者将被限制使用。\n\n" +
            "四、会员服务\n会员为付费服务，开通后在有效期内享有相应权益。"
    ),
)

fun Router.agreementRoutes() {
    get("api/agreements/{key}") { c ->
        ok(agreements[c.param("key")] ?: fail(404, "协议不存在"))
    }
}
