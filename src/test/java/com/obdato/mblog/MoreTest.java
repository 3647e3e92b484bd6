/*
 * Covers the more screen, redeeming points and logging out for a signed-in user. MoreActivity is
 * built directly, after the session and points are set in UserInfoManager. Log out goes through
 * the tab host and the Me tab, then checks the local session, the XMPP login, the stopped services
 * and the return to LoginActivity.
 */
package com.obdato.mblog;

import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.PersonalInfoActivity;
import com.obdato.mblog.more.MoreActivity;
import com.obdato.mblog.more.RedeemPointsActivity;
import com.obdato.mblog.service.PullClientService;
import com.obdato.mblog.service.SynchronizeContactService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The "more" screen and redeeming points (nothing in the app starts them: opened as the host would); log out. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void redeemShowsMyPointsAndExchangesAndMoreChecksForUpdates() throws Exception {
        AppTestSupport.storeSession(register(AppTestSupport.newName(), "secret2"), "secret2");
        // The points are set before any screen is built, so the redeem screen starts from 1200.
        UserInfoManager.setEmpiricValue(1200);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.more_redeempoints).performClick();
        Intent intent = shadowOf(more).getNextStartedActivity();
        RedeemPointsActivity redeem = Robolectric.buildActivity(RedeemPointsActivity.class, intent).setup().get();
        assertTrue(shows(screen(redeem), "1200"));
        // After the five-exchange the display is expected to contain 200 and the integral_five
        // toast to show; the ten-exchange that follows is refused with integral_error.
        redeem.findViewById(R.id.more_exchange_five).performClick();
        assertTrue(shows(screen(redeem), "200"));
        assertEquals(redeem.getString(R.string.integral_five), ShadowToast.getTextOfLatestToast());
        redeem.findViewById(R.id.more_exchange_ten).performClick();
        assertEquals(redeem.getString(R.string.integral_error), ShadowToast.getTextOfLatestToast());

        more.findViewById(R.id.more_update).performClick();
        // The update check answers after background work, so the test waits for the no-new-version
        // toast.
        waitFor(() -> ShadowToast.showedToast(more.getString(R.string.toast_no_new_version)));
    }

    @Test
    public void logOutFromTheMeTabEndsTheSessionAndShowsTheLoginForm() throws Exception {
        // The Application is taken at the start because the queue of stopped services is read from
        // it later.
        Application app = RuntimeEnvironment.getApplication();
        // Drops the XMPP center and connection an earlier test left behind, so the login openMain
        // makes is this test's own.
        AppTestSupport.newXmppProcess();
        MainActivity main = MainTabsTest.openMain().get();
        // Log out is only tried once the XMPP account is logged in, so the false checked later
        // comes from the log out itself.
        waitFor(() -> ObdatoFactory.createXmppCenter().checkAccountIsLogined());
        main.findViewById(R.id.item_more).performClick();
        PersonalInfoActivity me = (PersonalInfoActivity) MainTabsTest.tab(main, PersonalInfoActivity.class);
        me.findViewById(R.id.logout).performClick();
        // Log out asks first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> UserInfoManager.getMimier() == 0);
        assertEquals("", UserInfoManager.getPassword());
        assertFalse(ObdatoFactory.createXmppCenter().checkAccountIsLogined());
        // getNextStoppedService returns services in the order they were stopped: PullClientService
        // first, then SynchronizeContactService.
        assertEquals(PullClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SynchronizeContactService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The login intent is started from the Me tab's activity, not from the tab host.
        Intent next = shadowOf(me).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.login_username));
    }
}
