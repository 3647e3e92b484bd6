// Stand-in for the outside feedback SDK's UMFeedbackService (not on any registry here): the members the app
// calls, doing nothing, since the feedback service and its screen are not part of this build.
package com.feedback;

import android.content.Context;

public class UMFeedbackService {
    public static void openUmengFeedbackSDK(Context context) {
    }

    public static void enableNewReplyNotification(Context context, NotificationType type) {
    }
}
