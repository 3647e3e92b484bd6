package com.obdato.mblog;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host gap: Robolectric's ShadowActivity answers getParent() from its own field, which only a test sets, so an
 * activity embedded by an ActivityGroup's LocalActivityManager sees no parent. On a phone it sees its group:
 * the parent that the framework attached is answered here.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        return attachedParent(activity, super.getParent());
    }

    static Activity attachedParent(Activity activity, Activity shadowParent) {
        return shadowParent != null ? shadowParent : ReflectionHelpers.<Activity>getField(activity, "mParent");
    }

    /** In place of ActivityGroup's own shadow: its current activity is its manager's, as on a phone. */
    @Implements(ActivityGroup.class)
    public static class Group extends ShadowEmbeddedActivity {
        @RealObject
        private ActivityGroup group;

        @Implementation
        protected Activity getCurrentActivity() {
            return group.getLocalActivityManager().getCurrentActivity();
        }
    }
}
