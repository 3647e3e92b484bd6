/*
 * Drives phone binding from the me tab: it opens the bind screen, asks for a code, enters a wrong
 * code and then the code the backend recorded for the number. A wrong code must leave the screen
 * open with an error toast. The right code must finish the screen and leave the bound service
 * connection count as it was once the screen is destroyed. The number and the bound label must
 * then show on the page and in the server's user details.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;

/** I6 bind the phone with the code the backend sent by SMS, from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void theCodeSentByTheBackendBindsThePhoneAndAWrongOneDoesNot() throws Exception {
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        // The user id is zero-padded to eight digits after the 139 prefix, so id 12345 gives
        // 13900012345 and each test user gets its own number.
        String phone = "139" + String.format("%08d", me);
        PersonalInfoActivity page = Me.openMeTab();
        assertTrue(shows(page.findViewById(R.id.bindTxt), page.getString(R.string.unbind)));
        // The count of bound service connections is taken before the bind screen opens, to compare
        // with the count after that screen is destroyed.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        page.findViewById(R.id.bund_phone).performClick();
        ActivityController<ActiveTelephoneActivity> controller = Me.open(ActiveTelephoneActivity.class);
        ActiveTelephoneActivity bind = controller.get();
        ((EditText) bind.findViewById(R.id.telephone)).setText(phone);
        bind.findViewById(R.id.sms_resend_count_down).performClick();
        // The code can only be read back from the backend once the sent toast has appeared.
        waitFor(() -> bind.getString(R.string.verify_code_send).equals(ShadowToast.getTextOfLatestToast()));
        String code = Backend.lastSms(phone);

        ((EditText) bind.findViewById(R.id.verify_code)).setText(code.equals("000000") ? "000001" : "000000");
        bind.findViewById(R.id.finish_btn).performClick();
        waitFor(() -> bind.getString(R.string.active_verify_code_error).equals(ShadowToast.getTextOfLatestToast()));
        // After a rejected code the screen stays open, so the user can enter the code again.
        assertFalse(bind.isFinishing());

        ((EditText) bind.findViewById(R.id.verify_code)).setText(code);
        bind.findViewById(R.id.finish_btn).performClick();
        waitFor(() -> bind.getString(R.string.active_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bind.isFinishing());
        // The screen is run through pause, stop and destroy before the connection count is
        // compared with the one taken earlier.
        controller.pause().stop().destroy();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        // Back on the tab, the page and the server's user details must both hold the number just
        // bound.
        Me.backToTab();
        assertTrue(shows(page.findViewById(R.id.telephoneTxt), phone));
        assertTrue(shows(page.findViewById(R.id.bindTxt), page.getString(R.string.bind)));
        assertEquals(phone, ObdatoFactory.createUserInfoCenter().getUserDetail(me, me, null).getTelephone());
    }
}
