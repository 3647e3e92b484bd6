/*
 * Checks that the personal info page on the me tab shows the user's name followed by the id in
 * parentheses, plus the follower and listening counters read from the backend. One new user
 * listens to the logged-in user, and the logged-in user listens to two others, so the counters
 * must read 1 and 2.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** I1 the personal info page on the me tab. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void thePageShowsTheCountersOfTheBackend() throws Exception {
        String name = AppTestSupport.newName();
        long me = Me.logIn(name, "secret1");
        long fan = AppTestSupport.register(AppTestSupport.newName(), "secret1");
        ObdatoFactory.createUserInfoCenter().listenUser(fan, me);
        // Each pass registers a brand new user to listen to, so the listening counter ends at
        // exactly 2.
        for (int i = 0; i < 2; i++) {
            ObdatoFactory.createUserInfoCenter().listenUser(me, AppTestSupport.register(AppTestSupport.newName(), "secret1"));
        }
        PersonalInfoActivity page = Me.openMeTab();
        assertTrue(shows(page.findViewById(R.id.user_name), name + "(" + me + ")"));
        // The counters arrive after the page opens, so they are polled rather than asserted at
        // once.
        waitFor(() -> shows(page.findViewById(R.id.follower_count), "1") && shows(page.findViewById(R.id.listen_count), "2"));
    }
}
