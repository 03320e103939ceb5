/*
 * Shared keys, command codes and limits that both ends of the Intent exchange must agree on. They
 * cover extra names for request and response Bundles, the SHARE_TYPE values sendShareReq accepts,
 * and the command numbers handleIntent and sendReq switch on. Also included are error codes and
 * the minimum versionCode that isCJAppSupportAPI requires. Changing a string value changes what
 * goes into the Intent, so the receiving side must use the same key.
 */
package org.zenvora.cjsdk.constants;

public class CJConstants
{
    //cj Token key
    public static final String CJ_API_TOKEN_KEY = "cj_token_key";
    /**
     * Compared for exact equality with the CJ_API_TOKEN_KEY extra in isIntentFormCJ. An intent
     * lacking this value is rejected by handleIntent unless it matches the URI-scheme path.
     */
    public static final String CJ_API_TOKEN_VALUE = "com.youxi_im_openapi.token";

    //cj 通信cmd
    public static final String CJ_API_COMMAND_TYPE = "cjapi_command_type";

    //第三方包名
    public static String thirdPackageName;
    /**
     * Extra key under which sendShareReq and sendLoginReq put the caller's own package name.
     */
    public static final String THIRD_PACKAGE_NAME = "third_packageName";
    public static final String THIRD_PACKAGE_NAME_KEY = "third_package_name_key";
    /**
     * Extra key carrying the appId given to CJAPIFactory.createCJAPI.
     */
    public static final String THIRD_APPID = "appId";
    public static final String MSG_BUNDLE_EXT = "cj_object_msg_ext";

    //分享助记传参
    public static final String SHARE_TYPE = "share_type";
    /**
     * One of the four accepted share transactions. A request whose transaction is none of them is
     * refused in sendShareReq before any activity starts.
     */
    public static final String T_TEXT = "t_text";
    public static final String T_IMAGE= "t_image";
    public static final String T_VIDEO= "t_video";
    public static final String T_GAME= "t_game";
    public static final String SDK_VER_KEY = "sdk_ver_key";


    //配置SDK版本
    public static final int SDK_VERSION = 1;
    public static final String SEND_MSG_BUNDLE_SENCE = "cj_object_msg_sence";
    //分享的冒泡文件的key
    public static final String SHARE_BILL = "share_bill";
    public static final String ACTION_SHARE_BILL = "action_share_bill";

    public static final String MSG_BUNDLE_VER = "cj_object_sdkver";
    public static final String MSG_BUNDLE_TITLE = "cj_object_title";
    public static final String MSG_BUNDLE_DESC = "cj_object_desc";
    public static final String MSG_BUNDLE_THUMB = "cj_object_thumbdata";
    public static final String MSG_BUNDLE_MEDIA_TAG = "cj_object_mediatagname";
    public static final String MSG_BUNDLE_ACTION = "cj_object_msg_action";


    //游戏分享信息的KEY
    public static final String GAME_BUNDLE_ANDROID_DOWNLOAD_URL = "game_android_download_url"; //游戏安卓包下载地址
    public static final String GAME_BUNDLE_IOS_DOWNLOAD_URL = "game_ios_download_url"; //游戏iOS包下载地址
    public static final String GAME_BUNDLE_IMAGE_DATA = "game_image_data"; //游戏图片二进制
    public static final String GAME_BUNDLE_IMAGE_PATH = "game_image_path"; //游戏图片地址
    public static final String GAME_BUNDLE_ROOM_TOKEN = "game_room_token"; //房间口令
    public static final String GAME_BUNDLE_ROOM_ID = "game_room_id"; //房间ID


    //文本消息内容的KEY
    public static final String TEXT_BUNDLE_CONTENT = "text_content";

    //分享错误码处理
    public static final int ERR_OK = 0;
    /**
     * Negative values mark cancel and failure. ERR_OK, zero, is the errCode handleIntent sets on
     * scheme-based invitation results.
     */
    public static final int ERR_CANCEL = -2;
    public static final int ERR_FAIL = -4;
    public static final int ERR_GAME_PLAY = 1008;

    //图片转发消息BundleKey
    public static final String IMAGE_BUNDLE_DATA = "image_image_data"; //图片二进制
    public static final String IMAGE_BUNDLE_PATH = "image_image_path"; //图片地址

    //视频转发消息BundleKey
    public static final String VIDEO_BUNDLE_PATH = "video_video_path"; //视频的路径

    //命令字
    public static final int COMMAND_SHARE = 10001;
    /**
     * Command numbers are read from the CJ_API_COMMAND_TYPE extra in handleIntent and from getType
     * in sendReq. Zero, the default for a missing extra, matches none of them.
     */
    public static final int COMMAND_AUTH = 10002;
    public static final int COMMAND_INVITE = 10003;

    //请求
    public static final String BASE_REQ_TRANSACTION = "cjapi_basereq_transaction";
    public static final String BASE_REQ_OPENID = "cjapi_basereq_openid";

    //响应
    public static final String BASE_RESP_ERRCODE = "cjapi_baseresp_errcode";
    public static final String BASE_RESP_ERRSTR = "cjapi_baseresp_errstr";
    public static final String BASE_RESP_TRANSACTION = "cjapi_baseresp_transaction";
    public static final String BASE_RESP_OPENID = "cjapi_baseresp_openid";

    //授权
    public static final String AUTH_REQ_BUNDLE_SCOPE = "cjapi_sendauth_req_scope";
    public static final String AUTH_REQ_BUNDLE_STATE = "cjapi_sendauth_req_state";
    public static final String AUTH_RESP_BUNDLE_CODE = "cjapi_sendauth_resp_token";
    public static final String AUTH_RESP_BUNDLE_URL = "cjapi_sendauth_resp_url";
    public static final String AUTH_RESP_BUNDLE_STATE = "cjapi_sendauth_resp_state";
    public static final String AUTH_RESP_BUNDLE_COUNTRY = "cjapi_sendauth_resp_country";
    public static final String AUTH_RESP_BUNDLE_LANG = "cjapi_sendauth_resp_lang";
    /**
     * Package used for the install and version checks, the explicit activity components and the
     * push service start.
     */
    public static final String CJ_PACKAGE_NAME = "com.youxi.chat";
    public static final String CJ_SERVICE_CLASS_NAME = "com.youxi.base.service.PushService";
    public static final String CJ_START_LAUNCH_ACTIVITY = "com.youxi.base.LaunchActivity";
    public static final String CJ_START_AUTH_ACTIVITY = "com.youxi.dao.shareauth.AuthLoginActivity";

    /**
     * Put on the login intent with the value THIRD_LOGIN by sendLoginReq.
     */
    public static final String ACTION_AUTH_THIRD = "action_auth_third";
    public static final String THIRD_LOGIN = "third_login";

    //邀请
    public static final String INVITE_RESP_BUNDLE_ROOM_ID = "cjapi_invite_resp_room_id";
    public static final String INVITE_RESP_BUNDLE_ROOM_TOKEN = "cjapi_invite_resp_room_token";

    //cj最低协议版本号
    public static final int CJ_VersionCode = 12;
}
