package com.obdato.mblog;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap: under Robolectric at SDK 35, LocalActivityManager.startActivity (every ActivityGroup here) throws in
 * SdkSandboxActivityAuthority. No embedded activity is a sandbox activity, so the answer is false.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
