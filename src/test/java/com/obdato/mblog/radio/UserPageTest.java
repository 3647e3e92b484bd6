/*
 * Robolectric tests of a user's page (RadioUserMainActivity), reached from a blog detail, from an
 * intent holding a user id, and from one holding a name nobody has. Accounts, posts, tabs and
 * navigation go through the Radio helpers: started returns the activity a click launched, and back
 * returns from one screen to another. On the page, list position 0 is the user's info view and
 * position 1 holds the listen button, so blogs are matched past position 0. The first test also
 * checks that listening and cancelling on the page carry back to the blog detail it was opened
 * from.
 */
package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.radio.Radio.back;
import static com.obdato.mblog.radio.Radio.listenTab;
import static com.obdato.mblog.radio.Radio.main;
import static com.obdato.mblog.radio.Radio.post;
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
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.Radio.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A user's main page, the blog list by type. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

    /**
     * Starts the backend before each test, since users and posts are made against it.
     */
    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void theAuthorsPageFromABlogListensToThemAndKeepsItsRowsAfterAPraise() throws Exception {
        User author = new User();
        // Only this second user logs in, so the page opened is someone else's.
        User me = new User().logIn();
        post(author, "作者的第一句");
        post(author, "作者的第二句");
        RadioMainActivity tab = listenTab(main());
        ((ViewPager) tab.findViewById(R.id.scroll_content)).setCurrentItem(2);
        ListView latest = (ListView) tab.getLocalActivityManager().getActivity("latest_blogs").findViewById(android.R.id.list);
        waitFor(() -> row(latest, "作者的第二句") > 0);
        tap(latest, row(latest, "作者的第二句"));
        RadioBlogDetailActivity first = started(RadioBlogDetailActivity.class).get();
        // Tapping the author's info area on the detail opens their page.
        first.findViewById(R.id.info_layout).performClick();

        RadioUserMainActivity page = started(RadioUserMainActivity.class).get();
        ListView blogs = (ListView) page.findViewById(R.id.blog_list);
        waitFor(() -> row(blogs, "作者的第一句") > 0);
        View info = blogs.getAdapter().getView(0, null, blogs);
        // The name is shown with the user id in parentheses.
        assertEquals(author.name + "(" + author.id + ")", ((TextView) info.findViewById(R.id.user_name)).getText().toString());
        // Two posts were made above, so the count reads 2.
        assertEquals("2", ((TextView) info.findViewById(R.id.blog_num)).getText().toString());
        assertTrue(AppTestSupport.shows(info.findViewById(R.id.blog_count), page.getString(R.string.mBlog_count)));
        // No unfilled %s placeholder may be left anywhere in the info view.
        assertFalse(AppTestSupport.shows(info, "%s"));
        Button listen = (Button) blogs.getAdapter().getView(1, null, blogs).findViewById(R.id.btn_change_circle);
        assertEquals(page.getString(R.string.listen), listen.getText().toString());
        listen.performClick();
        // After listening, the button switches to the change_circle text; the fan count then reads
        // 1, because only the logged-in user listens.
        waitFor(() -> page.getString(R.string.change_circle).equals(listen.getText().toString()));
        assertEquals(1, ObdatoFactory.createUserInfoCenter().getUserDetail(author.id, author.id, null).getFansNumber());

        tap(blogs, row(blogs, "作者的第二句"));
        RadioBlogDetailActivity detail = started(RadioBlogDetailActivity.class).get();
        // Position 0 of the detail list is the head view showing the blog itself.
        View head = ((ListView) detail.findViewById(R.id.blog_detail_list)).getAdapter().getView(0, null, null);
        assertTrue(AppTestSupport.shows(head, "作者的第二句"));
        TextView praise = (TextView) head.findViewById(R.id.praise);
        praise.performClick();
        waitFor(() -> "1".equals(praise.getText().toString()));
        back(detail, page);
        // After a praise and a return to the page, each blog is still listed exactly once.
        assertEquals(1, rows(blogs, "作者的第一句"));
        assertEquals(1, rows(blogs, "作者的第二句"));

        // Back hands the page's relationship to the blog it was opened from: listened to, then not after 取消收听
        back(page, first);
        // Back from a listened-to author shows transmit_blog on the detail.
        assertEquals(View.VISIBLE, first.findViewById(R.id.transmit_blog).getVisibility());
        first.findViewById(R.id.info_layout).performClick();
        RadioUserMainActivity again = started(RadioUserMainActivity.class).get();
        ListView againBlogs = (ListView) again.findViewById(R.id.blog_list);
        waitFor(() -> row(againBlogs, "作者的第一句") > 0);
        // listened to, in none of my circles
        assertTrue(AppTestSupport.shows(againBlogs.getAdapter().getView(1, null, againBlogs), again.getString(R.string.all_circle)));
        again.findViewById(R.id.settings).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The abort_trace_ta popup entry cancels listening; its toast confirms it at 228.
        tap(items, row(items, again.getString(R.string.abort_trace_ta)));
        waitFor(() -> again.getString(R.string.cancle_listen_success).equals(ShadowToast.getTextOfLatestToast()));
        back(again, first);
        // After cancelling, the detail shows unlisten and hides transmit_blog.
        assertEquals(View.VISIBLE, first.findViewById(R.id.unlisten).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.transmit_blog).getVisibility());
    }

    @Test
    public void theBlogCountOnAUsersPageListsTheirBlogs() throws Exception {
        User author = new User();
        // A second user logs in so the page is viewed by someone other than the author.
        new User().logIn();
        post(author, "列表里的话");
        // As the nearby list opens a user's page.
        RadioUserMainActivity page = Robolectric.buildActivity(RadioUserMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RadioUserMainActivity.class)
                        .putExtra(RadioUserMainActivity.EXTRA_OBDATO, author.id)).setup().get();
        ListView blogs = (ListView) page.findViewById(R.id.blog_list);
        waitFor(() -> row(blogs, "列表里的话") > 0);
        // blog_count sits in the info view at position 0; clicking it opens the full list of the
        // user's blogs.
        blogs.getAdapter().getView(0, null, blogs).findViewById(R.id.blog_count).performClick();

        WeiYuBlogListActivity list = started(WeiYuBlogListActivity.class).get();
        // The list's title is whose_share formatted with the author's name.
        assertEquals(page.getString(R.string.whose_share, author.name),
                ((TextView) list.findViewById(R.id.title)).getText().toString());
        ListView shown = (ListView) list.findViewById(R.id.pull_to_list_view);
        waitFor(() -> row(shown, "列表里的话") > 0);
        tap(shown, row(shown, "列表里的话"));
        RadioBlogDetailActivity detail = started(RadioBlogDetailActivity.class).get();
        assertEquals(author.name, ((TextView) detail.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void aNameThatNoUserHasShowsTheErrorInsteadOfAPage() throws Exception {
        new User().logIn();
        // as an @name link opens it (LinkUtil), for a name that nobody has
        RadioUserMainActivity page = Robolectric.buildActivity(RadioUserMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RadioUserMainActivity.class)
                        .putExtra(RadioUserMainActivity.EXTRA_NAME, "无此人" + System.nanoTime())).setup().get();
        // The error shows both as a toast and in the page's waiting_text, in place of a page.
        waitFor(() -> page.getString(R.string.get_user_info_erro).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppTestSupport.shows(page.findViewById(R.id.waiting_text), page.getString(R.string.get_user_info_erro)));
    }
}
