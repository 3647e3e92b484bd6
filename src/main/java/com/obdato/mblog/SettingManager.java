/*
 * Stores and reads the app's user settings and bookkeeping values as key/value pairs in one
 * private SharedPreferences file, through static getter and setter pairs. Each method fetches that
 * file anew from the application context returned by BlogApplication.getContext(), so that context
 * must be available before any call. Setters write one key and save with commit(); getters return
 * a fixed default when the key is absent. The values fall into a few kinds: last-run timestamps,
 * notification switches, a privacy level, one-time guide flags, a location period and a Wi-Fi-only
 * switch. isNotice() combines five of the switches, and clear() wipes the whole file.
 */
package com.obdato.mblog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SettingManager {
    /**
     * Public so other classes can open the same preferences file by name; renaming it would leave
     * every value already saved on a device in the old file, and all getters would fall back to
     * their defaults.
     */
    public static final String OBDATO_MBLOG_SETTING_FILE = "obdato_mblog_setting";
    /**
     * The key strings below are what is actually written to disk, so changing any value detaches
     * it from data saved earlier. Each key must also keep one value type, because reading a key
     * stored as a long with getBoolean or getInt throws ClassCastException.
     */
    private static final String LAST_BLOG_TIME = "last_blog_time";
    private static final String LAST_SYCH_ROOM_TIME = "last_sych_room_time";
    private static final String KEY_LAST_SYCH_TIME = "last_sych_time";
    private static final String LAST_UPDATE_TIME = "lastUpdateTime";
    /**
     * more setting
     */
    private static final String KEY_MORE_SYSTEM_TIP = "more_system_tip"; // 提示音
    /**
     * Every notification switch from here down, and the two keys below, is read with a default of
     * true, so on a fresh install or after clear() all notifications count as on.
     */
    private static final String KEY_MORE_SYSTEM_NOTICE_NEWFANS = "more_system_notice_newfans"; // 新粉丝通知
    private static final String KEY_MORE_SYSTEM_NOTICE_FRIENDCHAT = "more_system_notice_friendchat"; // 好友私聊新消息提醒
    private static final String KEY_MORE_SYSTEM_NOTICE_COMMENT = "more_system_notice_comment"; // 评论提醒
    private static final String KEY_MORE_SYSTEM_NOTICE_MY = "more_system_notice_my"; // 与我相关提醒
    private static final String KEY_MORE_SYSTEM_NOTICE_FOOTPRINT = "more_system_notice_footprint"; // 留下足迹
    private static final String KEY_MORE_SYSTEM_NOTICE_ACTIVE = "more_system_notice_active"; // 好友动态
    /**
     * Holds an int, not a boolean; see setPrivacy and getPrivacy for the default.
     */
    private static final String KEY_MORE_SYSTEM_PRIVACY = "more_system_privacy"; // 隐私

    private static final String KEY_FRIEND_NEW_SHARE = "friend_new_share";
    private static final String KEY_VERIFY_NOTICE = "notice_verify";
    
    /**
     * The guide flags below default to false, meaning "not yet shown", until their setters store
     * true.
     */
    private static final String HAS_SHOW_SQUARE_PIC_WALL_GUIDE = "has_show_square_picwall_refresh_guide";
    private static final String HAS_SHOW_SQUARE_FLIPING_GUIDE = "has_show_square_fliping_guide";
    private static final String HAS_SHOW_RAIDO_GUIDE = "has_show_radio_guide";
    private static final String HAS_SHOW_NEAR_BY_GUIDE = "has_show_near_by_guide";
    
    /**
     * Read by isWifiMode with a default of true.
     */
    private static final String KEY_MORE_VIEW_WIFI ="wifi_mode";
    
    /**
     * Holds a long, written by setUpdateLocationPeriod and read with a default of 300000.
     */
    private static final String UPDATE_LOCATION_PERIOD = "update_location_period";
    
    /**
     * Three distinct int codes, 0 to 2, for how a request to add the user as a friend is handled;
     * they are plain constants and are not stored by any method in this class.
     */
    public static class AddContact {
        public static final int NO_NEED_VERIFY = 0;//直接加为好友
        public static final int REFUSE = 1;//拒绝加为好友
        public static final int NEED_VERIFY = 2;//需要好友确认才能加为好友
    }

    /**
     * commit() writes to disk synchronously on the calling thread and returns a success flag that
     * is ignored here, so a failed write goes unnoticed.
     */
    public static void setLastBlogTime(long time) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putLong(LAST_BLOG_TIME, time);
        editor.commit();
    }

    public static long getLastBlogTime() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Returns 0 when no time has been stored, which callers see as "never".
        return mSharedPreferences.getLong(LAST_BLOG_TIME, 0l);

    }

    /**
     * Overwrites the previous value; no check that the new time is later than the stored one.
     */
    public static void setLastSychTime(long time) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_LAST_SYCH_TIME, time);
        editor.commit();
    }

    public static long getLastSychTime() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Defaults to 0 on first run or after clear().
        return mSharedPreferences.getLong(KEY_LAST_SYCH_TIME, 0l);

    }

    /**
     * The parameter is a boxed Boolean that putBoolean unboxes, so passing null throws
     * NullPointerException before anything is written; the other Boolean setters below behave the
     * same way.
     */
    public static void setPromptSound(Boolean tip) {
        SharedPreferences sp = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(KEY_MORE_SYSTEM_TIP, tip);
        editor.commit();
    }

    public static boolean getPromptSound() {
        SharedPreferences sp = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Default true means the prompt sound is on until the user turns it off.
        return sp.getBoolean(KEY_MORE_SYSTEM_TIP, true);
    }

    public static void setFriendChat(Boolean bole) {
        SharedPreferences sp = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Uses the same key that getFriendChat reads, so the two stay paired; this switch is not
        // part of isNotice().
        editor.putBoolean(KEY_MORE_SYSTEM_NOTICE_FRIENDCHAT, bole);
        editor.commit();
    }

    public static boolean getFriendChat() {
        SharedPreferences sp = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_MORE_SYSTEM_NOTICE_FRIENDCHAT, true);
    }

    public static void setFriendActive(Boolean comment) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // The parameter name does not match the key; the value goes to the friend-activity switch,
        // not the comment switch.
        editor.putBoolean(KEY_MORE_SYSTEM_NOTICE_ACTIVE, comment);
        editor.commit();
    }

    public static boolean getFriendActive() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Default true, read independently of the other switches.
        return mSharedPreferences.getBoolean(KEY_MORE_SYSTEM_NOTICE_ACTIVE,
                true);
    }

    public static void setCommentNotice(Boolean comment) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // One of the five switches that isNotice() combines.
        editor.putBoolean(KEY_MORE_SYSTEM_NOTICE_COMMENT, comment);
        editor.commit();
    }

    public static boolean getCommentNotice() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(KEY_MORE_SYSTEM_NOTICE_COMMENT,
                true);
    }

    public static void setAtMeNotice(Boolean my) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // Another of the five switches that feed isNotice().
        editor.putBoolean(KEY_MORE_SYSTEM_NOTICE_MY, my);
        editor.commit();
    }

    public static boolean getAtMeNotice() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(KEY_MORE_SYSTEM_NOTICE_MY, true);
    }

    /**
     * Returns true if any one of five switches is on: at-me, comment, verify, friend new share and
     * new fans. Footprint, friend chat, friend activity and prompt sound are not included. Since
     * all five default to true, a fresh install gives true. If the user turns off at-me, comment,
     * verify and share but leaves new fans on, the OR still yields true; only all five false gives
     * false. Each getter reopens the preferences file, so this makes five separate reads.
     */
    public static boolean isNotice() {
        boolean atme = getAtMeNotice();
        boolean commnet = getCommentNotice();
        boolean isNotice = getVerifyNotice();
        boolean isShare = getFriendNewShareNotice();
        boolean isNewFans = getNewfansNotice();
        return atme || commnet || isNotice || isShare || isNewFans;
    }

    public static void setNewfansNotice(Boolean newfans) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // Feeds isNotice() through getNewfansNotice().
        editor.putBoolean(KEY_MORE_SYSTEM_NOTICE_NEWFANS, newfans);
        editor.commit();
    }

    public static boolean getNewfansNotice() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(KEY_MORE_SYSTEM_NOTICE_NEWFANS,
                true);
    }

    public static void setFootprintNotice(Boolean footprint) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // Stored like the others but left out of isNotice(), so turning it on alone does not make
        // isNotice() return true.
        editor.putBoolean(KEY_MORE_SYSTEM_NOTICE_FOOTPRINT, footprint);
        editor.commit();
    }

    public static boolean getFootprintNotice() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(KEY_MORE_SYSTEM_NOTICE_FOOTPRINT,
                true);
    }

    /*
     * 可见关系 0 all 公开 1 friend 好友 2 private 私有 3 self 自己
     */
    public static void setPrivacy(int privacy) {
        // Stores any int as given, with no check that it lies between 0 and 3, so getPrivacy
        // returns whatever was last written.
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_MORE_SYSTEM_PRIVACY, privacy);
        editor.commit();
    }

    /*
     * 可见关系 0 all 公开 1 friend 好友 2 private 私有 3 self 自己
     */
    public static Integer getPrivacy() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Returns 2 when nothing is stored. The int is autoboxed into the Integer return type, so
        // the result is never null.
        return mSharedPreferences.getInt(KEY_MORE_SYSTEM_PRIVACY, 2);
    }

    public static final boolean getVerifyNotice() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Default true; one of the five switches that isNotice() combines.
        return mSharedPreferences.getBoolean(KEY_VERIFY_NOTICE, true);
    }

    public static final void setVerifyNotice(boolean flag) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_VERIFY_NOTICE, flag);
        editor.commit();
    }

    public static final boolean getFriendNewShareNotice() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Default true; also one of the five switches that isNotice() combines.
        return mSharedPreferences.getBoolean(KEY_FRIEND_NEW_SHARE, true);
    }

    public static final void setFriendNewShareNotice(boolean flag) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_FRIEND_NEW_SHARE, flag);
        editor.commit();
    }

    public static void setLastUpdateTime(long version) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // The long passed in is stored under LAST_UPDATE_TIME with no change to its value.
        editor.putLong(LAST_UPDATE_TIME, version);
        editor.commit();
    }

    public static long getLastUpdateTime() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Defaults to -1 rather than 0, so a caller can tell "never stored" apart from a stored 0.
        return mSharedPreferences.getLong(LAST_UPDATE_TIME, -1);
    }
    
    /**
     * 首次安装后广场引导是否显示过
     */
    public static boolean getSquareShakeGuideStatus() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Returns false until setSquareShakeGuideStatus(true) is called, and false again after
        // clear().
        return mSharedPreferences.getBoolean(HAS_SHOW_SQUARE_PIC_WALL_GUIDE, false);
    }
    
    public static void setSquareShakeGuideStatus(boolean flag) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // Passing false resets the flag, so the stored state can go back to "not shown".
        editor.putBoolean(HAS_SHOW_SQUARE_PIC_WALL_GUIDE, flag);
        editor.commit();
    }
    
    public static boolean getSquareFlipingGuideStatus() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Same pattern as the other guide flags: false by default, true once set.
        return mSharedPreferences.getBoolean(HAS_SHOW_SQUARE_FLIPING_GUIDE, false);
    }
    
    public static void setSquareFlipingGuideStatus(boolean flag) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(HAS_SHOW_SQUARE_FLIPING_GUIDE, flag);
        editor.commit();
    }
    
    public static boolean getRadioGuideStatus() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Default false until setRadioGuideStatus stores true.
        return mSharedPreferences.getBoolean(HAS_SHOW_RAIDO_GUIDE, false);
    }
    
    public static void setRadioGuideStatus(boolean flag) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // Writes the flag under its own key, independent of the square guide flags.
        editor.putBoolean(HAS_SHOW_RAIDO_GUIDE, flag);
        editor.commit();
    }
    
    public static boolean getNearByGuideStatus() {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        // Default false until setNearByGuideStatus stores true.
        return mSharedPreferences.getBoolean(HAS_SHOW_NEAR_BY_GUIDE, false);
    }
    
    public static void setNearByGuideStatus(boolean flag) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // Saved at once with commit(), so a later getNearByGuideStatus call in the same process
        // reads the new value.
        editor.putBoolean(HAS_SHOW_NEAR_BY_GUIDE, flag);
        editor.commit();
    }
    
    /**
     * 更新位置的间隔
     */
    public static final void setUpdateLocationPeriod(long period){
        // Stores any long, including zero or negative values; no range check is done here.
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                        .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                                Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putLong(UPDATE_LOCATION_PERIOD, period);
        editor.commit();
    }
    
    public static final long getUpdateLocationPeriod(){
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                        .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                                Context.MODE_PRIVATE);
        // 5*60*1000 is computed as int arithmetic, giving 300000, which fits in an int and is then
        // widened to long for the default.
        return mSharedPreferences.getLong(UPDATE_LOCATION_PERIOD, 5*60*1000);
    }
    
    /**
     * 仅使用wifi进行图回传
     */
    public static final void setWifiMode(boolean wifi){
        // Overwrites the Wi-Fi switch; isWifiMode returns this value once it has been stored.
        SharedPreferences mSharedPreferences = BlogApplication.getContext().getSharedPreferences(
                        OBDATO_MBLOG_SETTING_FILE, Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_MORE_VIEW_WIFI, wifi);
        editor.commit();
    }
    
    /**
     * 是否使用wifi回传图片
     */
    public static final boolean isWifiMode(){
        SharedPreferences sp = BlogApplication.getContext()
                        .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                                Context.MODE_PRIVATE);
        // Default true, so until the user stores false the Wi-Fi-only switch counts as on.
        return sp.getBoolean(KEY_MORE_VIEW_WIFI, true);
    }
    
    public static final long getSychChatRoomTime(){
        SharedPreferences sp = BlogApplication.getContext()
                        .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                                Context.MODE_PRIVATE);
        // Defaults to 0 when the chat room sync time has never been stored.
        return sp.getLong(LAST_SYCH_ROOM_TIME, 0);
        
    }

    public static final void setSychChatRoomTime(long timestamp) {
        SharedPreferences mSharedPreferences = BlogApplication.getContext()
                .getSharedPreferences(OBDATO_MBLOG_SETTING_FILE,
                        Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        // Kept under its own key, separate from the general sync time set by setLastSychTime.
        editor.putLong(LAST_SYCH_ROOM_TIME, timestamp);
        editor.commit();

    }
    
    /**
     * Removes every key in this preferences file, not just one group. Afterwards each getter
     * returns its default: the notice switches, prompt sound and Wi-Fi switch read true, the guide
     * flags read false, privacy reads 2, the last update time reads -1 and the other times read 0.
     */
    public static void clear(){
        SharedPreferences sp = BlogApplication.getContext().getSharedPreferences(
                        OBDATO_MBLOG_SETTING_FILE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.clear();
        editor.commit(); 
    }
}
