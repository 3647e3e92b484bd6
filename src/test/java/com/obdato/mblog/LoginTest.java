/*
 * Drives LoginActivity through Robolectric against Backend, which is started before each test, in
 * three cases: with no stored session the form shows; a stored session is forwarded to
 * MainActivity; and the form rejects a wrong password, then accepts the right one. Sessions come
 * from AppTestSupport.register plus storeSession. waitFor idles the main looper until the app's
 * background login work has posted its result.
 */
package com.obdato.mblog;

import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obdato.mblog.radio.RadioMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Start and log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void aNewUserSeesTheLoginForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no session the screen must neither finish nor start anything, because a started
        // intent here would mean the automatic login ran.
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.login_username));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aStoredSessionOpensTheTabHostWithTheListenTab() throws Exception {
        String name = AppTestSupport.newName();
        // The session is stored before the activity is built, so it is already there when
        // LoginActivity starts; the same password is used to register and to store.
        AppTestSupport.storeSession(register(name, "secret1"), "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The test never stores the name, so equality shows the login brought the registered
        // nickname back into UserInfoManager.
        assertEquals(name, UserInfoManager.getName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The navigation bar is expected to hold five entries, and the listen tab is looked up in
        // the local activity manager by RadioMainActivity's simple class name.
        assertEquals(5, ((android.view.ViewGroup) main.findViewById(R.id.layout_navi)).getChildCount());
        assertTrue(main.getLocalActivityManager().getActivity(RadioMainActivity.class.getSimpleName()) instanceof RadioMainActivity);
    }

    @Test
    public void logInWithMimierStoresTheSessionAndAWrongPasswordStays() throws Exception {
        long mimier = register(AppTestSupport.newName(), "secret2");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_username)).setText(String.valueOf(mimier));
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_btn).performClick();
        // The wrong-password reply arrives after background work, so the test waits for any toast
        // before checking its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.init_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A zero mimier shows that nothing was stored for the failed attempt.
        assertEquals(0, UserInfoManager.getMimier());

        ((EditText) login.findViewById(R.id.login_password)).setText("secret2");
        login.findViewById(R.id.login_btn).performClick();
        // The same activity is reused with only the password changed; the second click must
        // forward to MainActivity and store both the mimier and the password.
        Intent next = waitFor(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mimier, UserInfoManager.getMimier());
        assertEquals("secret2", UserInfoManager.getPassword());
    }
}
