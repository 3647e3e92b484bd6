/*
 * Drives the blog detail and comments screens under Robolectric against a running backend. Each
 * test makes fresh users and sets up blogs, comments and follows through the factory centers. It
 * then opens the screen the way the app does: a tap in a timeline, an intent carrying a blog id,
 * or the comments screen's own open method. Loading is asynchronous, so the tests poll list rows
 * with waitFor. A row index of -1 means the text is absent, and above 0 means it is present.
 * ShadowMediaPlayer is given a fixed duration and a create listener, so the test can reach the
 * player the screen makes.
 */
package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.radio.Radio.blog;
import static com.obdato.mblog.radio.Radio.listenTab;
import static com.obdato.mblog.radio.Radio.main;
import static com.obdato.mblog.radio.Radio.post;
import static com.obdato.mblog.radio.Radio.row;
import static com.obdato.mblog.radio.Radio.started;
import static com.obdato.mblog.radio.Radio.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.logic.BlogCenter;
import com.obdato.mblog.radio.Radio.User;
import com.obdato.mblog.utils.SpaceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The blog detail screen, the comments screen. */
@RunWith(RobolectricTestRunner.class)
public class BlogDetailTest {

    /**
     * Runs before each test, so every test starts with the backend up.
     */
    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /**
     * Builds position 0 of the detail list anew on each call, with no recycled view and no parent.
     * Checks made after a change, such as the progress bar or the praise count, therefore read the
     * adapter's current data rather than an earlier view.
     */
    private static View head(RadioBlogDetailActivity detail) {
        return ((ListView) detail.findViewById(R.id.blog_detail_list)).getAdapter().getView(0, null, null);
    }

    /**
     * The author is followed so the voice blog reaches my listen timeline. The other user's
     * comment exists before the screen opens, which gives the detail page a row to wait for.
     */
    @Test
    public void aFollowedBlogPlaysItsVoiceShowsItsCommentsAndTakesACommentAndAPraise() throws Exception {
        User author = new User();
        User other = new User();
        User me = new User().logIn();
        ObdatoFactory.createUserInfoCenter().listenUser(me.id, author.id);
        post(author, "有声的一句", "voice");
        BlogCenter blogs = ObdatoFactory.createBlogCenter();
        // Page 1 of 20 of the author's own list as seen by me; get(0) is the single blog just
        // posted.
        String id = blogs.getMyBlogList(me.id, author.id, 1, 20).getBlogList().get(0).getBlogId();
        blogs.commentBlog(id, other.id, author.id, "别人的评论", null, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a 3000 ms duration; the four-second idle below runs past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Collects each shadow player as it is created, so players.get(0) is the first one the
        // screen makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ListView timeline = (ListView) listenTab(main()).getLocalActivityManager().getActivity("listen")
                .findViewById(R.id.listen_pull_to_list_view);
        waitFor(() -> row(timeline, "有声的一句") > 0);
        String voice = blog(timeline, row(timeline, "有声的一句")).getContent().getVoice();
        tap(timeline, row(timeline, "有声的一句"));
        RadioBlogDetailActivity detail = started(RadioBlogDetailActivity.class).get();
        ListView page = (ListView) detail.findViewById(R.id.blog_detail_list);
        waitFor(() -> row(page, "别人的评论") > 0);
        assertEquals(author.name, ((TextView) detail.findViewById(R.id.user_name)).getText().toString());

        head(detail).findViewById(R.id.blog_voice_layout).performClick();
        waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The player's data source must be the local cache file of the voice read from the
        // timeline row, not any other path.
        assertEquals(DataSource.toDataSource(SpaceUtils.getVoiceCache(voice).getAbsolutePath()), players.get(0).getDataSource());
        assertEquals(View.VISIBLE, head(detail).findViewById(R.id.voice_progress).getVisibility());
        // Moving the main looper 4 s ahead passes the 3000 ms duration, so playback has ended and
        // the progress view is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, head(detail).findViewById(R.id.voice_progress).getVisibility());

        ((EditText) detail.findViewById(R.id.comment_text_content)).setText("我的评论");
        detail.findViewById(R.id.send_comment_btn).performClick();
        waitFor(() -> row(page, "我的评论") > 0);
        TextView praise = (TextView) head(detail).findViewById(R.id.praise);
        praise.performClick();
        // Nobody else praised this blog, so a single praise moves the count from nothing to "1".
        waitFor(() -> "1".equals(praise.getText().toString()));

        // Read back: the blog opened again by its id, as the mentions list opens it.
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), RadioBlogDetailActivity.class)
                .putExtra(RadioBlogDetailActivity.KEY_BLOG_ID, id).putExtra(RadioBlogDetailActivity.KEY_OBDATO, author.id);
        // A second detail built only from the blog id and the author id. It must load the blog,
        // both comments and the praise count back from the backend.
        RadioBlogDetailActivity again = Robolectric.buildActivity(RadioBlogDetailActivity.class, byId).setup().get();
        ListView againPage = (ListView) again.findViewById(R.id.blog_detail_list);
        // The null check comes first because right after setup this page may have no adapter yet.
        waitFor(() -> againPage.getAdapter() != null && row(againPage, "我的评论") > 0);
        assertTrue(row(againPage, "别人的评论") > 0);
        assertEquals("1", ((TextView) head(again).findViewById(R.id.praise)).getText().toString());
    }

    /**
     * One user posts two blogs. One of them is deleted from the latest page, and the listen
     * timeline is checked to be left unchanged.
     */
    @Test
    public void deletingAnOwnBlogOpenedFromTheLatestPageTakesItOffThatPageOnly() throws Exception {
        User me = new User().logIn();
        post(me, "要删的一句");
        post(me, "留下的一句");
        RadioMainActivity tab = listenTab(main());
        ListView timeline = (ListView) tab.getLocalActivityManager().getActivity("listen").findViewById(R.id.listen_pull_to_list_view);
        waitFor(() -> row(timeline, "要删的一句") > 0);
        tap(timeline, row(timeline, "留下的一句"));
        // A detail opened from the timeline and closed with back changes neither list before the
        // deletion.
        started(RadioBlogDetailActivity.class).get().findViewById(R.id.back).performClick();

        ((ViewPager) tab.findViewById(R.id.scroll_content)).setCurrentItem(2);
        ListView latest = (ListView) tab.getLocalActivityManager().getActivity("latest_blogs").findViewById(android.R.id.list);
        waitFor(() -> row(latest, "要删的一句") > 0);
        tap(latest, row(latest, "要删的一句"));
        // Deletes the blog from the detail opened on the latest page. The next line hands the
        // detail's result back to the tab.
        RadioBlogDetailActivity detail = Radio.deleteBlog();
        Radio.result(detail, tab);

        assertEquals(-1, row(latest, "要删的一句"));
        assertTrue(row(latest, "留下的一句") > 0);
        // The timeline still shows both blogs, so only the page the detail came from dropped the
        // deleted one.
        assertTrue(row(timeline, "留下的一句") > 0 && row(timeline, "要删的一句") > 0);
    }

    /**
     * Thirteen comments against pages of twelve. The first page holds the newest twelve, 评论13 down
     * to 评论02, and loading more brings in 评论01.
     */
    @Test
    public void theCommentsScreenPagesByTwelveAndOpensACommentersPage() throws Exception {
        User author = new User();
        User commenter = new User();
        new User().logIn();
        post(author, "热闹的一句");
        BlogCenter blogs = ObdatoFactory.createBlogCenter();
        String id = blogs.getMyBlogList(author.id, author.id, 1, 20).getBlogList().get(0).getBlogId();
        for (int i = 1; i <= 13; i++) {
            // Two-digit padding keeps each text from being part of another; "评论1" would also match
            // 评论10 to 评论13.
            blogs.commentBlog(id, commenter.id, author.id, String.format("评论%02d", i), null, 0);
        }
        // As the comments-on-me list opens it.
        RadioBlogCommentsActivity.open(Robolectric.buildActivity(Activity.class).setup().get(), id, author.id);
        RadioBlogCommentsActivity screen = started(RadioBlogCommentsActivity.class).get();
        ListView list = (ListView) screen.findViewById(R.id.comment_list);
        waitFor(() -> row(list, "评论13") > 0);
        assertEquals(-1, row(list, "评论01"));
        // Taps the load-more footer. After the thirteenth comment arrives, the footer reads "load
        // completed".
        tap(list, row(list, screen.getString(R.string.load_more)));
        waitFor(() -> row(list, "评论01") > 0);
        assertTrue(row(list, screen.getString(R.string.load_compeleted)) > 0);

        tap(list, row(list, "评论05"));
        // Tapping a comment opens a dialog; its second text opens the commenter's page.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text2).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RadioUserMainActivity.class.getName(), profile.getComponent().getClassName());
        // The started intent must target the user page and carry the commenter's id, not the
        // author's.
        assertEquals(commenter.id, profile.getLongExtra(RadioUserMainActivity.EXTRA_OBDATO, 0));
    }
}
