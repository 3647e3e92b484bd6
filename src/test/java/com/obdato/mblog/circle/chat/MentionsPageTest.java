/*
 * Checks the circle tab's mentions page against blogs and a comment made through the backend. The
 * other user mentions the signed-in user twenty-one times. The first page must show the newest
 * mention and leave out the oldest. The last row then fetches the rest and shows the all-loaded
 * text. The comment button switches the list to the comment made on the user's own blog.
 */
package com.obdato.mblog.circle.chat;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.circle.chat.ChatSteps.row;
import static com.obdato.mblog.circle.chat.ChatSteps.rows;
import static com.obdato.mblog.circle.chat.ChatSteps.signIn;
import static com.obdato.mblog.circle.chat.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.CircleMainActivity;
import com.obdato.mblog.circle.MentionsActivity;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Mentions: the other user's @ of me and comment on my blog, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class MentionsPageTest {

    @Before
    public void start() throws Exception {
        AppTestSupport.startBackend();
    }

    /** A text blog posted as the speak screen posts it. */
    private static void post(long mimier, String text) throws Exception {
        // The fields mirror the speak screen's post. tusers is derived from the @ names in the
        // text, and a "1" result marks success.
        Map<String, String> param = new HashMap<String, String>();
        param.put("mimier", String.valueOf(mimier));
        param.put("content", text);
        param.put("tusers", Util.getAtString(text));
        param.put("voiceLength", "0");
        param.put("shareToTab", "0");
        param.put("clientType", "1");
        assertEquals("1", HttpUtil.post(Constants.Interface.BLOG_SPEECH_URL, param).get("result"));
    }

    @Test
    public void theOtherUsersAtsComeAPageAtATimeAndTheirCommentIsListed() throws Exception {
        String name = AppTestSupport.newName();
        long me = AppTestSupport.register(name, ChatSteps.PASSWORD);
        long other = AppTestSupport.register(AppTestSupport.newName(), ChatSteps.PASSWORD);
        post(me, "今天天气不错");
        // The user's own list holds only the blog just posted, so its first entry is that blog.
        String blog = ObdatoFactory.createBlogCenter().getMyBlogList(me, me, 1, 20).getBlogList().get(0).getBlogId();
        ObdatoFactory.createBlogCenter().commentBlog(blog, other, me, "确实不错", null, 0);
        // Posts 第0条 through 第20条 (twenty-one mentions). The first page is expected to end before
        // the oldest one.
        for (int i = 0; i <= 20; i++) {
            post(other, "@" + name + " 第" + i + "条");
        }

        MainActivity main = signIn(me, name);
        main.findViewById(R.id.item_circle).performClick();
        CircleMainActivity tab = (CircleMainActivity) main.getLocalActivityManager().getActivity(CircleMainActivity.class.getSimpleName());
        ((ViewPager) tab.findViewById(R.id.scroll_content)).setCurrentItem(CircleMainActivity.ITEM_COMMENT);
        ListView list = ((MentionsActivity) tab.getLocalActivityManager().getActivity("comment")).getListView();
        waitFor(() -> row(list, "@" + name + " 第20条") >= 0);
        assertTrue(row(list, "第0条") < 0);

        // The "more" row fetches the next page.
        String[] shown = rows(list);
        // rows includes footers, so the last row is the "more" footer that loads the next page.
        tap(list, shown[shown.length - 1]);
        waitFor(() -> row(list, "@" + name + " 第0条") >= 0);
        // After the second page the list shows the all-loaded text, so no further page is offered.
        assertTrue(row(list, main.getString(R.string.load_all_completed)) >= 0);

        // The comment button switches the same list to comments, where the other user's comment
        // must appear.
        tab.findViewById(R.id.commentBtn).performClick();
        waitFor(() -> row(list, "确实不错") >= 0);
    }
}
