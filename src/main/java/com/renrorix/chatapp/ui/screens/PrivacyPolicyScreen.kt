/*
 * Renders a full-screen, read-only privacy policy page in Compose: a white header bar with a back
 * icon and a centered title sits above a scrollable column of styled text blocks. The caller gets
 * control back in only one way: the onBack callback, which runs when the back icon is tapped. Two
 * tappable SDK policy links hand their URL to the system through an ACTION_VIEW intent.
 * Highlighted phrases are annotated strings whose inner span overrides color and weight, while the
 * text around them keeps the gray set on the Text call. The only state kept is the body's
 * remembered scroll position.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R

/**
 * The caller's modifier is applied only to the outer Surface; inner layouts start from a fresh
 * Modifier, so the caller's sizing or padding never reaches the header or body.
 */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The light gray backdrop fills the whole screen and shows through around the white header
    // bar.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // The header is the first child and sits outside the scrolling column, so it stays pinned
        // while only the body below it scrolls.
        Column(modifier = Modifier.fillMaxSize()) {
            // The 4dp shadow elevation draws a shadow under the header, separating it from the
            // content scrolling beneath.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // Box lets the icon and the title align independently, so the title is centered on
                // the full bar width rather than on the space left after the icon.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // Color.Unspecified tint draws the drawable in its own colors, and clickable
                    // comes after size, so the touch target is exactly the 24dp icon.
                    Icon(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
                        tint = Color.Unspecified
                    )
                    Text(
                        text = "隐私政策",
                        modifier = Modifier.align(Alignment.Center),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // weight(1f) gives the body all the height the header leaves, which gives
            // verticalScroll a bounded viewport; padding comes after verticalScroll, so the 20dp
            // inset scrolls with the content instead of framing a fixed window.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp)
            ) {
                // The metadata lines use progressively lighter grays, and only the last one has
                // 12dp bottom padding to separate the block from the intro paragraph.
                Text("知遇相逢 隐私政策", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333), modifier = Modifier.padding(bottom = 4.dp))
                Text("运营者：示例科技", fontSize = 12.sp, color = Color(0xFF666666), modifier = Modifier.padding(bottom = 2.dp))
                Text("开发者：示例科技", fontSize = 12.sp, color = Color(0xFF666666), modifier = Modifier.padding(bottom = 2.dp))
                Text("发布日期：2026年7月18日", fontSize = 12.sp, color = Color(0xFF999999), modifier = Modifier.padding(bottom = 12.dp))
                Text("知遇相逢是由示例科技为您提供即时通讯、社交服务的应用。在使用本应用前，请仔细阅读本隐私政策。", fontSize = 13.sp, color = Color(0xFF333333), lineHeight = 20.sp, modifier = Modifier.padding(bottom = 8.dp))
                Text("一、我们收集的信息及目的", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333), lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                Text("· 账号注册与登录：使用手机号码创建账户，验证身份", fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)
                // 附近的人基于用户授权的位置信息提供服务
                val areaText = buildAnnotatedString {
                    append("· 【敏感信息】附近的人：基于您授权的")
                    // withStyle pushes the span only around the phrase appended inside it, so only
                    // that phrase turns green and bold; the text appended before and after has no
                    // color span and falls back to the Text call's color.
                    withStyle(SpanStyle(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)) { append("位置信息") }
                    append("推荐附近用户，目的：展示附近用户列表，方式：GPS/网络定位，范围：仅在使用\"附近的人\"功能时获取")
                }
                // When an annotated string is passed to Text, the color argument applies wherever
                // no span sets its own color.
                Text(areaText, fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)
                // 好友匹配读取通讯录
                val contactText = buildAnnotatedString {
                    append("· 【敏感信息】好友匹配：读取您授权的")
                    withStyle(SpanStyle(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)) { append("通讯录") }
                    append("用于匹配已注册好友，目的：好友推荐，方式：读取手机号匹配，范围：仅获取手机号，不保存通讯录内容")
                }
                Text(contactText, fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)
                // Three bullets share one Text separated by "\n", so they keep identical style and
                // line height with no per-item spacing.
                Text("· 聊天功能：在您主动发送消息时使用相机、麦克风权限\n· 消息通知：使用通知服务为您发送新消息提醒\n· 会员支付：使用支付宝SDK或微信OpenSDK完成会员购买", fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)
                // The same highlight pattern is used here, but the styled span includes the
                // trailing colon, so the colon is green and bold too.
                val oaidText = buildAnnotatedString {
                    append("· 【敏感信息】")
                    withStyle(SpanStyle(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)) { append("设备标识信息（OAID/设备ID）：") }
                    append("用于账号安全保障和推送服务，目的：设备识别与安全验证，方式：SDK自动获取，范围：仅传输至服务器用于身份验证")
                }
                Text(oaidText, fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)
                val staticText = buildAnnotatedString {
                    append("· 【敏感信息】")
                    withStyle(SpanStyle(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)) { append("静默/后台状态收集说明：") }
                    append("应用在后台或静默状态下，会定期向服务器同步消息（约每3秒）和发送心跳（约每30秒），用于接收新消息和保持在线状态，传输数据为用户ID和会话标识，不收集位置、通讯录等敏感信息")
                }
                Text(staticText, fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)

                // Each section heading begins with "\n", adding one blank line above it on top of
                // the 4dp top padding.
                Text("\n二、涉及的第三方SDK", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333), lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))

                // 支付宝SDK
                Text(
                    text = "· 第三方公司名称：支付宝(杭州)信息技术有限公司\n" +
                        "  第三方SDK名称：APP支付客户端SDK（com.alipay.sdk）\n" +
                        "  SDK使用目的：完成会员购买等支付功能，保障支付和资金安全\n" +
                        "  SDK使用场景：用户在会员开通页面选择支付宝支付时调用\n" +
                        "  收集个人信息类型：设备标识符（Android ID、OAID）、设备信息（设备型号、设备品牌、操作系统版本、系统设置、系统属性）、网络信息（IP地址、网络类型、运营商信息、Wi-Fi状态、Wi-Fi参数、SSID、BSSID）、支付订单信息\n" +
                        "  收集方式：SDK在用户主动发起支付时通过加密传输收集，不会在后台或静默状态下收集个人信息\n" +
                        "  实现SDK产品功能所需的权限：网络权限\n" +
                        "  SDK隐私政策链接：",
                    fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp
                )
                // The context is read here during composition because onClick lambdas are not
                // composable and cannot read composition locals; both link handlers below capture
                // this one value.
                val context = LocalContext.current
                // The same string is both the visible link text and the intent data, so what is
                // shown and what is opened cannot differ.
                val sdkPolicyUrl = "https://opendocs.alipay.com/open/54/01g6qm#%E6%94%AF%E4%BB%98%E5%AE%9D%20App%20%E6%94%AF%E4%BB%98%E5%AE%A2%E6%88%B7%E7%AB%AF%20SDK%20%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96"
                val aliPrivacyText = buildAnnotatedString {
                    // start records the builder length before appending, which is 0 here because
                    // the builder is empty, so the annotation range from start to the new length
                    // covers exactly the URL text.
                    val start = this.length
                    withStyle(SpanStyle(color = Color(0xFF07C160), fontWeight = FontWeight.Bold)) {
                        append(sdkPolicyUrl)
                    }
                    addStringAnnotation(
                        tag = "url",
                        annotation = sdkPolicyUrl,
                        start = start, end = this.length
                    )
                }
                // onClick receives the tapped character offset but ignores it; because the whole
                // text is the URL, any tap on it opens the link.
                ClickableText(
                    text = aliPrivacyText,
                    style = TextStyle(color = Color(0xFF555555), fontSize = 12.sp, lineHeight = 18.sp),
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sdkPolicyUrl))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                )

                // 微信OpenSDK
                Text(
                    text = "\n· 第三方公司名称：财付通支付科技有限公司 / 深圳市腾讯计算机系统有限公司\n" +
                        "  第三方SDK名称：微信OpenSDK（com.tencent.mm.opensdk）\n" +
                        "  SDK使用目的：完成会员购买等微信支付功能，保障支付和资金安全\n" +
                        "  SDK使用场景：用户在会员开通页面选择微信支付时拉起微信客户端完成支付\n" +
                        "  收集个人信息类型：设备标识符（Android ID、IMEI、OAID）、设备信息（设备型号、设备品牌、操作系统版本）、网络信息（IP地址、网络类型）、应用信息（应用包名、应用签名）、微信账号信息（OpenID、UnionID）、支付订单信息\n" +
                        "  收集方式：SDK在用户主动发起支付时通过加密传输收集，不会在后台或静默状态下收集个人信息\n" +
                        "  实现SDK产品功能所需的权限：网络权限\n" +
                        "  SDK隐私政策链接：",
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp
                )
                // The second payment SDK link repeats the first one's build-and-open pattern and
                // reuses the context captured above.
                val wechatSdkPolicyUrl = "https://privacy.qq.com/document/preview/53a31f3bd7d046c591f0c98c7b9f4e87"
                val wxPrivacyText = buildAnnotatedString {
                    val start = this.length
                    withStyle(SpanStyle(color = Color(0xFF07C160), fontWeight = FontWeight.Bold)) {
                        append(wechatSdkPolicyUrl)
                    }
                    // This annotation is tagged "url" and spans exactly the appended link,
                    // computed the same way as the first.
                    addStringAnnotation(
                        tag = "url",
                        annotation = wechatSdkPolicyUrl,
                        start = start, end = this.length
                    )
                }
                // As with the first link, the tap offset is ignored and the URL this block holds
                // is opened directly.
                ClickableText(
                    text = wxPrivacyText,
                    style = TextStyle(color = Color(0xFF555555), fontSize = 12.sp, lineHeight = 18.sp),
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(wechatSdkPolicyUrl))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                )

                // The remaining sections each pair a medium-weight heading with one multi-line
                // gray Text body.
                Text("\n三、应用自启动与关联启动说明", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333), lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                // The auto-start and background-sync statements are display text only; nothing in
                // this function starts services or schedules syncing.
                Text("· 自启动场景：为保证您能及时收到新消息，应用在开机后会启动消息接收服务（仅限已登录且已同意隐私政策的用户）\n· 关闭方式：您可在系统设置（设置 > 应用 > 知遇相逢 > 自启动）中关闭，关闭后可能无法及时收到新消息提醒\n· 后台运行：应用在后台运行时，会定期向服务器同步消息和发送心跳，用于接收新消息和保持在线状态，传输数据为用户ID和会话标识，不收集位置、通讯录等敏感信息", fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)

                Text("\n四、应用权限使用说明", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333), lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                Text("· 位置权限：用于\"附近的人\"功能，可随时在系统设置关闭\n· 通讯录权限：用于好友匹配，仅获取手机号用于匹配\n· 相机权限：用于发送图片、视频消息\n· 麦克风权限：用于发送语音、视频消息\n· 存储权限：用于保存和发送图片、视频等媒体文件\n· 通知权限：用于新消息提醒", fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)

                Text("\n五、未成年人保护", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333), lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                // The teen-mode limits described here are static text; this screen neither reads
                // nor enforces them.
                Text("· 我们高度重视未成年人保护，应用内提供「青少年模式」（我的-设置-青少年模式）\n· 开启青少年模式后，每日使用时长限制为40分钟，22:00-6:00期间无法使用\n· 青少年模式下，附近的人、社区发帖、会员购买等功能将受限", fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)

                Text("\n六、您的权利", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333), lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                Text("您可以随时在\"我的 > 设置\"中修改权限授权、查看和修改个人信息。您也可申请账号注销，注销后所有数据将被永久删除。", fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)

                Text("\n七、联系我们", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333), lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                Text("· 开发者：示例科技\n· 客服邮箱：support@mail.example\n· 客服电话：400-000-0000\n· 如您对本隐私政策或个人信息保护有任何疑问、意见或建议，可通过以上邮箱或电话联系我们，我们将在15个工作日内回复。", fontSize = 12.sp, color = Color(0xFF555555), lineHeight = 18.sp)
                // This closing line gets 12dp of extra top padding; the screen itself offers only
                // the back action through onBack.
                Text("\n点击\"同意\"即表示您已阅读并同意本隐私政策。", fontSize = 12.sp, color = Color(0xFF666666), lineHeight = 18.sp, modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}
