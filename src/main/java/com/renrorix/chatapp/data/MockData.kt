package com.renrorix.chatapp.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

// ==================== 当前用户 ====================
val currentUser = mutableStateOf(
    User(
        id = "u0",
        name = "张三",
        avatar = "",
        status = "在线",
        signature = "生活不止眼前的苟且，还有诗和远方",
        age = 25,
        gender = "男",
        phone = "13800138000",
        region = "北京市 北京市 朝阳区"
    )
)

// ==================== 联系人列表 ====================
val mockUsers = listOf(
    User(id = "u1", name = "李四", avatar = "", status = "在线", signature = "热爱生活", age = 24, gender = "女"),
    User(id = "u2", name = "王五", avatar = "", status = "离线", signature = "编程爱好者", age = 28, gender = "男"),
    User(id = "u3", name = "赵六", avatar = "", status = "在线", signature = "每天进步一点点", age = 22, gender = "女"),
    User(id = "u4", name = "孙七", avatar = "", status = "离线", signature = "音乐达人", age = 26, gender = "男"),
    User(id = "u5", name = "周八", avatar = "", status = "在线", signature = "旅行家", age = 27, gender = "女"),
    User(id = "u6", name = "吴九", avatar = "", status = "离线", signature = "美食家", age = 30, gender = "男"),
    User(id = "u7", name = "郑十", avatar = "", status = "在线", signature = "摄影爱好者", age = 23, gender = "女")
)

// ==================== 聊天列表 ====================
val mockChats = mutableStateListOf(
    Chat(id = "c1", user = mockUsers[0], lastMessage = "明天一起去吃饭吧", timestamp = "10:30", unreadCount = 2),
    Chat(id = "c2", user = mockUsers[1], lastMessage = "那个项目进度怎么样了", timestamp = "昨天", unreadCount = 0),
    Chat(id = "c3", user = mockUsers[2], lastMessage = "收到，我马上处理", timestamp = "昨天", unreadCount = 1),
    Chat(id = "c4", user = mockUsers[3], lastMessage = "周末有空吗", timestamp = "周一", unreadCount = 0),
    Chat(id = "c5", user = mockUsers[4], lastMessage = "好的，没问题", timestamp = "上周", unreadCount = 0),
    Chat(id = "c6", user = mockUsers[5], lastMessage = "谢谢你的帮助", timestamp = "上周", unreadCount = 0),
    Chat(id = "c7", user = mockUsers[6], lastMessage = "新年快乐！", timestamp = "1月1日", unreadCount = 0)
)

// ==================== 默认消息（与李四的对话） ====================
val mockMessages = listOf(
    Message(id = "m1", content = "在吗？", senderId = "u1", sendTime = "10:00", isSelf = false),
    Message(id = "m2", content = "在的，有什么事吗？", senderId = "u0", sendTime = "10:05", isSelf = true),
    Message(id = "m3", content = "明天一起去吃饭吧", senderId = "u1", sendTime = "10:30", isSelf = false),
    Message(id = "m4", content = "好啊，几点？", senderId = "u0", sendTime = "10:32", isSelf = true)
)

// ==================== 通讯录分组 ====================
val mockContactGroups = listOf(
    ContactGroup("我的好友", mockUsers),
    ContactGroup("同事", listOf(
        User(id = "u8", name = "陈同事", avatar = "", status = "在线", signature = "努力工作", age = 29, gender = "男"),
        User(id = "u9", name = "林同事", avatar = "", status = "离线", signature = "代码狂人", age = 31, gender = "女")
    )),
    ContactGroup("家人", listOf(
        User(id = "u10", name = "妈妈", avatar = "", status = "在线", signature = "", age = 50, gender = "女"),
        User(id = "u11", name = "爸爸", avatar = "", status = "离线", signature = "", age = 52, gender = "男")
    ))
)

// ==================== 社区帖子 ====================
val mockCommunityPosts = mutableListOf(
    CommunityPost(id = "p1", author = mockUsers[0], content = "今天天气真好，出来晒太阳啦！☀️", location = "北京市朝阳区", time = "10分钟前", likes = 23, comments = 5, isLiked = false),
    CommunityPost(id = "p2", author = mockUsers[1], content = "刚完成了一个新项目，感觉很有成就感！💪", location = "上海市浦东新区", time = "1小时前", likes = 45, comments = 12, isLiked = true),
    CommunityPost(id = "p3", author = mockUsers[2], content = "周末去爬山，风景太美了！🏔️", location = "杭州市西湖区", time = "2小时前", likes = 67, comments = 8, isLiked = false),
    CommunityPost(id = "p4", author = mockUsers[3], content = "分享一首好听的歌，大家可以听听🎵", location = "广州市天河区", time = "3小时前", likes = 15, comments = 3, isLiked = false),
    CommunityPost(id = "p5", author = mockUsers[4], content = "美食分享：今天做了红烧肉，味道绝了！🍖", location = "成都市锦江区", time = "4小时前", likes = 89, comments = 15, isLiked = true)
)

// ==================== 帖子评论 ====================
val mockPostComments = mutableMapOf<String, MutableList<PostComment>>(
    "p1" to mutableListOf(
        PostComment("c1", mockUsers[1], "天气确实不错！", "8分钟前"),
        PostComment("c2", mockUsers[2], "我也想出去走走", "7分钟前"),
        PostComment("c3", mockUsers[3], "晒太阳心情好", "5分钟前")
    ),
    "p2" to mutableListOf(
        PostComment("c4", mockUsers[0], "恭喜恭喜！", "55分钟前"),
        PostComment("c5", mockUsers[2], "什么项目呀？", "50分钟前"),
        PostComment("c6", mockUsers[4], "太厉害了", "45分钟前")
    ),
    "p3" to mutableListOf(
        PostComment("c7", mockUsers[0], "哪座山呀？", "1小时前"),
        PostComment("c8", mockUsers[3], "好想去！", "50分钟前")
    ),
    "p4" to mutableListOf(
        PostComment("c9", mockUsers[2], "什么歌？分享一下", "2小时前")
    ),
    "p5" to mutableListOf(
        PostComment("c10", mockUsers[0], "看着就香！", "3小时前"),
        PostComment("c11", mockUsers[1], "教教我怎么做", "2小时前"),
        PostComment("c12", mockUsers[3], "饿了", "1小时前")
    )
)

// ==================== 设置页面 ====================
val mockSettings = listOf(
    SettingItem(title = "个人资料", subtitle = "完善您的个人信息", iconType = 0),
    SettingItem(title = "账号安全", subtitle = "保护您的账号", iconType = 0),
    SettingItem(title = "朋友权限", subtitle = "管理加好友和群邀请权限", iconType = 0),
    SettingItem(title = "隐私设置", subtitle = "管理隐私权限", iconType = 0),
    SettingItem(title = "青少年模式", subtitle = "保护未成年人健康使用", iconType = 0),
    SettingItem(title = "新消息通知", subtitle = "管理通知设置", iconType = 0),
    SettingItem(title = "存储空间", subtitle = "清理缓存数据", iconType = 0),
    SettingItem(title = "投诉举报", subtitle = "提交您的投诉或举报", iconType = 0),
    SettingItem(title = "注销账号", subtitle = "永久删除您的账号", iconType = 0),
    SettingItem(title = "关于我们", subtitle = "版本 1.0.0", iconType = 0),
    SettingItem(0, "退出登录", "", false)
)

// ==================== 好友详情数据 ====================
val mockFriendDetails = mutableListOf<FriendDetail>(
    FriendDetail(contact = mockUsers[0], phone = "13800138001", remark = "小李", relation = "大学室友", isBlocked = false),
    FriendDetail(contact = mockUsers[1], phone = "13800138002", remark = "老王", relation = "技术大佬", isBlocked = true),
    FriendDetail(contact = mockUsers[2], phone = "13800138003", remark = "", relation = "", isBlocked = false)
)

// ==================== 群聊数据 ====================
val mockGroupChats = mutableStateListOf(
    GroupChat(
        id = "g1",
        name = "技术交流群",
        ownerId = "u0",
        admins = listOf("u1"),
        members = listOf(
            GroupMember(currentUser.value, "群主", GroupRole.OWNER),
            GroupMember(mockUsers[0], "小李", GroupRole.ADMIN),
            GroupMember(mockUsers[1], "老王", GroupRole.MEMBER),
            GroupMember(mockUsers[2], "小赵", GroupRole.MEMBER)
        ),
        announcement = "欢迎加入技术交流群，请文明交流"
    ),
    GroupChat(
        id = "g2",
        name = "家庭群",
        ownerId = "u10",
        admins = emptyList(),
        members = listOf(
            GroupMember(User(id = "u10", name = "妈妈", avatar = "", status = "在线", signature = "", gender = "女", age = 50), "妈妈", GroupRole.OWNER),
            GroupMember(User(id = "u11", name = "爸爸", avatar = "", status = "离线", signature = "", gender = "男", age = 52), "爸爸", GroupRole.MEMBER),
            GroupMember(currentUser.value, "儿子", GroupRole.MEMBER)
        ),
        announcement = "家和万事兴"
    ),
    GroupChat(
        id = "g3",
        name = "同学聚会群",
        ownerId = "u0",
        admins = listOf("u1", "u2"),
        members = listOf(
            GroupMember(currentUser.value, "老张", GroupRole.OWNER),
            GroupMember(mockUsers[0], "李同学", GroupRole.ADMIN),
            GroupMember(mockUsers[1], "王同学", GroupRole.ADMIN),
            GroupMember(mockUsers[2], "赵同学", GroupRole.MEMBER),
            GroupMember(mockUsers[3], "孙同学", GroupRole.MEMBER),
            GroupMember(mockUsers[4], "周同学", GroupRole.MEMBER),
            GroupMember(mockUsers[5], "吴同学", GroupRole.MEMBER),
            GroupMember(mockUsers[6], "郑同学", GroupRole.MEMBER),
            GroupMember(User(id = "u12", name = "钱同学", avatar = "", status = "在线", signature = "", gender = "男", age = 25), "小钱", GroupRole.MEMBER),
            GroupMember(User(id = "u13", name = "冯同学", avatar = "", status = "离线", signature = "", gender = "女", age = 26), "小冯", GroupRole.MEMBER),
            GroupMember(User(id = "u14", name = "陈同学", avatar = "", status = "在线", signature = "", gender = "男", age = 24), "小陈", GroupRole.MEMBER),
            GroupMember(User(id = "u15", name = "褚同学", avatar = "", status = "离线", signature = "", gender = "女", age = 27), "小褚", GroupRole.MEMBER),
            GroupMember(User(id = "u16", name = "卫同学", avatar = "", status = "在线", signature = "", gender = "男", age = 25), "小卫", GroupRole.MEMBER),
            GroupMember(User(id = "u17", name = "蒋同学", avatar = "", status = "离线", signature = "", gender = "女", age = 28), "小蒋", GroupRole.MEMBER),
            GroupMember(User(id = "u18", name = "沈同学", avatar = "", status = "在线", signature = "", gender = "男", age = 26), "小沈", GroupRole.MEMBER),
            GroupMember(User(id = "u19", name = "韩同学", avatar = "", status = "离线", signature = "", gender = "女", age = 25), "小韩", GroupRole.MEMBER),
            GroupMember(User(id = "u20", name = "杨同学", avatar = "", status = "在线", signature = "", gender = "男", age = 27), "小杨", GroupRole.MEMBER),
            GroupMember(User(id = "u21", name = "朱同学", avatar = "", status = "离线", signature = "", gender = "女", age = 24), "小朱", GroupRole.MEMBER),
            GroupMember(User(id = "u22", name = "秦同学", avatar = "", status = "在线", signature = "", gender = "男", age = 28), "小秦", GroupRole.MEMBER),
            GroupMember(User(id = "u23", name = "尤同学", avatar = "", status = "离线", signature = "", gender = "女", age = 26), "小尤", GroupRole.MEMBER),
            GroupMember(User(id = "u24", name = "许同学", avatar = "", status = "在线", signature = "", gender = "男", age = 25), "小许", GroupRole.MEMBER),
            GroupMember(User(id = "u25", name = "何同学", avatar = "", status = "离线", signature = "", gender = "女", age = 27), "小何", GroupRole.MEMBER),
            GroupMember(User(id = "u26", name = "吕同学", avatar = "", status = "在线", signature = "", gender = "男", age = 24), "小吕", GroupRole.MEMBER)
        ),
        announcement = "十年同窗，一生情谊。聚会时间待定，请大家关注群通知"
    )
)

// ==================== 群聊列表 ====================
val mockGroupConversations = mutableStateListOf(
    GroupChatConversation(
        groupChat = mockGroupChats[0],
        lastMessage = "小李: 有人用过Jetpack Compose吗？",
        lastTime = "09:15",
        unreadCount = 3
    ),
    GroupChatConversation(
        groupChat = mockGroupChats[1],
        lastMessage = "妈妈: 今天早点回来吃饭",
        lastTime = "昨天",
        unreadCount = 0
    ),
    GroupChatConversation(
        groupChat = mockGroupChats[2],
        lastMessage = "李同学: 下个月聚会大家有空吗？",
        lastTime = "08:42",
        unreadCount = 5
    )
)

// ==================== 通知：好友邀请 ====================
val mockFriendRequests = mutableStateListOf(
    FriendRequest(
        id = "fr1",
        fromUser = User(id = "n1", name = "小雨", avatar = "", status = "在线", signature = "喜欢交朋友", age = 23, gender = "女"),
        verifyMessage = "你好，我是小雨，想加你为好友",
        time = "10分钟前",
        status = RequestStatus.PENDING,
        isFriend = false
    ),
    FriendRequest(
        id = "fr2",
        fromUser = User(id = "n2", name = "大伟", avatar = "", status = "在线", signature = "爱运动爱生活", age = 27, gender = "男"),
        verifyMessage = "我们在同一个群里，交个朋友吧",
        time = "1小时前",
        status = RequestStatus.PENDING,
        isFriend = false
    ),
    FriendRequest(
        id = "fr3",
        fromUser = User(id = "n3", name = "晓琳", avatar = "", status = "在线", signature = "咖啡爱好者", age = 25, gender = "女"),
        verifyMessage = "附近的人，你好呀",
        time = "昨天",
        status = RequestStatus.PENDING,
        isFriend = false
    ),
    FriendRequest(
        id = "fr4",
        fromUser = User(id = "u8", name = "陈同事", avatar = "", status = "在线", signature = "努力工作", age = 29, gender = "男"),
        verifyMessage = "我是陈同事，工作上的事方便联系",
        time = "2天前",
        status = RequestStatus.ACCEPTED,
        isFriend = true
    )
)

// ==================== 通知：群邀请 ====================
val mockGroupInvitations = mutableStateListOf(
    GroupInvitation(
        id = "gi1",
        groupChat = mockGroupChats[0],
        inviter = mockUsers[0],
        message = "邀请你加入技术交流群",
        requestTime = "5分钟前",
        status = RequestStatus.PENDING,
        isRead = false
    ),
    GroupInvitation(
        id = "gi2",
        groupChat = GroupChat(
            id = "g3",
            name = "周末运动群",
            ownerId = "u2",
            members = emptyList(),
            announcement = "周末一起运动"
        ),
        inviter = mockUsers[1],
        message = "周末一起去运动吧，加群一起聊",
        requestTime = "30分钟前",
        status = RequestStatus.PENDING,
        isRead = false
    ),
    GroupInvitation(
        id = "gi3",
        groupChat = GroupChat(
            id = "g4",
            name = "读书分享会",
            ownerId = "u4",
            members = emptyList(),
            announcement = "每周分享一本好书"
        ),
        inviter = mockUsers[3],
        message = "读书爱好者聚集地，来一起交流吧",
        requestTime = "昨天",
        status = RequestStatus.PENDING,
        isRead = false
    )
)
