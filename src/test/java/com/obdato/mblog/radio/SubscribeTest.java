/*
 * Robolectric tests of subscribing to a topic and a place and of cancelling those subscriptions,
 * run against a backend started before each test. The first test subscribes through the search
 * hub's popup, posts to the place from its blog list, and cancels both from my manage screens. The
 * second test seeds the subscriptions through the factory centers and drives the expandable
 * manager directly. In both tests a fresh user is registered and its session stored before any
 * screen opens, so the screens act as that user. The final checks ask the backend, not the
 * screens, what is left.
 */
package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.newName;
import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.storeSession;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.radio.SpeakHelp.mine;
import static com.obdato.mblog.radio.SpeakHelp.next;
import static com.obdato.mblog.radio.SpeakHelp.post;
import static com.obdato.mblog.radio.SpeakHelp.row;
import static com.obdato.mblog.radio.SpeakHelp.searchHub;
import static com.obdato.mblog.radio.SpeakHelp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My subscribed topics and sites, the subscription manager. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    /**
     * Runs ahead of every test method, because registering, posting and subscribing all need the
     * backend up.
     */
    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /** The blogs of a topic or place found by name through the search hub, subscribed from their settings popup. */
    private static void subscribe(int button, String name, int label) throws Exception {
        // The given button picks topic or site search; next then yields the activity that click
        // started.
        searchHub().findViewById(button).performClick();
        SearchTopicPlaceActivity search = next(SearchTopicPlaceActivity.class);
        ((EditText) search.findViewById(R.id.search_edt)).setText(name);
        search.findViewById(R.id.search).performClick();
        // The name came from the test's own post, so the search must list it for tap to find a
        // row.
        tap(search.getListView(), name);
        WeiYuBlogListActivity blogs = next(WeiYuBlogListActivity.class);
        // The settings popup is opened only once the posted blog is on screen.
        waitFor(() -> shows(screen(blogs), "看海"));
        blogs.findViewById(R.id.settings).performClick();
        // Settings opens a popup window rather than an activity, so its ListView of actions is
        // read from the application's Robolectric shadow.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(items, blogs.getString(label));
        // done: the item now offers to cancel
        row(items, blogs.getString(R.string.cancle_subscribe));
        // Reads the latest toast, so no other toast may come between the tap and this check.
        assertEquals(blogs.getString(R.string.subscribe_success), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the cancel button of the row that shows the name, once it is listed. */
    private static void cancel(ManageSubscibeActivity screen, String name) throws Exception {
        ListView list = screen.findViewById(R.id.subscibe_list);
        int pos = row(list, name);
        // Builds a row view from the adapter at that position and clicks its button, rather than
        // looking among visible children.
        list.getAdapter().getView(pos, null, list).findViewById(R.id.manage_subscibe_cell_button).performClick();
        // Waiting for an empty list holds only while the cancelled row was the screen's sole
        // subscription, as it is in each test here.
        waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void aTopicAndASiteSubscribedFromTheirBlogsAreListedAndCancelledInMyTopicsAndSites() throws Exception {
        // newName suffixes keep the topic and place unique for this run, so each search matches
        // only this test's data.
        String topic = "订话题" + newName(), place = "订地点" + newName();
        long me = register(newName(), "secret8");
        // One post creates both the topic, written between # marks, and the site with coordinates
        // that the searches later find.
        post(me, "#" + topic + "# 看海", place, 22.5, 114.1);
        storeSession(me, "secret8");
        subscribe(R.id.search_topic, topic, R.string.subscibe_topic);
        subscribe(R.id.search_site, place, R.string.subscibe_site);

        cancel(mine(R.id.manage_topic), topic);
        // The site screen stays open after the topic is cancelled; its list is reused at 94 and by
        // cancel at 97.
        ManageSubscibeActivity sites = mine(R.id.manage_site);
        ListView list = sites.findViewById(R.id.subscibe_list);
        tap(list, place);
        WeiYuBlogListActivity blogs = next(WeiYuBlogListActivity.class);
        blogs.findViewById(R.id.settings).performClick();
        tap((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                blogs.getString(R.string.subscribe_to_speesh));
        // Speaking from the site's settings opens the speech screen preset to that place, as the
        // next line checks.
        RadioSpeechActivity speak = next(RadioSpeechActivity.class);
        assertTrue(shows(speak.findViewById(R.id.radio_my_loaction), place));
        ((EditText) speak.findViewById(R.id.text_edit)).setText("就在这里说");
        speak.findViewById(R.id.speech_send).performClick();
        // Waiting for the speech screen to finish makes sure the send is over before the site's
        // blog list is reopened.
        waitFor(speak::isFinishing);
        tap(list, place);
        WeiYuBlogListActivity again = next(WeiYuBlogListActivity.class);
        // The new text showing in the reopened list proves the post went to that same place.
        waitFor(() -> shows(screen(again), "就在这里说"));
        cancel(sites, place);
        assertEquals(0, ObdatoFactory.createTopicCenter().getSubscribeTopic(me, 200, 1).getTotal());
        assertEquals(0, ObdatoFactory.createSiteCenter().getSubscribeSite(me, 1, 200).getTotal());
    }

    @Test
    public void theManagerShowsTopicsAndSitesAndCancelsOne() throws Exception {
        String topic = "管话题" + newName(), place = "管地点" + newName();
        long me = register(newName(), "secret8");
        post(me, "#" + topic + "# 看海", place, 22.6, 114.2);
        // Seeds the topic subscription straight through the topic center, bypassing the UI.
        ObdatoFactory.createTopicCenter().subscribeTopic(me, "", topic);
        // The site id is the first search match for the place name, which the post above created.
        String site = ObdatoFactory.createSiteCenter().searchSiteByName(me, 1, 20, place).getAddresses().get(0).getId();
        ObdatoFactory.createSiteCenter().subscribeSite(me, site);
        storeSession(me, "secret8");

        // nothing in the app starts the manager (README, Notes): opened as the host would, on its site group
        WeiYuSubscibeActivity manager = Robolectric.buildActivity(WeiYuSubscibeActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), WeiYuSubscibeActivity.class).putExtra(WeiYuSubscibeActivity.OPEN_WHICH, 1))
                .setup().get();
        // OPEN_WHICH 1 leaves only group 1 expanded; the shows checks below find the topic in
        // group 0 and the site in group 1.
        ExpandableListView groups = manager.getExpandableListView();
        assertTrue(groups.isGroupExpanded(1) && !groups.isGroupExpanded(0));
        groups.expandGroup(0);
        // One child in each group: the topic and the site seeded above.
        waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == 1
                && groups.getExpandableListAdapter().getChildrenCount(1) == 1);
        assertTrue(shows(groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups), topic));
        assertTrue(shows(groups.getExpandableListAdapter().getChildView(1, 0, true, null, groups), place));

        groups.getExpandableListAdapter().getChildView(1, 0, true, null, groups).findViewById(R.id.manage_subscibe_cell_button)
                .performClick();
        waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(1) == 0);
        // Only the site was cancelled, so the topic subscription must still be there in the
        // backend.
        assertEquals(0, ObdatoFactory.createSiteCenter().getSubscribeSite(me, 1, 200).getTotal());
        assertFalse(ObdatoFactory.createTopicCenter().getSubscribeTopic(me, 200, 1).getTopics().isEmpty());
    }
}
