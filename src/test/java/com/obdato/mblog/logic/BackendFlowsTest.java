/*
 * Exercises the server flows through the user, blog and circle centers and HttpUtil without
 * opening screens. It covers registration and login, where a post appears, comments and praise,
 * following and unfollowing, circle membership, private messages and head upload. Each test
 * registers users with generated names, acts through one call and reads the outcome back through
 * other calls, made for the same user or a different one.
 */
package com.obdato.mblog.logic;

import static com.obdato.mblog.AppTestSupport.newName;
import static com.obdato.mblog.AppTestSupport.register;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.entity.LoginResult;
import com.obdato.mblog.entity.RegistResult;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.EditUserInfoResult;
import com.obdato.mblog.info.entity.PrivateMessageConversationItem;
import com.obdato.mblog.info.entity.PrivateMessageItem;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The flows the jobs rest on, through the app's own Centers and HttpUtil against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendFlowsTest {
    private final UserInfoCenter users = ObdatoFactory.createUserInfoCenter();
    private final BlogCenter blogs = ObdatoFactory.createBlogCenter();

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void registerThenLogInAndAWrongPasswordOrATakenNameIsRefused() throws Exception {
        String name = newName();
        // These assertions pin the exact values the backend answers with for a new account, so a
        // change in its id range or task list shows up here.
        RegistResult reg = users.registNew(name, "pw1234", 1, "", "");
        assertTrue(reg.getMimier() > 10000);
        assertEquals(26, reg.getTaskInfo().size());
        // Registering the same name again must fail; the returned mimier then holds an error code
        // that getRegistErrorTip turns into the name-taken message.
        RegistResult again = users.registNew(name, "other1", 0, "", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.regist_nickname_rush),
                again.getRegistErrorTip((int) again.getMimier()));

        // Logging in by id with an empty second argument and the right password must give back the
        // same id and name.
        LoginResult ok = users.login(String.valueOf(reg.getMimier()), "", "pw1234");
        assertEquals(reg.getMimier(), ok.getMimier());
        assertEquals(name, ok.getName());
        // LoginActivity takes only a mimier above 10 as an account; 0 is the failure code.
        assertEquals(0, users.login(String.valueOf(reg.getMimier()), "", "wrong").getMimier());
    }

    @Test
    public void aPostedBlogIsInItsAuthorsListenersHomeTheLatestAndOwnListsOnly() throws Exception {
        // The fan listens to the author; the third user has no relation to either.
        long author = register(newName(), "pw1234"), fan = register(newName(), "pw1234"), other = register(newName(), "pw1234");
        users.listenUser(fan, author);
        String text = "第一条广播" + author;
        assertEquals("1", post(author, text).get("result"));

        // The post must lead the author's and the listener's home lists and the random list seen
        // by the unrelated user. It must appear once in the author's own list and must not reach
        // the unrelated user's home list.
        assertEquals(text, first(blogs.getRadioList(author, author, 1, 20, 0)).getContent().getText());
        assertEquals(text, first(blogs.getRadioList(fan, fan, 1, 20, 0)).getContent().getText());
        assertEquals(text, first(blogs.getRandomBlogs(other, System.currentTimeMillis(), 1, 20)).getContent().getText());
        RadioBlogInfo own = blogs.getMyBlogList(other, author, 1, 20);
        assertEquals(1, own.getTotal());
        assertEquals(author, first(own).getMimier());
        assertEquals(0, blogs.getRadioList(other, other, 1, 20, 0).getTotal());
        // In getUserDetail the second id is the user described and the first is the viewer, as the
        // other checks in this class also show.
        assertEquals(1, users.getUserDetail(other, author, null).getBlogTotalNumber());
    }

    @Test
    public void commentAndPraiseAreReadBackOnceEach() throws Exception {
        String ownerName = newName();
        long owner = register(ownerName, "pw1234"), fan = register(newName(), "pw1234");
        post(owner, "求点评");
        String bsId = first(blogs.getMyBlogList(owner, owner, 1, 20)).getBlogId();

        // The first comment and praise are accepted with result 1; a second praise by the same
        // user answers 0, so praise is counted once.
        assertEquals("1", blogs.commentBlog(bsId, fan, owner, "说得好", null, 0).get("result"));
        assertEquals("1", blogs.praiseBlog(fan, owner, bsId).get("result"));
        assertEquals("0", blogs.praiseBlog(fan, owner, bsId).get("result"));

        assertEquals("说得好", blogs.getBlogComments(fan, owner, bsId, 1, 12).getComments().get(0).getContent());
        // Seen by the praising user, the post counts one comment and one praise and is marked
        // praised; seen by its owner, it is not marked.
        Blog seen = blogs.getBlogInfo(fan, bsId, null);
        assertEquals(1, seen.getCommentNum());
        assertEquals(1, seen.getSupportNum());
        assertEquals(1, seen.getIsPraised());
        assertEquals(0, blogs.getBlogInfo(owner, bsId, null).getIsPraised());
        // The owner's comments-to-me list is looked up by name, and its entry carries the text of
        // the post that was commented on.
        assertEquals("求点评", blogs.getCommentMeList(ownerName, 1, 20).getCommentInfos().get(0).getSourceContent());
    }

    @Test
    public void aFollowChangesBothUsersListsAndCountersUntilCancelled() throws Exception {
        long a = register(newName(), "pw1234"), b = register(newName(), "pw1234");
        // After this call the first user is in the second's listener list, the second is in the
        // first's close-friend list, and both users' counters move by one.
        assertEquals("1", users.listenUser(a, b).getResult());

        assertEquals(a, users.getListenerList(1, 20, b).getFriendInfos().get(0).getMimier());
        assertEquals(b, users.getCloseFriendList(1, 20, a).getFriendInfos().get(0).getMimier());
        assertEquals(1, users.getUserDetail(a, b, null).getFansNumber());
        assertEquals(2, users.getUserDetail(a, b, null).getState());
        assertEquals(1, users.getUserDetail(a, a, null).getTrackNumber());

        // Cancelling empties the listener list again and brings the fan count back to 0.
        users.cancleListenUser(a, b);
        assertEquals(0, users.getListenerList(1, 20, b).getFriendTotal());
        assertEquals(0, users.getUserDetail(a, b, null).getFansNumber());
    }

    @Test
    public void aCircleGainsAMemberWhoThenSeesIt() throws Exception {
        long owner = register(newName(), "pw1234"), member = register(newName(), "pw1234");
        CircleCenter circles = ObdatoFactory.createCircleCenter();
        // The new circle must belong to its creator; the member array below adds a single id.
        CircleItem circle = circles.addPrivateCircle(owner, "同学" + owner, "老同学");
        assertEquals(owner, circle.getMimier());

        assertEquals("1", circles.circleAddUserToCircle(owner, new Long[] {member}, circle.getId()).getResult());
        List<UserItem> members = circles.getCircleMembers(owner, circle.getId(), 1, 20).getFriendInfos();
        assertEquals(member, members.get(0).getMimier());
        // The member then finds the circle among their own circles, and the member's details seen
        // by the owner name that circle.
        assertEquals(circle.getId(), circles.getUserCircles(member, member, 1, 20).getCircles().get(0).getId());
        assertEquals("同学" + owner, users.getUserDetail(owner, member, null).getCircle());
    }

    @Test
    public void aPrivateMessageReachesBothSidesOfTheConversation() throws Exception {
        long a = register(newName(), "pw1234"), b = register(newName(), "pw1234");
        // The receiver's conversation list and the sender's conversation detail must both show the
        // text, each with the sender's id as target.
        assertEquals("1", users.sendPrivateMessage(a, b, "悄悄话", null, null, 0).get("result"));

        PrivateMessageConversationItem row = users.getPrivateMessageConverstaionList(b, 1, 20).getConversationList().get(0);
        assertEquals(a, row.getTargetMimier());
        assertEquals("悄悄话", row.getContent());
        PrivateMessageItem msg = users.getPrivateMessageConverstaionDetail(a, b, 1, 20).getMessageList().get(0);
        assertEquals(a, msg.getTargetMimier());
        assertEquals("悄悄话", msg.getContent());
    }

    @Test
    public void anUploadedHeadIsServedUnderThePathTheReplyGives() throws Exception {
        String name = newName();
        long me = register(name, "pw1234");
        // A temp file of known UTF-8 bytes is uploaded as the head, so the download can be
        // compared byte for byte.
        File head = File.createTempFile("head", ".jpg");
        byte[] bytes = "头像字节".getBytes("UTF-8");
        Files.write(head.toPath(), bytes);

        EditUserInfoResult result = users.updateUserInfo(me, name, "pw1234", head, null, null, null, null, null, null, null, null);
        assertEquals("1", result.getResult());
        // The head path in the reply must match the one in the user's details, and the
        // original-size URL built from it must serve the uploaded bytes.
        assertEquals(result.getHead(), users.getUserDetail(me, me, null).getHead());
        assertArrayEquals(bytes, download(SpaceUtils.getOriginalUrl(result.getHead())));
    }

    /** Posts as the speak screen does (RadioSpeechActivity.send, type 101, no files). */
    private static Map<String, String> post(long mimier, String text) throws Exception {
        // The share, topic and @ fields are filled as the speak screen fills them; topics and @
        // users are taken from the text by Util.
        Map<String, String> param = new HashMap<String, String>();
        param.put("mimier", String.valueOf(mimier));
        param.put("content", text);
        param.put("shareParam", "0,1,1");
        param.put("shareToTopic", "");
        param.put("shareToUsers", "");
        param.put("shareToAddress", "");
        param.put("topics", Util.getShareTopics(text));
        param.put("tusers", Util.getAtString(text));
        param.put("clientType", "1");
        param.put("voiceLength", "0");
        param.put("shareToTab", "0");
        return HttpUtil.uploadFile(Constants.Interface.BLOG_SPEECH_URL, param, new HashMap<String, File>());
    }

    private static Blog first(RadioBlogInfo info) {
        return info.getBlogList().get(0);
    }

    private static byte[] download(String url) throws Exception {
        // The whole body is read in 1 KB chunks until read returns -1, and the stream is closed by
        // try-with-resources even if a read throws.
        HttpURLConnection conn = HttpUtil.getURLConnection(url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
