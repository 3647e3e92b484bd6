/*
 * Checks the listen tab's nearby page against the backend, with geocoding shadowed to fail. Each
 * test logs in a freshly registered user and sets the GPS fix with at. It then opens the app and
 * swipes to the nearby page, waiting for the current_place label and the user list before tapping
 * anything. One test puts two users about 55 metres apart and opens the first user from the second
 * user's list. The other speaks from the title bar and then finds that text among the nearby
 * blogs.
 */
package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.newName;
import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.storeSession;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.radio.SpeakHelp.at;
import static com.obdato.mblog.radio.SpeakHelp.next;
import static com.obdato.mblog.radio.SpeakHelp.row;
import static com.obdato.mblog.radio.SpeakHelp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The nearby page: the position it posts, and speaking here from its title bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakHelp.NoGeocoderService.class)
public class NearbyHereTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /** The listen tab swiped to its nearby page, which locates the phone. */
    private static RadioMainActivity swipeToNearby() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the starts made while the tabs were set up, so the test's next call to next sees
        // only the screen its own tap opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The listen tab is an embedded activity, fetched by its class's simple name rather than
        // started, and page 0 of its pager is the nearby page.
        RadioMainActivity listen = (RadioMainActivity) main.getLocalActivityManager().getActivity(RadioMainActivity.class.getSimpleName());
        ((ViewPager) listen.findViewById(R.id.scroll_content)).setCurrentItem(0);
        return listen;
    }

    private static WeiYuNearbyActivity nearby(RadioMainActivity listen) {
        // The nearby page is embedded in the listen tab under the id "nearby", so it comes from
        // that tab's local activity manager.
        return (WeiYuNearbyActivity) listen.getLocalActivityManager().getActivity("nearby");
    }

    @Test
    public void nearbyUsersAfterBothPostedTheirPositions() throws Exception {
        String first = newName();
        long firstId = register(first, "secret8");
        storeSession(firstId, "secret8");
        // The first user is at 30°N 120°E, and the label is expected to name the place by its
        // longitude in whole degrees.
        at(30.0, 120.0);
        WeiYuNearbyActivity there = nearby(swipeToNearby());
        waitFor(() -> shows(there.findViewById(R.id.current_place), "东经120度"));
        // Waiting for the adapter lets the page finish loading for the first session before the
        // second user is logged in.
        waitFor(() -> ((ListView) there.findViewById(R.id.nearby_user_list)).getAdapter() != null);

        storeSession(register(newName(), "secret8"), "secret8");
        // Moving 0.0005° of latitude north at the same longitude is about 111 km × 0.0005 ≈ 55.6
        // m, the distance the first user's row must show as 55米.
        at(30.0005, 120.0);
        // A fresh MainActivity is built, so the nearby page runs under the second session.
        ListView users = nearby(swipeToNearby()).findViewById(R.id.nearby_user_list);
        int pos = row(users, first);
        assertTrue(shows(users.getAdapter().getView(pos, null, users), "55米"));
        tap(users, first);
        // The tap must start the user screen with the first user's id in user_info_obdato; 0 is
        // only the default when that extra is absent.
        assertEquals(firstId, next(RadioUserMainActivity.class).getIntent().getLongExtra("user_info_obdato", 0));
    }

    @Test
    public void speakHereFromTheNearbyTitleThenSeeItAmongTheNearbyBlogs() throws Exception {
        storeSession(register(newName(), "secret8"), "secret8");
        at(31.0, 121.0);
        RadioMainActivity listen = swipeToNearby();
        WeiYuNearbyActivity nearby = nearby(listen);
        waitFor(() -> shows(nearby.findViewById(R.id.current_place), "东经121度"));
        waitFor(() -> ((ListView) nearby.findViewById(R.id.nearby_user_list)).getAdapter() != null);

        // The speak button sits in the listen tab's title bar, not on the nearby page, so it is
        // clicked on listen.
        listen.findViewById(R.id.send_nearby_speech).performClick();
        RadioSpeechActivity speech = next(RadioSpeechActivity.class);
        assertTrue(shows(speech.findViewById(R.id.radio_my_loaction), "东经121度"));
        ((EditText) speech.findViewById(R.id.text_edit)).setText("这里真热闹");
        speech.findViewById(R.id.speech_send).performClick();
        // The speech screen finishing is the sign that the send came back.
        waitFor(speech::isFinishing);

        // loc_layout is the nearby page's place row, and the blog list it opens must come to show
        // the new text.
        nearby.findViewById(R.id.loc_layout).performClick();
        WeiYuBlogListActivity blogs = next(WeiYuBlogListActivity.class);
        waitFor(() -> shows(screen(blogs), "这里真热闹"));
    }
}
