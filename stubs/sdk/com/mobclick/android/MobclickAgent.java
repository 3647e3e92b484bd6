// Stand-in for the outside analytics SDK's MobclickAgent (not on any registry here): the members the app
// calls, doing nothing, since no analytics service is reached from this build.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
