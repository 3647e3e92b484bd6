package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.LoginActivity;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The "me" tab's tests: a user logged in through the login screen, the tab host on the me tab, the next screen. */
final class Me {
    private Me() {
    }

    /** Registers a user and logs in through the login screen, which stores the session and tasks; returns the mimier. */
    static long logIn(String name, String password) throws Exception {
        long mimier = AppTestSupport.register(name, password);
        logIn(mimier, password);
        return mimier;
    }

    static void logIn(long mimier, String password) throws Exception {
        // Host gap: a phone runs the AsyncTasks of an app that targets SDK 10 (<= 12) on the pool, not one by one.
        AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        UserInfoManager.clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(String.valueOf(mimier));
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        Intent main = waitFor(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    /** The tab host of the last openMeTab. */
    static ActivityController<MainActivity> main;

    /** The tab host opened on the me tab, as a notice or the tab bar opens it; the page embedded in it. */
    static PersonalInfoActivity openMeTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.KEY_CURRENT_ITEM,
                MainActivity.MORE);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf((Activity) main.get()).clearNextStartedActivities();
        return (PersonalInfoActivity) main.get().getLocalActivityManager().getActivity(PersonalInfoActivity.class.getSimpleName());
    }

    /** The tab host comes back to the front, as when a screen opened from the page closes. */
    static void backToTab() {
        main.pause().resume();
    }

    /** The next screen the app started, which must be of this class, brought up as the phone would. */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        return open(cls).get();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
        return Robolectric.buildActivity(cls, started(cls.getName())).setup();
    }

    /** The intent of the next screen the app started, which must be of this class or action. */
    static Intent started(String classOrAction) throws Exception {
        Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(classOrAction, intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        return intent;
    }

    /** Hands the result of a finished screen back to the screen (or the tab host of the page) that started it. */
    static void answer(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        answer(caller, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * The answer of a device screen (gallery, camera, crop) to the request that started it. A page embedded in the tab
     * host is answered as on a phone, through the host under the page's id: Robolectric records no id for it and its
     * receiveResult passes the host's own dispatch by.
     */
    static void answer(Activity caller, Intent request, int resultCode, Intent data) {
        if (caller.getParent() == null) {
            shadowOf(caller).receiveResult(request, resultCode, data);
        } else {
            Object started = ReflectionHelpers.callInstanceMethod(Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread())
                    .getInstrumentation()), "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, request));
            ReflectionHelpers.callInstanceMethod(Activity.class, caller.getParent(), "dispatchActivityResult",
                    ClassParameter.from(String.class, ReflectionHelpers.getField(caller, "mEmbeddedID")),
                    ClassParameter.from(int.class, ReflectionHelpers.getField(started, "requestCode")), ClassParameter.from(int.class, resultCode),
                    ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
                    ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
