package com.obdato.mblog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdato.mblog.entity.RegistResult;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.service.MessageSenderService;
import com.obdato.mblog.service.SynchronizeContactService;
import com.obdato.mblog.utils.JabberUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.Backend;

/**
 * What the tests share: the backend stand-in, users registered through the app's own UserInfoCenter, a stored
 * session as LoginActivity stores it, the bound services a phone would hand over, and waiting for the app's
 * background work while the main looper runs.
 */
public final class AppTestSupport {
    private static final AtomicInteger NAMES = new AtomicInteger();

    private AppTestSupport() {
    }

    /** Starts the backend stand-in (once per JVM) and hands the app's bound services over as a phone would. */
    public static void startBackend() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        bindable(app, Robolectric.setupService(SynchronizeContactService.class));
        bindable(app, Robolectric.setupService(MessageSenderService.class));
    }

    private static void bindable(Application app, Service service) {
        Intent intent = new Intent(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** A user registered through the app's own registration call; returns the mimier. */
    public static long register(String name, String password) throws Exception {
        RegistResult result = ObdatoFactory.createUserInfoCenter().registNew(name, password, 1, "", "");
        return result.getMimier();
    }

    /** A fresh nickname that passes the app's nickname rule. */
    public static String newName() {
        return "用户" + (System.nanoTime() % 100000) + NAMES.incrementAndGet();
    }

    /** Stores the session as LoginActivity does: the mimier first, it is the password's key. */
    public static void storeSession(long mimier, String password) {
        UserInfoManager.setMimier(mimier);
        UserInfoManager.setPassword(password);
    }

    /**
     * The app's XMPP side as in a new process. Robolectric keeps the app's static fields from test to test while each
     * test has a new Application: the XMPP center and connection an earlier test made (bound to that test's
     * Application, so its broadcasts and notifications go there) are closed and dropped; the app makes new ones.
     */
    public static void newXmppProcess() {
        XMPPConnection old = ReflectionHelpers.getStaticField(JabberUtil.class, "sConnection");
        if (old != null) {
            old.disconnect();
        }
        ReflectionHelpers.setStaticField(JabberUtil.class, "sConnection", null);
        ReflectionHelpers.setStaticField(ObdatoFactory.class, "xmppCenter", null);
    }

    /** Runs the main looper until the condition holds (the app's background work posts back to it). */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long wallEnd = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting");
        return null;
    }

    /** True when some visible TextView under the view shows exactly or contains this text. */
    public static boolean shows(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The screen of an activity, for shows(). */
    public static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
