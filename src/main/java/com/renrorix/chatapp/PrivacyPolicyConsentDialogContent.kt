/*
 * Renders a full-screen privacy-policy consent screen: a weighted, vertically scrolling column of
 * styled policy text sits above a fixed bar holding a decline button and an agree button. The
 * caller supplies onAgree, which the agree button invokes directly, and a Context whose Activity
 * the decline button closes with finishAffinity. Two tappable lines inside the text open
 * third-party SDK policy pages through ACTION_VIEW intents, using the composition's LocalContext.
 * Apart from the remembered scroll position the function holds no state, so recording consent and
 * dismissing the dialog are left to onAgree.
 */
package com.renrorix.chatapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onAgree is called with no arguments on the agree tap. The context parameter is read only by the
 * decline button, because the two link handlers resolve the LocalContext value declared inside the
 * scrolling column.
 */
@Composable
fun PrivacyPolicyConsentDialogContent(onAgree: () -> Unit, context: Context) {
    // The inner column gets weight(1f), so it takes whatever height the button bar leaves. The bar
    // is measured first and stays pinned at the bottom while only the text scrolls; padding
    // applied after verticalScroll pads the scrolled content, not the viewport.
    Column(modifier = Modifier.fillMaxSize()) {
        // 可滚动的内容区域
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            // 标题
            Text(
                text = "知遇相逢 隐私政策",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF333333),
                modifier = Modifier.padding(bottom = 4.dp)
            )
            
            // 运营者与开发者信息
            Text(
                text = "运营者：示例企业",
                fontSize = 12.sp,
                color = Color(0xFF666666),
                modifier = Modifier.padding(bottom = 2.dp)
            )
            // Header lines share size 12sp. The last one switches to a lighter grey and 12dp
            // bottom padding to separate the header from the summary.
            Text(
                text = "开发者：示例企业",
                fontSize = 12.sp,
                color = Color(0xFF666666),
                modifier = Modifier.padding(bottom = 2.dp)
            )
            // This line is a fixed literal, not computed from any clock or build value.
            Text(
                text = "发布日期：2026年7月18日",
                fontSize = 12.sp,
                color = Color(0xFF999999),
                modifier = Modifier.padding(bottom = 12.dp)
            )
            
            // 简短摘要
            Text(
                text = "知遇相逢是由示例企业为您提供即时通讯、社交服务的应用。" +
                        "在使用本应用前，请仔细阅读本隐私政策。",
                fontSize = 13.sp,
                color = Color(0xFF333333),
                lineHeight = 20.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            
            // 一、我们收集的信息及目的
            Text(
                text = "一、我们收集的信息及目的",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            // Plain bullets are separate Text calls with no spacing between them, so the 18sp line
            // height alone sets the vertical rhythm of the list.
            Text(
                text = "· 账号注册与登录：使用手机号码创建账户，验证身份",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            // An AnnotatedString is used instead of a String so that one keyword can be styled
            // differently inside a single wrapping paragraph.
            Text(
                text = buildAnnotatedString {
                    // Spans added with plain append carry no style of their own and fall back to
                    // the Text's grey color and normal weight.
                    append("· 【敏感信息】附近的人：基于您授权的")
                    // withStyle pushes the green bold SpanStyle, runs the block and pops the style
                    // again, so only the text appended inside the block is highlighted.
                    withStyle(SpanStyle(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)) {
                        append("位置信息")
                    }
                    // The inner quotes are escaped, so the feature name appears in literal double
                    // quotes in the rendered text.
                    append("推荐附近用户，目的：展示附近用户列表，方式：GPS/网络定位，范围：仅在使用\"附近的人\"功能时获取")
                },
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            // Same three-part pattern as the previous bullet: plain prefix, highlighted keyword,
            // plain explanation.
            Text(
                text = buildAnnotatedString {
                    append("· 【敏感信息】好友匹配：读取您授权的")
                    // Both color and weight are overridden here, so the keyword stands out even on
                    // displays where the two greens are hard to tell apart from grey.
                    withStyle(SpanStyle(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)) {
                        append("通讯录")
                    }
                    // The whole explanation is one literal, so line breaks come only from wrapping
                    // at the column width.
                    append("用于匹配已注册好友，目的：好友推荐，方式：读取手机号匹配，范围：仅获取手机号，不保存通讯录内容")
                },
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            // Three bullets are joined with \n into a single Text, so they share one style; adding
            // a highlighted keyword to any of them would require splitting it out into an
            // annotated Text like its neighbours.
            Text(
                text = "· 聊天功能：在您主动发送消息时使用相机、麦克风权限\n" +
                        "· 消息通知：使用通知服务为您发送新消息提醒\n" +
                        "· 会员支付：使用支付宝SDK或微信OpenSDK完成会员购买",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            // Here the highlighted span starts right after the bullet marker, so the prefix before
            // it holds only the marker and the tag.
            Text(
                text = buildAnnotatedString {
                    append("· 【敏感信息】")
                    withStyle(SpanStyle(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)) {
                        // The colon sits inside the styled span, so it renders green and bold
                        // together with the label.
                        append("设备标识信息（OAID/设备ID）：")
                    }
                    append("用于账号安全保障和推送服务，目的：设备识别与安全验证，方式：SDK自动获取，范围：仅传输至服务器用于身份验证")
                },
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            // Built the same way as the bullet above, with the highlighted label ending in a
            // colon.
            Text(
                text = buildAnnotatedString {
                    append("· 【敏感信息】")
                    withStyle(SpanStyle(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)) {
                        append("静默/后台状态收集说明：")
                    }
                    // This is only displayed text; nothing here schedules or reads the sync or
                    // heartbeat intervals it describes.
                    append("应用在后台或静默状态下，会定期向服务器同步消息（约每3秒）和发送心跳（约每30秒），用于接收新消息和保持在线状态，传输数据为用户ID和会话标识，不收集位置、通讯录等敏感信息")
                },
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            
            // 二、涉及的第三方SDK
            Text(
                text = "\n二、涉及的第三方SDK",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            // The block ends with a link label and no address. The address follows as its own
            // ClickableText so that only that part reacts to taps.
            Text(
                text = "· 第三方公司名称：支付宝(杭州)信息技术有限公司\n" +
                        "  第三方SDK名称：APP支付客户端SDK（com.alipay.sdk）\n" +
                        "  SDK使用目的：完成会员购买等支付功能，保障支付和资金安全\n" +
                        "  SDK使用场景：用户在会员开通页面选择支付宝支付时调用\n" +
                        "  收集个人信息类型：设备标识符（Android ID、OAID）、设备信息（设备型号、设备品牌、操作系统版本、系统设置、系统属性）、网络信息（IP地址、网络类型、运营商信息、Wi-Fi状态、Wi-Fi参数、SSID、BSSID）、支付订单信息\n" +
                        "  收集方式：SDK在用户主动发起支付时通过加密传输收集，不会在后台或静默状态下收集个人信息\n" +
                        "  实现SDK产品功能所需的权限：网络权限\n" +
                        "  SDK隐私政策链接：",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            
            // Declared inside the scrolling column, this shadows the context parameter only within
            // this column. The two link handlers below use it, while the decline button in the
            // bottom bar still uses the parameter.
            val context = LocalContext.current
            
            // The onClick lambda receives the tapped character offset but ignores it and launches
            // one fixed address, so a tap anywhere in this text opens the page.
            ClickableText(
                text = buildAnnotatedString {
                    // The builder is still empty here, so start is 0. After the styled append,
                    // length equals the address length, and the annotation covers exactly the
                    // appended characters.
                    val start = length
                    withStyle(SpanStyle(color = Color(0xFF07C160), fontWeight = FontWeight.Bold)) {
                        // The literal is kept percent-encoded and passed to Uri.parse as is; it
                        // must stay identical to the copies in the annotation and the click
                        // handler.
                        append("https://opendocs.alipay.com/open/54/01g6qm#%E6%94%AF%E4%BB%98%E5%AE%9D%20App%20%E6%94%AF%E4%BB%98%E5%AE%A2%E6%88%B7%E7%AB%AF%20SDK%20%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96")
                    }
                    // The annotation is tagged "url" and spans from start to the current length,
                    // the half-open range of the address just appended.
                    addStringAnnotation("url", "https://opendocs.alipay.com/open/54/01g6qm#%E6%94%AF%E4%BB%98%E5%AE%9D%20App%20%E6%94%AF%E4%BB%98%E5%AE%A2%E6%88%B7%E7%AB%AF%20SDK%20%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96", start, length)
                },
                style = TextStyle(
                    fontSize = 12.sp,
                    color = Color(0xFF555555),
                    lineHeight = 18.sp
                ),
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://opendocs.alipay.com/open/54/01g6qm#%E6%94%AF%E4%BB%98%E5%AE%9D%20App%20%E6%94%AF%E4%BB%98%E5%AE%A2%E6%88%B7%E7%AB%AF%20SDK%20%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            )
            
            // The leading \n adds a blank line between the first link and this second SDK block.
            Text(
                text = "\n· 第三方公司名称：财付通支付科技有限公司 / 深圳市腾讯计算机系统有限公司\n" +
                        "  第三方SDK名称：微信OpenSDK（com.tencent.mm.opensdk）\n" +
                        "  SDK使用目的：完成会员购买等微信支付功能，保障支付和资金安全\n" +
                        "  SDK使用场景：用户在会员开通页面选择微信支付时拉起微信客户端完成支付\n" +
                        "  收集个人信息类型：设备标识符（Android ID、IMEI、OAID）、设备信息（设备型号、设备品牌、操作系统版本）、网络信息（IP地址、网络类型）、应用信息（应用包名、应用签名）、微信账号信息（OpenID、UnionID）、支付订单信息\n" +
                        "  收集方式：SDK在用户主动发起支付时通过加密传输收集，不会在后台或静默状态下收集个人信息\n" +
                        "  实现SDK产品功能所需的权限：网络权限\n" +
                        "  SDK隐私政策链接：",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            
            // 微信支付SDK隐私政策链接
            val qqPrivacyLink = buildAnnotatedString {
                // Unlike the first link, this AnnotatedString is built outside the ClickableText
                // call; start is again 0 because the builder begins empty.
                val start = length
                withStyle(SpanStyle(color = Color(0xFF07C160), fontWeight = FontWeight.Bold)) {
                    // The displayed address, the annotation item and the intent URI are three
                    // separate copies of one string that have to be changed together.
                    append("https://privacy.qq.com/document/preview/53a31f3bd7d046c591f0c98c7b9f4e87")
                }
                // The range from start to length covers exactly the address appended above,
                // because nothing else is appended to this builder.
                addStringAnnotation("url", "https://privacy.qq.com/document/preview/53a31f3bd7d046c591f0c98c7b9f4e87", start, length)
            }
            
            // As with the first link, the handler ignores the offset, and FLAG_ACTIVITY_NEW_TASK
            // lets startActivity work even when the resolved context is not an Activity.
            ClickableText(
                text = qqPrivacyLink,
                style = TextStyle(
                    fontSize = 12.sp,
                    color = Color(0xFF555555),
                    lineHeight = 18.sp
                ),
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.qq.com/document/preview/53a31f3bd7d046c591f0c98c7b9f4e87"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            )
            
            // 三、应用自启动与关联启动说明
            Text(
                text = "\n三、应用自启动与关联启动说明",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            // Three bullets in one literal; as with the section headings, the leading \n of the
            // heading above supplies the gap before them.
            Text(
                text = "· 自启动场景：为保证您能及时收到新消息，应用在开机后会启动消息接收服务（仅限已登录且已同意隐私政策的用户）\n" +
                        "· 关闭方式：您可在系统设置（设置 > 应用 > 知遇相逢 > 自启动）中关闭，关闭后可能无法及时收到新消息提醒\n" +
                        "· 后台运行：应用在后台运行时，会定期向服务器同步消息和发送心跳，用于接收新消息和保持在线状态，传输数据为用户ID和会话标识，不收集位置、通讯录等敏感信息",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            
            // 四、应用权限使用说明
            Text(
                text = "\n四、应用权限使用说明",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            // One literal, one line per permission; a bullet added here inherits the shared grey
            // 12sp style.
            Text(
                text = "· 位置权限：用于\"附近的人\"功能，可随时在系统设置关闭\n" +
                        "· 通讯录权限：用于好友匹配，仅获取手机号用于匹配\n" +
                        "· 相机权限：用于发送图片、视频消息\n" +
                        "· 麦克风权限：用于发送语音、视频消息\n" +
                        "· 存储权限：用于保存和发送图片、视频等媒体文件\n" +
                        "· 通知权限：用于新消息提醒",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            
            // 五、未成年人保护
            Text(
                text = "\n五、未成年人保护",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            // The usage limit and curfew appear here only as text; nothing in this function
            // enforces them.
            Text(
                text = "· 我们高度重视未成年人保护，应用内提供「青少年模式」（我的-设置-青少年模式）\n" +
                        "· 开启青少年模式后，每日使用时长限制为40分钟，22:00-6:00期间无法使用\n" +
                        "· 青少年模式下，附近的人、社区发帖、会员购买等功能将受限",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            
            // 六、您的权利
            Text(
                text = "\n六、您的权利",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            // A single paragraph without a bullet marker, in the same style as the bulleted
            // blocks.
            Text(
                text = "您可以随时在\"我的 > 设置\"中修改权限授权、查看和修改个人信息。您也可申请账号注销，注销后所有数据将被永久删除。",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            
            // 七、联系我们
            Text(
                text = "\n七、联系我们",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            // Contact details are literals inside the string, so changing them means editing this
            // text directly.
            Text(
                text = "· 开发者：示例企业\n" +
                        "· 客服邮箱：support@mail.example\n" +
                        "· 客服电话：400-000-0000\n" +
                        "· 如您对本隐私政策或个人信息保护有任何疑问、意见或建议，可通过以上邮箱或电话联系我们，我们将在15个工作日内回复。",
                fontSize = 12.sp,
                color = Color(0xFF555555),
                lineHeight = 18.sp
            )
            
            // The closing sentence uses a darker grey and 12dp top padding on top of its leading
            // \n, which sets it apart from the last section.
            Text(
                text = "\n点击\"同意\"即表示您已阅读并同意本隐私政策。",
                fontSize = 12.sp,
                color = Color(0xFF666666),
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 12.dp)
            )
        }
        
        // 底部固定按钮区域
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp)
        ) {
            // A 1dp divider at the top of the white bar separates the fixed buttons from the
            // scrolling text behind them.
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0xFFE8E8E8)
            )
            // A fixed 10dp gap between the divider and the buttons, on top of the bar's own 8dp
            // top padding.
            Spacer(modifier = Modifier.height(10.dp))
            // Both buttons have weight 1f, so they split the row width equally after the 10dp gap.
            // The decline button casts the context with as?, so for a context that is not an
            // Activity the cast yields null and the tap does nothing; otherwise finishAffinity
            // closes this Activity and those below it in the task that share its affinity.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 暂不同意按钮：退出应用
                OutlinedButton(
                    onClick = { (context as? Activity)?.finishAffinity() },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(6.dp),
                    border = BorderStroke(1.dp, Color(0xFFDDDDDD))
                ) {
                    // The label sets its own muted grey color, because the outlined button's
                    // default content color would otherwise apply.
                    Text(
                        text = "暂不同意",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF757575)
                    )
                }
                // 阅读后同意按钮
                Button(
                    onClick = onAgree,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4A7CFF))
                ) {
                    // White text on the blue container; the button forwards onAgree unchanged, so
                    // persisting consent and closing the dialog happen in the caller.
                    Text(
                        text = "阅读后同意",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color.White
                    )
                }
            }
        }
    }
}
