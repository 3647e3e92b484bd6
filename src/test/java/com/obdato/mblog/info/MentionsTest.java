/*
 * Checks, under Robolectric, the mentions container after a second user comments on the logged-in
 * user's post and then posts text naming them with @. The mention must be listed on the @me tab
 * and the comment on the comments tab, and tapping the comment row must open the commented post.
 * The data is created directly over HTTP and through the blog center. The container is then built,
 * and the test polls its embedded list activities until their screens show the expected text.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.radio.RadioBlogDetailActivity;
import com.obdato.mblog.utils.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I10 the @me and comments-to-me lists in their container, after another user mentions and comments. */
@RunWith(RobolectricTestRunner.class)
public class MentionsTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /** A post sent as the speak screen sends it; returns its id. */
    static String post(long mimier, String content) throws Exception {
        // Only the mimier and content fields are sent and the file map is empty, so the post
        // carries no attachment; callers get whatever the reply holds under its result key.
        Map<String, String> post = new HashMap<>();
        post.put("mimier", String.valueOf(mimier));
        post.put("content", content);
        return HttpUtil.uploadFile(Constants.Interface.BLOG_SPEECH_URL, post, new HashMap<String, File>()).get("result");
    }

    @Test
    public void anotherUsersMentionAndCommentAreListedAndOpenThePost() throws Exception {
        String myName = AppTestSupport.newName(), name = AppTestSupport.newName();
        long me = Me.logIn(myName, "secret1");
        long other = register(name, "secret1");
        post(me, "今天天气很好");
        // The post just made is expected first on page 1 (20 per page) of the author's own list;
        // its blog id is kept to compare with the id the detail screen is opened with.
        String mine = ObdatoFactory.createBlogCenter().getMyBlogList(me, me, 1, 20).getBlogList().get(0).getBlogId();
        ObdatoFactory.createBlogCenter().commentBlog(mine, other, me, "说得对", null, 0);
        // The mention is the @ sign followed by the logged-in user's name, so the @me list has to
        // resolve that name to this user.
        post(other, "@" + myName + " 一起听歌");

        // The list-type extra asks for the @me list; the embedded AtMeListActivity is then fetched
        // from the container's local activity manager by its simple class name.
        CommentAtMeActivity mentions = Robolectric.buildActivity(CommentAtMeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommentAtMeActivity.class).putExtra(CommentAtMeActivity.KEY_LIST_TYPE, CommentAtMeActivity.TYPE_AT_ME)).setup().get();
        AtMeListActivity atMe = (AtMeListActivity) mentions.getLocalActivityManager().getActivity(AtMeListActivity.class.getSimpleName());
        // The list fills after setup returns, so the test polls until both the other user's name
        // and the mention text are on screen.
        waitFor(() -> shows(screen(atMe), name) && shows(screen(atMe), "一起听歌"));

        // The comment button switches the container to the comments tab, whose embedded
        // CommentListActivity is fetched the same way.
        mentions.findViewById(R.id.commentBtn).performClick();
        CommentListActivity comments = (CommentListActivity) mentions.getLocalActivityManager()
                .getActivity(CommentListActivity.class.getSimpleName());
        waitFor(() -> shows(screen(comments), "说得对") && shows(screen(comments), "今天天气很好"));
        // Waiting until the progress bar is gone makes sure loading has ended before a row is
        // clicked and the refresh button's label is checked.
        waitFor(() -> mentions.findViewById(R.id.refresh_progress_bar).getVisibility() == View.GONE);
        // Position 1 is clicked, not 0; the detail screen that starts must carry the id of the
        // commented post.
        shadowOf(comments.getListView()).performItemClick(1);
        Intent detail = Me.started(RadioBlogDetailActivity.class.getName());
        assertEquals(mine, detail.getStringExtra("blogId"));
        assertTrue(shows(mentions.findViewById(R.id.refresh_Btn), mentions.getString(R.string.refresh)));
    }
}
