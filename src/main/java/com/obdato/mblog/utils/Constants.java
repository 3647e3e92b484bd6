/*
 * Holds app-wide constants: paging and avatar sizes, client-type codes, folders on external
 * storage, server endpoint URLs, XMPP server settings, and SMS gateway numbers with operator-code
 * sets grouped under the same three names. No method exists; all work happens in static
 * initialization, and other classes read the fields directly. Field initializers run top to
 * bottom, so each URL in Interface can use DEFAULT_APP_HOST because it is declared first. Each
 * nested class initializes on its own, the first time one of its non-constant fields is read.
 */
package com.obdato.mblog.utils;

import android.os.Build;
import android.os.Environment;

import java.util.HashSet;
import java.util.Set;

public class Constants {
    /**
     * The int, boolean and literal String constants in this class are compile-time constants, so
     * javac copies their values into each class that reads them, and reading them does not trigger
     * initialization of Constants.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static final int AVATAR_DIMENSION = 96;
    /**
     * The three client-type codes are distinct ints, so a received value matches at most one of
     * them.
     */
    public static final int CLIENT_TYPE_ANDROID = 1;
    public static final int CLIENT_TYPE_IPHONE = 2;
    public static final int CLIENT_TYPE_SYMBIAN = 3;
    /**
     * Being a compile-time constant boolean, any branch tested against it is decided when the code
     * is compiled rather than at run time.
     */
    public static final boolean UMENG_WORKED = true;
    /**
     * getExternalStorageDirectory() is called once, when Constants initializes, and string
     * concatenation uses the File's path text. With a storage root of /sdcard this yields
     * /sdcard/obdato_blog/data/; moving the storage root later does not change it.
     */
    public static final String DATA_DIR = Environment.getExternalStorageDirectory()
            + "/obdato_blog/data/";

    /**
     * Depends on DATA_DIR ending with a slash: with the root /sdcard the result is
     * /sdcard/obdato_blog/data/_head.jpg, so the file sits inside the data folder rather than
     * beside it.
     */
    public static final String HEAD_FILE_PATH = DATA_DIR + "_head.jpg";
    /**
     * Each folder string ends with a slash so a file name can be appended directly, as
     * HEAD_FILE_PATH does with DATA_DIR.
     */
    public static final String TMP_DIR = Environment.getExternalStorageDirectory() + "/obdato_blog/tmp/";
    public static final String CAMERA_DIR = Environment.getExternalStorageDirectory() + "/obdato_blog/camera/";
    public static final String CACHE_DIR = Environment.getExternalStorageDirectory() + "/obdato_blog/cache/";
    public static final String CACHE_VOICE = Environment.getExternalStorageDirectory() + "/obdato_blog/voice/";

    /**
     * Separate from CACHE_DIR, so clearing one of these folders leaves files in the other in
     * place.
     */
    public static final String CACHE_HEAD_DIR = Environment.getExternalStorageDirectory()
            + "/obdato_blog/portrait/";

    /**
     * Read once at class initialization; since the running platform level does not change while
     * the process lives, the cached value stays accurate.
     */
    public static final int SYS_VERSION_CODE = Build.VERSION.SDK_INT;

    public static final String ACTION_CIRCLE_CHANGED = "com.obdato.mblog.circleChanged";

    /**
     * The URLs below are plain strings built by concatenation; code that sends a request gets no
     * check that a path exists on the server.
     */
    public static class Interface {
        /**
         * This host ends with a slash, while DEFAULT_APP_HOST does not and every path joined to it
         * starts with one, so both produce one slash between host and path.
         */
        public static final String DEFAULT_IMAGE_HOST = "http://file.mobile.voiceblog.example/";
        public static String DEFAULT_APP_HOST = "http://web.voiceblog.example";
        /**
         * A full address in its own right, not joined to DEFAULT_APP_HOST, so changing the app
         * host leaves the download location as is.
         */
        public static String DEFAULT_DOWNLOAD_URL = "http://dl.voiceblog.example/update/app.apk";

        /** 判断是否有更新 */
        public static String UPDATE_VERSION_URL = DEFAULT_APP_HOST + "/Version.m";

        /** 用户注册登录相关接口 */
        public static String USER_REG_URL = DEFAULT_APP_HOST + "/InitRegist.m";

        /**
         * Lives next to USER_REG_URL as a second registration path; each field names its own
         * endpoint, so callers pick one explicitly.
         */
        public static String USER_REG_NEW_URL = DEFAULT_APP_HOST + "/InitRegistNew.m";

        public static String GET_REGIST_PHONE_URL = DEFAULT_APP_HOST + "/InitImphone.m";

        public static String CHECK_TELEPHONE_URL = DEFAULT_APP_HOST + "/InitTestTeleIsUsed.m";

        public static String FIND_PASSWORD_URL = DEFAULT_APP_HOST + "/InitPassword.m";

        public static String CONTACT_SYNC = DEFAULT_APP_HOST + "/InitSynContactInfo.m";

        public static String USER_SET_INFO_URL = DEFAULT_APP_HOST + "/InitSetUserInfo.m";

        public static String USER_LOGIN_URL = DEFAULT_APP_HOST + "/InitLogin.m";

        /**
         * The URL fields from here down to GET_DYNAMIC_URL are not final, so any class can point
         * one of them at another address at run time.
         */
        public static String FILE_UPLOAD_URL = DEFAULT_APP_HOST + "/fileUpload.m";

        /***************************************************************
         * 首页接口
         ***************************************************************/
        public static String RADIO_HOME_URL = DEFAULT_APP_HOST + "/BlogVisitHome.m";

        public static String BLOG_SPEECH_URL = DEFAULT_APP_HOST + "/BlogAddBlog.m";

        public static String BLOG_TRANSMIT_URL = DEFAULT_APP_HOST + "/BlogForwardeBlog.m";

        public static String BLOG_COMMENT_URL = DEFAULT_APP_HOST + "/BlogAddBlogComment.m";

        public static String USER_DETAIL_URL = DEFAULT_APP_HOST + "/BlogUserDetailedInfo.m";

        /**
         * CONTACTS_URL, CLOSE_FRIEND_URL, LISTENER_URL, AT_ME_URL and COMMENT_ME_URL share a path
         * prefix, but they are unrelated strings; changing one does not move the others.
         */
        public static String CONTACTS_URL = DEFAULT_APP_HOST + "/XXContactInfo.m";

        public static String CLOSE_FRIEND_URL = DEFAULT_APP_HOST + "/XXFriendInfo.m";

        public static String LISTENER_URL = DEFAULT_APP_HOST + "/XXQueryListener.m";

        public static String AT_ME_URL = DEFAULT_APP_HOST + "/XXCareMeInfo.m";

        public static String COMMENT_ME_URL = DEFAULT_APP_HOST + "/XXCommentMeInfo.m";

        public static String SEND_SMS_URL = DEFAULT_APP_HOST + "/MsgSendSms.m";

        /**
         * A Java string literal may not span lines, so long URL constants are split into host plus
         * path, joined with +.
         */
        public static String GET_SUBSCRIBE_TOPIC_URL = DEFAULT_APP_HOST
                + "/BlogSubsCribeTopicInfo.m";

        public static String GET_SUBCRIBE_SITE_URL = DEFAULT_APP_HOST
                + "/BlogSubsCribeAddressInfo.m";
        /******************************************************
         * 广场接口 *
         ******************************************************/
        public static String TOPIC_SQUARE_MAQUEUE_URL = DEFAULT_APP_HOST
                + "/SquareTopMarquee.m";

        public static String TOPIC_SEARCH_BY_NAME_URL = DEFAULT_APP_HOST
                + "/SquareQueryTopic.m";

        /******************************************************************
         * LBS接口 *
         *******************************************************************/
        public static String LBS_CURRENT_LOCATION_URL = DEFAULT_APP_HOST
                + "/FJRidingAddress.m";

        public static String LBS_SEARCH_MARK_BY_ADDRESS_NAME = DEFAULT_APP_HOST
                + "/FJQueryAddressMarkNames.m";

        /**
         * An absolute address on a public Google service, not joined to DEFAULT_APP_HOST, so
         * changing the app host does not redirect geocoding.
         */
        public static String LBS_LOCATION_DETAIL_ADDRESS_URL = "http://maps.google.com/maps/api/geocode/json";

        public static String LBS_SAVE_MARK_URL = DEFAULT_APP_HOST
                + "/FJChangeTabName.m";

        public static String LBS_UPDATE_LOCATION_URL = DEFAULT_APP_HOST
                + "/PosUpdatePosition.m";

        public static String LBS_UPDATE_USAER_MARK_URL = DEFAULT_APP_HOST
                + "/FJUpdateUserMark.m";

        /**
         * Holds the same path as GET_NEAR_BY_CHAT_ROOM_URL; the two are separate fields, so
         * editing one leaves the other pointing at the old endpoint.
         */
        public static String LBS_ALLOUT_CHAT_ROOM_URL = DEFAULT_APP_HOST
                + "/FJAlloutChatRoom.m";

        public static String LISTEN_USER_URL = DEFAULT_APP_HOST
                + "/BlogListenUser.m";

        /**
         * Pairs with LISTEN_USER_URL: one starts listening to a user, this one stops it.
         */
        public static String CANCLE_LISTENT_USER_URL = DEFAULT_APP_HOST
                + "/BlogCancelListenUser.m";

        /** google gears定位 */
        public static String LBS_GOOGLE_GEARS_URL = "http://www.google.com/loc/json";

        /*****************
         * 用户搜索 *
         ******************/
        public static String SEARCH_USER_URL = DEFAULT_APP_HOST
                + "/SquareQueryUser.m";

        /*********************
         * 附近的地点信息 *
         **********************/
        public static String LBS_SEARCH_NEAR_ADDRESS_URL = DEFAULT_APP_HOST
                + "/FJFindNearAddress.m";

        /*********************
         * 广场图文墙 *
         **********************/
        public static String SQUARE_PICTURE_WALL_URL = DEFAULT_APP_HOST
                + "/SquarePicWallInfo.m";

        /*********************
         * 广场 - 站点搜索 *
         **********************/
        public static String SITE_SEARCH_URL = DEFAULT_APP_HOST
                + "/SquareQueryAddress.m";

        /*****************************
         * 广场 - 热门语音和热门话题 *
         ******************************/
        public static String HOT_VOICE_BLOG_SEARCH_URL = DEFAULT_APP_HOST
                + "/SquareQueryHotVoice.m";

        public static String HOT_TOPIC_URL = DEFAULT_APP_HOST
                + "/SquareQueryHotTopic.m";

        public static String HOT_BLOG_URL = DEFAULT_APP_HOST
                + "/SquareQueryHotBlog.m";

        /**
         * Like its neighbours, built once when Interface initializes, so it is fixed from then on
         * unless reassigned directly.
         */
        public static String RANDOM_BLOG_URL = DEFAULT_APP_HOST
                + "/SquareQueryRandom.m";

        public static String RECOMMEND_LISTEN_URL = DEFAULT_APP_HOST
                + "/SquareQueryPopularityBlogger.m";

        // /InitTuiJianListen.m
        public static String POPULARITY_BLOGGER_URL = DEFAULT_APP_HOST
                + "/InitTuiJianListen.m";

		/*
         * 人气站点 SquareQueryPopularityAddress.m
		 */
        public static String POPULARITY_SITE_URL = DEFAULT_APP_HOST
                + "/SquareQueryPopularityAddress.m";

        /*
         * 广场 - 猜你喜欢
		 */
        public static String BLOGGER_GUESS_YOU_LIKE_URL = DEFAULT_APP_HOST
                + "/SquareGuessYouLike.m";

        /*
         * 广场 - 名人语音
		 */

        public static String CELEBRITY_BLOG_URL = DEFAULT_APP_HOST
                + "/SquareCelebrityBlog.m";

        /** 订阅 **/
        public static String SUBSCRIBE_SITE_URL = DEFAULT_APP_HOST
                + "/BlogSubsCribeAddressAction.m";

        /**
         * Subscribing has separate topic and site endpoints, while
         * CANCLE_SUBSCRIBE_TOPIC_OR_SITE_URL below serves cancellation for both.
         */
        public static String SUBSCRIBE_TOPIC_URL = DEFAULT_APP_HOST
                + "/BlogSubsCribeTopicAction.m";

        public static String CANCLE_SUBSCRIBE_TOPIC_OR_SITE_URL = DEFAULT_APP_HOST
                + "/BlogCancelSubsCribeAction.m";

        /** 获取用户自己的语音 **/
        public static String BLOG_MY_BLOGS_URL = DEFAULT_APP_HOST
                + "/BlogVisitMyBlogs.m";

        /**
         * The path ends in _New, so it is a different endpoint from any other online-user path on
         * the server.
         */
        public static String GET_NEAR_BY_ONLINE_USER_URL = DEFAULT_APP_HOST
                + "/FJGetOnlineUser_New.m";

        public static String SEARCH_FRIEND_URL = DEFAULT_APP_HOST
                + "/SquareQueryUserByType.m";

        public static String TOPIC_SUB_SHARE_INFO_URL = DEFAULT_APP_HOST
                + "/BlogSubSharesInfo.m";

        /** 语音评论 **/
        public static String BLOG_GET_COMMENTS_URL = DEFAULT_APP_HOST
                + "/BlogGetComments.m";

        /** 注册唯一验证 **/
        public static String VERIFY_REGIST_UNIQUE_URL = DEFAULT_APP_HOST
                + "/InitJudgeNameTelSingleness.m";

        /******************************************************************
         * 地点功能主页
         ******************************************************************/
        public static String SITE_ONE_PLACE_URL = DEFAULT_APP_HOST
                + "/FJFindNearShareInfo.m";

        // BlogQueryFriend.m
        public static String BLOG_QUERY_FRIENDS_URL = DEFAULT_APP_HOST
                + "/BlogQueryFriend.m";

        /**
         * Sits beside BLOG_QUERY_FRIENDS_URL with the same Blog prefix, but the two paths differ,
         * so each names its own endpoint.
         */
        public static String BLOG_QUERY_TOPICS_URL = DEFAULT_APP_HOST
                + "/BlogQueryTopic.m";

        // BlogVisitSureBlog.m
        public static String BLOG_VISITE_URL = DEFAULT_APP_HOST
                + "/BlogVisitSureBlog.m";

        /**
         * Tagged voice posts are fetched through a Square path even though the field name starts
         * with BLOG.
         */
        public static String BLOG_VOICE_TAG_URL = DEFAULT_APP_HOST
                + "/SquareQueryShareByTabId.m";

        // BlogVisitPrivateHome.m
        public static String BLOG_GET_PRIVATE_URL = DEFAULT_APP_HOST
                + "/BlogVisitPrivateHome.m";

        /**
         * 添加联系人
         */
        public static String ADD_CONTACT_URL = DEFAULT_APP_HOST
                + "/InitAddContactInfo.m";

        /**
         * 删除联系人
         */
        public static String DELETE_CONTACT_URL = DEFAULT_APP_HOST
                + "/InitDelContactInfo.m";

		/*
         * 删除发布的语音
		 */
        public static String DELETE_BLOG_URL = DEFAULT_APP_HOST
                + "/BlogDelBlog.m";

        /***
         * 删除某条消息
         */

        public static String BLOG_DELTE_MSG_URL = DEFAULT_APP_HOST
                + "/Delmsg.m";

        /**
         * The last URL that can be reassigned; the fields after it are final and cannot be changed
         * at run time.
         */
        public static String GET_DYNAMIC_URL = DEFAULT_APP_HOST + "/Getmsg.m";

        /** 处理添加加好友申请 */
        public static final String ADD_CONTACT_RESULT_HANDLER_URL = DEFAULT_APP_HOST
                + "/InitDoAddContactApply.m";

        /** 添加好友设置 */
        public static final String ADD_CONTACT_SETTING_URL = DEFAULT_APP_HOST
                + "/PrivacyAddContact.m";

        /** 点赞 */
        public static final String PRAISE_BLOG_URL = DEFAULT_APP_HOST
                + "/BlogPraiseBlog.m";

        /** 推荐话题 */
        public static final String RECOMMEND_TOPIC_URL = DEFAULT_APP_HOST
                + "/SquareRecommendedTopic.m";

        /** 实时播放语音 */
        public static final String REAL_TIME_PLAY_URL = DEFAULT_APP_HOST
                + "/TimelyPlay.m";

        /** 激活手机 */
        public static final String ACTIVE_TELEPHONE_URL = DEFAULT_APP_HOST
                + "/InitActiveTelephone.m";

        /** 一次监听多用户 */
        public static final String LISTEN_MULTIPLE_USER_URL = DEFAULT_APP_HOST
                + "/BlogListenUserByArray.m";

        /**
         * 发送私信
         */
        public static final String SEND_PRIVATE_MESSAGE = DEFAULT_APP_HOST
                + "/PrivateChatAddMsg.m";

        /** 更多新信息数 */
        public static final String MORE_NEWS_NUM_URL = DEFAULT_APP_HOST
                + "/XXUnReadCount.m";

        /**
         * Final, but not a compile-time constant, because DEFAULT_APP_HOST is not final. Its value
         * is therefore computed when Interface initializes rather than copied into callers.
         */
        public static final String GET_NEW_LISTEN_NUM = DEFAULT_APP_HOST + "/BlogQueryNewListenNum.m";

        /**
         * 获取私信会话
         */
        public static final String GET_PRIVATE_MESSAGE_CONVERSATION_URL = DEFAULT_APP_HOST
                + "/PrivateChatGetMsgList.m";

        /**
         * 获取私信会话详情
         */
        public static final String GET_PRIVATE_MESSAGE_CONVERSATION_DETAIL_URL = DEFAULT_APP_HOST
                + "/PrivateChatGetMsg.m";

        /**
         * 删除私信
         */
        public static final String DELETE_PRIVATE_MESSAGE_URL = DEFAULT_APP_HOST
                + "/PrivateChatDelMsg.m";

        /**
         * 删除某个私信会话
         */
        public static final String DELETE_PRIVATE_MESSAGE_CONVERSATION = DEFAULT_APP_HOST
                + "/PrivateChatDelMsgList.m";

        /**
         * The path is joined to the host with no space around the slash; the same one-slash rule
         * described for DEFAULT_APP_HOST holds for every final URL as well.
         */
        public static final String DAILY_RECOMMEND_URL = DEFAULT_APP_HOST + "/BlogTodayRecommend.m";

        public static final String FINISH_TASK_URL = DEFAULT_APP_HOST + "/TaskFinishTask.m";

        public static final String ADD_CLICK_COUNT = DEFAULT_APP_HOST + "/BlogUpdateClickCount.m";

        /**
         * Holds the same path as GET_USER_CIRCLE_URL further down; they are two fields, so
         * changing either leaves the other unchanged.
         */
        public static final String GET_ALL_CIRCLE_URL = DEFAULT_APP_HOST + "/CircleGetByMimier.m";

        public static final String ADD_CIRCLE_URL = DEFAULT_APP_HOST + "/CircleAddCircle.m";

        /**
         * Circle endpoints from here on share the Circle path prefix, matching the group and
         * member operations named by the fields.
         */
        public static final String MODIFY_CIRCLE_INFO_URL = DEFAULT_APP_HOST + "/CircleChangeInfo.m";

        public static final String DELETE_CIRCLE_URL = DEFAULT_APP_HOST + "/CircleDelById.m";

        /**
         * 删除群组成员
         */
        public static final String DELETE_CIRCLE_MEMBER_URL = DEFAULT_APP_HOST
                + "/CircleDelUserByIds.m";

        /**
         * 获取用户的所有圈子
         */
        public static final String GET_USER_CIRCLE_URL = DEFAULT_APP_HOST
                + "/CircleGetByMimier.m";

        /**
         * 获取群组的所有成员
         */
        public static final String GET_CIRCLE_MEMBERS_URL = DEFAULT_APP_HOST
                + "/CircleGetUserListByCId.m";

        /**
         * 根据条件为群组搜索用户
         */
        public static final String SEARCH_USER_BY_CONDITION_URL = DEFAULT_APP_HOST
                + "/CircleSearchUser.m";


        /**
         * Declared after a blank gap but built the same way as the other circle URLs, from
         * DEFAULT_APP_HOST at Interface initialization.
         */
        public static final String SEARCH_CIRCLE_URL = DEFAULT_APP_HOST
                + "/CircleSearchCircle.m";

        /**
         * 邀请用户加入
         */
        public static final String INVITE_USER_URL = DEFAULT_APP_HOST
                + "/CircleInviteUserJoin.m";

        /**
         * 添加成员操作
         */
        public static final String ADD_CIRCLE_MEMBER_URL = DEFAULT_APP_HOST
                + "/CircleAddUserToCircle.m";

        /**
         * 获得所有成员
         */
        public static final String GET_ALL_MEMBERS_URL = DEFAULT_APP_HOST
                + "/CircleGetAllUser.m";

        /**
         * 获得所有成员,(包含组织成员)
         */
        public static final String GET_ALL_USERALL_MEMBERS_URL = DEFAULT_APP_HOST
                + "/CircleGetAllUserAll.m";

        /**
         * 生态圈搜索
         */
        public static final String GET_ALL_SEARCH_HOT_CIRCLE_URL = DEFAULT_APP_HOST
                + "/CircleSearchHotCircle.m";

        /**
         * The same server path returns both private and public circles, rather than each kind
         * having its own field.
         */
        public static final String GET_PRIVATEORPUBLIC_CIRCLE_BYMIMIER_URL = DEFAULT_APP_HOST
                + "/CircleGetPrivateOrPublicByMimier.m";

        /**
         * The DO_ forms handle a reply to an invitation or a join request, while INVITE_USER_URL
         * and APPLY_JOIN_URL send the request itself.
         */
        public static final String DO_USER_INVITE_URL = DEFAULT_APP_HOST
                + "/CircleDoUserInvite.m";

        public static final String DO_USER_APPLY_JOIN_URL = DEFAULT_APP_HOST
                + "/CircleDoUserApplyJoin.m";

        /**
         * Sends the join request that DO_USER_APPLY_JOIN_URL later handles.
         */
        public static final String APPLY_JOIN_URL = DEFAULT_APP_HOST
                + "/CircleApplyJoin.m";

        /**
         * 退出群
         */
        public static final String EXIT_BY_ID_URL = DEFAULT_APP_HOST
                + "/CircleExitById.m";

        /**
         * 每日之星的每日更新接口
         */
        public static final String DAILY_MASTER_URL = DEFAULT_APP_HOST
                + "/SquareTodayPopularityBlogger.m";

        /**
         * 转至列表
         */
        public static final String CIRCLE_MOVE_USER_URL = DEFAULT_APP_HOST
                + "/CircleMoveUser.m";

        /**
         * 通过用户的mimiers获得用户详细信息
         */
        public static final String GET_SIMPLE_USER_INFO_BY_MIMIERS_URL = DEFAULT_APP_HOST
                + "/CircleGetBlasckerByMimiers.m";

        /**
         * 获取附近的聊天室
         */
        public static final String GET_NEAR_BY_CHAT_ROOM_URL = DEFAULT_APP_HOST
                + "/FJAlloutChatRoom.m";

        /**
         * 同步群信息
         */
        public static final String SYCH_GROUP_CHAT_URL = DEFAULT_APP_HOST
                + "/CircleGetRoomsByMimier.m";
        /**退出群**/
        public static final String EXIT_CHAT_ROOM_URL = DEFAULT_APP_HOST
                + "/CircleExitRoom.m";
        /**
         * 添加黑名单
         */
        public static final String BLOCK_USER_ADD_URL = DEFAULT_APP_HOST
                + "/CircleAddBlacks.m";

        /**
         * 删除黑名单
         */
        public static final String BLOCK_USER_DELETE_URL = DEFAULT_APP_HOST
                + "/CircleDelBlacks.m";

        /**
         * 获取黑名单
         */
        public static final String BLOCK_USER_GET_URL = DEFAULT_APP_HOST
                + "/CircleGetBlacks.m";
    }

    /**
     * The XMPP settings are compile-time constants, so code that reads them has the values copied
     * in and does not trigger initialization of this class.
     */
    public static class XMPPConfig {
        /**
         * XMPP服务器地址
         */
        public static final String SERVER_HOST = "im.voiceblog.example";

        /**
         * XMPP服务器端口
         */
        public static final int SERVER_PORT = 5222;

        /**
         * Holds the same text as SERVER_HOST but is a separate field: XMPP treats the address to
         * connect to and the service domain used in addresses as separate values, so either can
         * change alone.
         */
        public static final String SERVER_DOMAIN = "im.voiceblog.example";
    }

    /**
     * The three gateway numbers and three operator sets use matching suffixes (CMCC, UNICOM, CT),
     * grouping each number with one set by name.
     */
    public static class SmsGate {
        /**
         * Kept as a String rather than a number, so the full digit string, leading digits
         * included, is kept exactly.
         */
        public final static String GATE_NUMBER_CMCC = "10650000000001";

        public final static String GATE_NUMBER_UNICOM = "10650000000002";

        /** 天翼网关号码 */
        public final static String GATE_NUMBER_CT = "10650000000003";

        /**
         * The references are final, but the HashSets stay mutable: any class can add or remove
         * codes, and that change is seen by every other reader. The numbers passed in are
         * starting-capacity hints only and do not limit size.
         */
        public final static Set<String> NETWORK_OPERATOR_CMCC = new HashSet<String>(3);

        public final static Set<String> NETWORK_OPERATOR_UNICOM = new HashSet<String>(2);

        public final static Set<String> NETWORK_OPERATOR_CT = new HashSet<String>(3);

        static {
            // The static block runs after the field initializers above it, so the three sets
            // already exist when codes are added. A lookup with contains() matches only an
            // identical string.
            NETWORK_OPERATOR_CMCC.add("46000");
            NETWORK_OPERATOR_CMCC.add("46002");
            NETWORK_OPERATOR_CMCC.add("46007");

            // This set receives two codes, matching the capacity hint of 2 given at its creation.
            NETWORK_OPERATOR_UNICOM.add("46001");
            NETWORK_OPERATOR_UNICOM.add("46006");

            // Codes are compared by exact string equality, so a code of a different length, such
            // as the six-character entry below, matches only input of exactly that text.
            NETWORK_OPERATOR_CT.add("46003");
            NETWORK_OPERATOR_CT.add("46005");
            NETWORK_OPERATOR_CT.add("460003");
        }
    }
}
