/*
 * Covers the listen tab of the main activity. Its pager shows the nearby, followed and latest
 * pages at items 0, 1 and 2, and the title changes to match. A circle chooser filters the
 * timeline. The timeline shows its cached first page at once, loads more, and refreshes on a pull.
 * A praise and a follow made from the latest page come back when that page and the timeline are
 * opened again. Each page's list is reached through the embedded activity that the tab's
 * LocalActivityManager keeps under the keys "listen" and "latest_blogs".
 */
package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.radio.Radio.back;
import static com.obdato.mblog.radio.Radio.listenTab;
import static com.obdato.mblog.radio.Radio.main;
import static com.obdato.mblog.radio.Radio.post;
import static com.obdato.mblog.radio.Radio.pull;
import static com.obdato.mblog.radio.Radio.row;
import static com.obdato.mblog.radio.Radio.rows;
import static com.obdato.mblog.radio.Radio.started;
import static com.obdato.mblog.radio.Radio.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.Radio.User;
import com.obdato.mblog.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** The listen tab, the listening timeline, the latest blogs. */
@RunWith(RobolectricTestRunner.class)
public class ListenTabTest {

    /**
     * Runs before each test, so every test starts with the backend up.
     */
    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /**
     * Returns the list view with the given id from the embedded activity stored under the given
     * key.
     */
    private static ListView list(RadioMainActivity tab, String key, int id) {
        return (ListView) tab.getLocalActivityManager().getActivity(key).findViewById(id);
    }

    @Test
    public void theTabSwipesBetweenItsPagesAndItsChooserFiltersByCircleAddedLater() throws Exception {
        User me = new User().logIn();
        CircleItem friends = ObdatoFactory.createCircleCenter().addPrivateCircle(me.id, "同学" + me.id, "");
        Map<String, String> toCircle = new HashMap<>();
        toCircle.put("shareToCircle", friends.getId());
        // Shared only to the circle through the shareToCircle field; the next post is public.
        post(me, "圈内的话", Constants.Interface.BLOG_SPEECH_URL, toCircle);
        post(me, "公开的话");
        ActivityController<MainActivity> main = main();
        RadioMainActivity tab = listenTab(main);
        ListView timeline = list(tab, "listen", R.id.listen_pull_to_list_view);
        TextView chooser = (TextView) tab.findViewById(R.id.choose_circle);
        // The chooser still shows its default text, so no circle filters the timeline yet and both
        // blogs appear.
        waitFor(() -> row(timeline, "公开的话") > 0 && tab.getString(R.string.choose_circle).equals(chooser.getText().toString()));
        assertTrue(row(timeline, "圈内的话") > 0);

        ViewPager pager = (ViewPager) tab.findViewById(R.id.scroll_content);
        TextView middle = (TextView) tab.findViewById(R.id.middle_title);
        pager.setCurrentItem(2);
        assertEquals(tab.getString(R.string.latest_blogs), middle.getText().toString());
        pager.setCurrentItem(1);
        assertEquals(tab.getString(R.string.listen_friend), middle.getText().toString());

        // The user leaves the app and comes back, then makes a circle on the circle tab, which tells the others.
        main.pause().stop().restart().start().resume();
        // The new circle exists on the backend and also arrives by broadcast with type 0. The
        // popup must still list it exactly once.
        CircleItem family = ObdatoFactory.createCircleCenter().addPrivateCircle(me.id, "家人" + me.id, "");
        tab.sendBroadcast(new Intent(Constants.ACTION_CIRCLE_CHANGED).putExtra("type", 0).putExtra("data", family));
        chooser.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView circles = (ListView) popup.getContentView();
        waitFor(() -> row(circles, family.getName()) >= 0);
        assertEquals(1, rows(circles, family.getName()));

        tap(circles, row(circles, friends.getName()));
        assertEquals(friends.getName(), chooser.getText().toString());
        // Choosing the first circle leaves only its blog in the timeline; the public one drops
        // out.
        waitFor(() -> row(timeline, "圈内的话") > 0 && row(timeline, "公开的话") < 0);
        // A blog deleted from the circle's list leaves that list.
        tap(timeline, row(timeline, "圈内的话"));
        RadioBlogDetailActivity detail = Radio.deleteBlog();
        // The deletion result goes to the embedded "listen" activity, which removes the blog from
        // the filtered list.
        Radio.result(detail, tab.getLocalActivityManager().getActivity("listen"));
        assertEquals(-1, row(timeline, "圈内的话"));
        // Sets the phone's position before the pager moves to page 0, the nearby blogs.
        Radio.phoneAt(30, 120);
        pager.setCurrentItem(0);
        assertEquals(tab.getString(R.string.nearby_blogs), middle.getText().toString());
    }

    @Test
    public void theTimelineShowsTheCacheAtOnceLoadsMoreAndRefreshesByAPull() throws Exception {
        User author = new User();
        User me = new User().logIn();
        ObdatoFactory.createUserInfoCenter().listenUser(me.id, author.id);
        // Twenty-one posts, newest first. The first page shows 第21条 but not 第1条; the load-more
        // footer brings 第1条 in, and the footer then reads "all loaded".
        for (int i = 1; i <= 21; i++) {
            post(author, "第" + i + "条");
        }
        RadioMainActivity tab = listenTab(main());
        ListView timeline = list(tab, "listen", R.id.listen_pull_to_list_view);
        waitFor(() -> row(timeline, "第21条") > 0);
        assertEquals(-1, row(timeline, "第1条"));
        int footer = row(timeline, tab.getString(R.string.load_more));
        tap(timeline, footer);
        waitFor(() -> row(timeline, "第1条") > 0);
        assertTrue(row(timeline, tab.getString(R.string.load_all_completed)) > 0);

        // The next start shows the first page kept from the last load before asking the backend.
        post(author, "新的一条");
        RadioMainActivity again = listenTab(main());
        ListView cached = list(again, "listen", R.id.listen_pull_to_list_view);
        // Checked without waiting: a new main activity shows the page kept from the last load at
        // once, so the blog posted since is not there yet.
        assertTrue(row(cached, "第21条") > 0);
        assertEquals(-1, row(cached, "新的一条"));
        pull(cached);
        // A pull asks the backend again, and the new blog arrives at position 1, ahead of every
        // older one.
        waitFor(() -> row(cached, "新的一条") == 1);
    }

    @Test
    public void aBlogFromTheLatestPageIsFollowedAndPraisedAndThePraiseComesBackToThatPage() throws Exception {
        User author = new User();
        User me = new User().logIn();
        post(author, "最新的一句");
        RadioMainActivity tab = listenTab(main());
        ((ViewPager) tab.findViewById(R.id.scroll_content)).setCurrentItem(2);
        ListView latest = list(tab, "latest_blogs", android.R.id.list);
        waitFor(() -> row(latest, "最新的一句") > 0);
        tap(latest, row(latest, "最新的一句"));
        RadioBlogDetailActivity detail = started(RadioBlogDetailActivity.class).get();
        // The author is not followed, so the detail shows the unlisten button. Clicking it and
        // waiting for the transmit button checks that the follow went through.
        waitFor(() -> detail.findViewById(R.id.unlisten).isShown());
        detail.findViewById(R.id.unlisten).performClick();
        waitFor(() -> detail.findViewById(R.id.transmit_blog).isShown());
        TextView praise = (TextView) ((ListView) detail.findViewById(R.id.blog_detail_list)).getAdapter()
                .getView(0, null, null).findViewById(R.id.praise);
        praise.performClick();
        waitFor(() -> "1".equals(praise.getText().toString()));
        back(detail, tab);

        tap(latest, row(latest, "最新的一句"));
        RadioBlogDetailActivity reopened = started(RadioBlogDetailActivity.class).get();
        TextView shown = (TextView) ((ListView) reopened.findViewById(R.id.blog_detail_list)).getAdapter()
                .getView(0, null, null).findViewById(R.id.praise);
        assertEquals("1", shown.getText().toString());
        // Reopened from the latest page, the blog shows the praise count 1, and its praise view
        // has no click listener.
        assertFalse(shown.hasOnClickListeners());

        ((ViewPager) tab.findViewById(R.id.scroll_content)).setCurrentItem(1);
        ListView timeline = list(tab, "listen", R.id.listen_pull_to_list_view);
        // After the follow, a pull on the listen timeline brings in the author's blog.
        pull(timeline);
        waitFor(() -> row(timeline, "最新的一句") > 0);
    }
}
