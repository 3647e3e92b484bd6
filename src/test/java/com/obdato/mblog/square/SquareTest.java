/*
 * Robolectric tests of the square tab and the screens it opens, on data posted straight to the
 * backend over HTTP in the same way the speak screen posts. Each test gets a fresh user and stored
 * session in session, then builds MainActivity on the square and clicks through it. Every click is
 * followed by reading the intent it started from the application's shadow, checking its extras,
 * and, where needed, building that target activity from the intent with open. List rows are found
 * by their adapter items with position and tapRow, and counted without header or footer with rows.
 * Texts and names carry the user id so they match only this test's data.
 */
package com.obdato.mblog.square;

import static com.obdato.mblog.AppTestSupport.newName;
import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.radio.RadioBlogDetailActivity;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.WeiYuBlogListActivity;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.FastBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/** The square tab (MainActivity current_item 3) and the screens it opens, on data made through the app. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {
    /**
     * Id of the user registered for the current test; it is also built into texts and names to
     * make them unique.
     */
    private long me;
    private String myName;

    @Before
    public void session() throws Exception {
        // Order matters: the backend must be up before register, and the session stored before any
        // screen is built.
        AppTestSupport.startBackend();
        myName = newName();
        me = register(myName, "pw1234");
        AppTestSupport.storeSession(me, "pw1234");
    }

    @Test
    public void s1TheHotDialogOpensSitesHotVoiceHotBlogsAndGrassRoots() throws Exception {
        String text = "热门语音" + me;
        // Voice post under tab "0"; post sends a 3000 length and a voice file only when voice is
        // true.
        post(me, text, "0", null, true);
        SquareMainActivity square = squareTab();
        assertTrue(shows(screen(square), square.getString(R.string.view_listening_wall)));

        // Hot dialog entries 0 to 3 are checked in order; entries 1 and 2 both open the blog list
        // and differ only in their type extra.
        assertEquals(PopularitySiteActivity.class.getName(), hot(square, 0).getComponent().getClassName());
        Intent voice = hot(square, 1);
        assertEquals(258, voice.getIntExtra("type", 0));
        Intent blogs = hot(square, 2);
        assertEquals(256, blogs.getIntExtra("type", 0));
        assertEquals(GrassRootActivity.class.getName(), hot(square, 3).getComponent().getClassName());

        WeiYuBlogListActivity list = open(WeiYuBlogListActivity.class, voice);
        assertTrue(shows(screen(list), square.getString(R.string.hot_voice)));
        // The voice post must show in the list built from entry 1.
        waitFor(() -> shows(screen(list), text));
        assertTrue(shows(screen(open(WeiYuBlogListActivity.class, blogs)), square.getString(R.string.hot_blog)));
    }

    @Test
    public void s2AVoiceLabelListsTheBlogsSpokenUnderIt() throws Exception {
        String text = "爆料一则" + me;
        // A voice post under tab "3"; the label row whose item equals 3 is then tapped at 361.
        post(me, text, "3", null, true);
        VoiceLabelActivity labels = (VoiceLabelActivity) squareTab().getLocalActivityManager().getActivity("recommend");
        Intent next = tapRow(labels.getListView(), id -> Integer.valueOf(3).equals(id));
        assertEquals(262, next.getIntExtra("type", 0));
        // The tapped label passes its own title in the intent.
        assertEquals("爆料", next.getStringExtra("title"));

        WeiYuBlogListActivity list = open(WeiYuBlogListActivity.class, next);
        waitFor(() -> shows(screen(list), text));
    }

    @Test
    public void s3ThePictureWallShowsAPostedPictureAndOpensItsBlog() throws Exception {
        String text = "看图" + me;
        // The trailing pair sends the JPEG as the "picture" file part.
        post(me, text, "0", null, false, "picture", jpeg());
        SquarePicWallActivity wall = (SquarePicWallActivity) squareTab().getLocalActivityManager().getActivity("picture_wall");
        AdapterView<?> grid = (AdapterView<?>) wall.findViewById(R.id.picture_grid);
        // Waits until the first cell's image is a FastBitmapDrawable, meaning the picture has been
        // set on it.
        waitFor(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.pic_item)).getDrawable() instanceof FastBitmapDrawable);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent next = next();
        assertEquals(RadioBlogDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail intent carries the whole Blog parcelable, whose text must be the posted one.
        assertEquals(text, ((Blog) next.getParcelableExtra("blogInfo")).getContent().getText());
    }

    @Test
    public void s4TheDailyMasterPageRanksTodaysMostActiveBloggers() throws Exception {
        // Four posts today, so the master page must show todays_blog formatted with 4.
        for (int i = 0; i < 4; i++) {
            post(me, "今天第" + i + "条", "0", null, false);
        }
        SquareMainActivity square = squareTab();
        ((ViewPager) square.findViewById(R.id.view_pager)).setCurrentItem(2);
        DailyMasterActivity master = (DailyMasterActivity) square.getLocalActivityManager().getActivity("master");
        waitFor(() -> shows(screen(master), myName));
        assertTrue(shows(screen(master), master.getString(R.string.todays_blog, 4)));

        Intent next = tapRow(master.getListView(), u -> u instanceof UserItem && ((UserItem) u).getMimier() == me);
        assertEquals(RadioUserMainActivity.class.getName(), next.getComponent().getClassName());
        // The user page gets the user id under the "user_info_obdato" extra.
        assertEquals(me, next.getLongExtra("user_info_obdato", 0));
    }

    @Test
    public void s5PopularSitesPageOnAndOpenASitesBlogs() throws Exception {
        String site = "人气广场" + me;
        // Five posts at one site, read back later as "在这里4".
        for (int i = 0; i < 5; i++) {
            post(me, "在这里" + i, "0", site, false);
        }
        // 21 more sites, 22 in all, so the first page of 20 cannot hold them and the last row
        // loads more.
        for (int i = 0; i < 21; i++) {
            post(me, "路过", "0", "小站" + me + "-" + i, false);
        }
        PopularitySiteActivity sites = open(PopularitySiteActivity.class, hot(squareTab(), 0));
        ListView list = sites.getListView();
        waitFor(() -> rows(list) == 20);
        // The last adapter view is clicked to load the next page; rows then passes 20.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitFor(() -> rows(list) > 20);

        Intent next = tapRow(list, s -> s instanceof SiteItem && site.equals(((SiteItem) s).getAddressName()));
        assertEquals(260, next.getIntExtra("type", 0));
        WeiYuBlogListActivity blogs = open(WeiYuBlogListActivity.class, next);
        waitFor(() -> shows(screen(blogs), "在这里4"));

        // Of the sites -0 to -20, the name with "-1" matches -1 and -10 to -19: 11 rows.
        search(sites, "小站" + me + "-1");
        waitFor(() -> rows(list) == 11);
        Intent found = tapRow(list, s -> s instanceof SiteItem && ("小站" + me + "-12").equals(((SiteItem) s).getAddressName()));
        assertEquals(260, found.getIntExtra("type", 0));
        assertEquals("小站" + me + "-12", ((SiteItem) found.getParcelableExtra("siteItem")).getAddressName());
        // A name with no site empties the list.
        search(sites, "无此地" + me);
        waitFor(() -> rows(list) == 0);
    }

    @Test
    public void s6GrassRootUsersPageOnAndShowTheirListeners() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three new users each listen to me, so my row shows a listener count of "3".
            ObdatoFactory.createUserInfoCenter().listenUser(register(newName(), "pw1234"), me);
        }
        // Registers users until the backend counts more than 20 popular bloggers, so a second page
        // exists.
        while (ObdatoFactory.createUserInfoCenter().getPopularityBlogger(1, 20).getTotal() <= 20) {
            register(newName(), "pw1234");
        }
        GrassRootActivity users = open(GrassRootActivity.class, hot(squareTab(), 3));
        ListView list = users.getListView();
        // Adapter count includes the load-more view: 20 users plus it at position 20, which is
        // clicked next.
        waitFor(() -> list.getAdapter().getCount() == 21);
        list.getAdapter().getView(20, null, list).performClick();
        waitFor(() -> list.getAdapter().getCount() > 21);

        View row = list.getAdapter().getView(position(list, u -> u instanceof UserItem && ((UserItem) u).getMimier() == me), null, list);
        assertTrue(shows(row, users.getString(R.string.square_listener_count, "3")));
        Intent next = tapRow(list, u -> u instanceof UserItem && ((UserItem) u).getMimier() == me);
        assertEquals(me, next.getLongExtra("user_info_obdato", 0));

        // Both names start with the id plus "草根", so that search matches exactly these two users.
        long first = register(me + "草根甲", "pw1234");
        register(me + "草根乙", "pw1234");
        search(users, me + "草根");
        waitFor(() -> rows(list) == 2);
        assertEquals(first, tapRow(list, u -> u instanceof UserItem && ((UserItem) u).getMimier() == first)
                .getLongExtra("user_info_obdato", 0));
        search(users, "无此人" + me);
        waitFor(() -> rows(list) == 0);
    }

    @Test
    public void s7ARecommendedTopicOpensItsBlogs() throws Exception {
        String topic = "推荐" + me;
        post(me, "#" + topic + "#大家来聊", "0", null, false);
        // The topic is posted and subscribed before the square opens; the recommend list is then
        // expected to show it.
        ObdatoFactory.createTopicCenter().subscribeTopic(me, "0", topic);
        SquareMainActivity square = squareTab();
        // The label view starts RecommendTopicActivity, and next picks up its intent.
        square.findViewById(R.id.label).performClick();
        RecommendTopicActivity topics = open(RecommendTopicActivity.class, next());
        waitFor(() -> shows(screen(topics), topic));

        Intent next = tapRow(topics.getListView(), t -> t instanceof TopicItem && topic.equals(((TopicItem) t).getName()));
        assertEquals(259, next.getIntExtra("type", 0));
        WeiYuBlogListActivity blogs = open(WeiYuBlogListActivity.class, next);
        waitFor(() -> shows(screen(blogs), "大家来聊"));
    }

    @Test
    public void s8HotTopicsAreReachedFromTheHotDialogAndOpenTheirBlogs() throws Exception {
        String topic = "热点" + me;
        for (int i = 0; i < 3; i++) {
            post(me, "#" + topic + "#热议" + i, "0", null, false);
        }
        SquareMainActivity square = squareTab();
        // Entry 4 of the hot dialog opens the hot topic screen.
        HotTopicActivity topics = open(HotTopicActivity.class, hot(square, 4));
        // Topic names are shown through the topic_string format.
        waitFor(() -> shows(screen(topics), square.getString(R.string.topic_string, topic)));

        Intent next = tapRow(topics.getListView(), t -> t instanceof TopicItem && topic.equals(((TopicItem) t).getName()));
        assertEquals(259, next.getIntExtra("type", 0));
        WeiYuBlogListActivity blogs = open(WeiYuBlogListActivity.class, next);
        waitFor(() -> shows(screen(blogs), "热议2"));

        // A second topic whose name extends the first, so searching for the first matches both: 2
        // rows.
        post(me, "#" + topic + "续#接着聊", "0", null, false);
        search(topics, topic);
        waitFor(() -> rows(topics.getListView()) == 2);
        // The chosen topic's name goes out as the intent's title extra.
        assertEquals(topic + "续", tapRow(topics.getListView(), t -> t instanceof TopicItem
                && (topic + "续").equals(((TopicItem) t).getName())).getStringExtra("title"));
        search(topics, "无此话题" + me);
        waitFor(() -> rows(topics.getListView()) == 0);
    }

    /** Types a word into the screen's search box and presses its search button. */
    private static void search(Activity screen, String word) {
        ((EditText) screen.findViewById(R.id.searchEdt)).setText(word);
        // Works on any screen with searchEdt and searchBtn: the site, user and topic screens here.
        screen.findViewById(R.id.searchBtn).performClick();
    }

    /** The tab bar opened on the square (current_item 3), as a notification or the tab click does. */
    private static SquareMainActivity squareTab() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.KEY_CURRENT_ITEM, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The square activity is hosted in the tab's LocalActivityManager under its simple class
        // name.
        return (SquareMainActivity) main.getLocalActivityManager().getActivity(SquareMainActivity.class.getSimpleName());
    }

    /** Picks an entry of the hot dialog and returns the screen it starts. */
    private static Intent hot(SquareMainActivity square, int item) {
        square.findViewById(R.id.hot_tag).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's items must equal the square_dialog_items array before an entry is clicked,
        // so a wrong dialog fails here.
        assertArrayEquals(square.getResources().getStringArray(R.array.square_dialog_items), shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(item);
        return next();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static int position(ListView list, Predicate<Object> item) {
        // Scans adapter items in order and returns the first match, so positions include any
        // header rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.test(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    /** Taps the row whose item matches and returns the screen it starts. */
    private static Intent tapRow(ListView list, Predicate<Object> item) {
        int i = position(list, item);
        // Clicks a freshly built view at adapter position i, with the adapter's own id for that
        // row.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        return next();
    }

    /** The screen last started, from whichever activity started it. */
    private static Intent next() {
        // Robolectric removes the intent it returns, so each click that starts a screen must be
        // read with exactly one call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int rows(ListView list) {
        // Counts data rows only; for example a count of 21 with one footer gives 20.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Posts as the speak screen does (RadioSpeechActivity.send, type 101); a site goes by its name. */
    private static void post(long mimier, String text, String tabs, String site, boolean voice, Object... file) throws Exception {
        // Builds the same multipart fields the speak screen sends.
        Map<String, String> param = new HashMap<String, String>();
        Map<String, File> files = new HashMap<String, File>();
        param.put("mimier", String.valueOf(mimier));
        param.put("content", text);
        param.put("shareParam", "0,1,1");
        param.put("shareToTopic", "");
        param.put("shareToUsers", "");
        param.put("shareToAddress", "");
        if (site != null) {
            // A named site gets fixed coordinates; with no site, no location fields are sent.
            param.put("longitude", "116.3");
            param.put("latitude", "39.9");
            param.put("addressName", site);
        }
        // Topic and @user fields are drawn from the text by the app's own Util, as the speak
        // screen does.
        param.put("topics", Util.getShareTopics(text));
        param.put("tusers", Util.getAtString(text));
        param.put("clientType", "1");
        param.put("voiceLength", voice ? "3000" : "0");
        // Non-voice posts always go under tab "0", whatever tabs says.
        param.put("shareToTab", voice ? tabs : "0");
        if (voice) {
            File v = File.createTempFile("voice", ".3gp");
            // 200 zero bytes stand as the voice file.
            java.nio.file.Files.write(v.toPath(), new byte[200]);
            files.put("voice", v);
        }
        if (file.length > 0) {
            // Only the first name and File pair of the varargs is used.
            files.put((String) file[0], (File) file[1]);
        }
        // The upload must answer result "1", or the test fails at the post rather than later on
        // screen.
        assertEquals("1", HttpUtil.uploadFile(Constants.Interface.BLOG_SPEECH_URL, param, files).get("result"));
    }

    /** A picture as the gallery gives it. */
    private static File jpeg() throws Exception {
        File f = File.createTempFile("pic", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An 8 by 8 bitmap compressed as JPEG at quality 90 gives a small, valid picture file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
