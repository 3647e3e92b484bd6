/*
 * Drives the speak screen, opened from the tab bar, against the backend. Geocoding is shadowed to
 * fail, and a GPS fix is set before each test, so the screen names its place by longitude. Users,
 * listens, subscribed topics and circles are set up directly through the ObdatoFactory centers.
 * The logged-in user then opens speak, and each picker started from it is built with next, tapped
 * with tap and handed back with answer. One test sends a blog with voice, picture, topic and
 * friend and finds it in the subscribed topic's list; the others check the topic, circle and
 * friend pickers, and the circle test reads the sent blog back from the backend.
 */
package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.newName;
import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.storeSession;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.radio.SpeakHelp.answer;
import static com.obdato.mblog.radio.SpeakHelp.at;
import static com.obdato.mblog.radio.SpeakHelp.mine;
import static com.obdato.mblog.radio.SpeakHelp.next;
import static com.obdato.mblog.radio.SpeakHelp.row;
import static com.obdato.mblog.radio.SpeakHelp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Speak, pick a topic, pick a circle, pick an @friend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakHelp.NoGeocoderService.class)
public class SpeechTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
        // a fix at hand: the speak screen locates the phone as it opens
        at(35.0, 110.0);
    }

    /**
     * Kept in a field, so a test can reach the listen tab of the same MainActivity that opened
     * speak.
     */
    private MainActivity main;

    /** The speak tab opened from the tab bar. */
    private RadioSpeechActivity openSpeak() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the starts made while setting up the tabs, so next returns the speak screen that
        // the tab click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Speak is a started screen rather than an embedded tab, so it is built from its intent.
        main.findViewById(R.id.item_speech).performClick();
        RadioSpeechActivity speech = next(RadioSpeechActivity.class);
        // it names the place before anything else runs in the background
        waitFor(() -> shows(speech.findViewById(R.id.radio_my_loaction), "东经"));
        return speech;
    }

    @Test
    public void speakVoicePictureTopicPlaceAndFriendThenFindItInTheTopicList() throws Exception {
        String friend = newName(), topic = "话题" + newName();
        long me = register(newName(), "secret8"), friendId = register(friend, "secret8");
        // The friend is listened to so the @ picker lists them, and the topic is subscribed so the
        // topic picker offers it.
        ObdatoFactory.createUserInfoCenter().listenUser(me, friendId);
        ObdatoFactory.createTopicCenter().subscribeTopic(me, "", topic);
        storeSession(me, "secret8");
        // This fix replaces the one set in backend, so the place must read longitude 116.
        at(39.9, 116.4);

        RadioSpeechActivity speech = openSpeak();
        // the recorder opens by itself: pick the "chat" tag, record over a second, stop
        // other dialogs (e.g. today's recommendations over the tab host) may be shown too
        Dialog recorder = null;
        // Keeps the last shown dialog that holds the chat tag button, which is the recorder.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            recorder = shown.findViewById(R.id.rec_tags_chat) != null ? shown : recorder;
        }
        recorder.findViewById(R.id.rec_tags_chat).performClick();
        TextView record = recorder.findViewById(R.id.dialog_speech);
        record.performClick();
        TextView timer = recorder.findViewById(R.id.rec_timesamps);
        // The timer shows seconds with a 秒 suffix, so "1.3秒" parses to 1.3, and the wait ends once
        // 1.2 or more is shown.
        waitFor(() -> Float.parseFloat(timer.getText().toString().replace("秒", "")) >= 1.2f);
        File voice = new File(Constants.DATA_DIR + "hRecCache.3gpp");
        // A 300-byte file is put at the recorder's cache path before the second click, so a voice
        // file exists when recording stops.
        Files.write(voice.toPath(), new byte[300]);
        record.performClick();
        // The second click on the record button must stop recording and close the recorder.
        assertFalse(recorder.isShowing());

        // a picture from the gallery
        speech.findViewById(R.id.speech_picture).performClick();
        // Item 1 of the picture source dialog is the gallery, as the GET_CONTENT intent it starts
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[500]);
        // The gallery's answer is given as RESULT_OK with a file URI to a 500-byte cached file.
        shadowOf(speech).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // the text, a topic and a friend
        EditText text = speech.findViewById(R.id.text_edit);
        text.setText("晴天 ");
        speech.findViewById(R.id.speech_topic).performClick();
        RadioTopicSelectActivity topics = next(RadioTopicSelectActivity.class);
        tap(topics.findViewById(R.id.topic_select_list), topic);
        answer(speech, topics);
        speech.findViewById(R.id.speech_at).performClick();
        RadioAtFriendActivity friends = next(RadioAtFriendActivity.class);
        tap(friends.findViewById(R.id.friends_list), friend);
        answer(speech, friends);
        // Each pick appends to the text: the topic wrapped in # marks, then the friend as @name
        // followed by a space.
        assertEquals("晴天 #" + topic + "#@" + friend + " ", text.getText().toString());

        // the place is found by itself
        waitFor(() -> shows(speech.findViewById(R.id.radio_my_loaction), "东经116度"));
        speech.findViewById(R.id.speech_send).performClick();
        waitFor(speech::isFinishing);
        // The send must end with the blog_send_success toast.
        assertEquals(speech.getString(R.string.blog_send_success), ShadowToast.getTextOfLatestToast());

        // my topics, then the topic's blogs
        ManageSubscibeActivity mine = mine(R.id.manage_topic);
        tap(mine.findViewById(R.id.subscibe_list), topic);
        ListView list = next(WeiYuBlogListActivity.class).findViewById(R.id.pull_to_list_view);
        int pos = row(list, "晴天");
        View blog = list.getAdapter().getView(pos, null, list);
        // The row must show the @friend, the place by longitude, and 聊天, the label of the chat tag
        // picked on the recorder.
        assertTrue(shows(blog, "@" + friend) && shows(blog, "东经116度") && shows(blog, "聊天"));
        assertEquals(View.VISIBLE, blog.findViewById(R.id.blog_picture).getVisibility());
    }

    @Test
    public void theTopicPickerOffersMyTopicsAndTheTypedTextAsANewOne() throws Exception {
        String topic = "话题" + newName();
        long me = register(newName(), "secret8");
        ObdatoFactory.createTopicCenter().subscribeTopic(me, "", topic);
        storeSession(me, "secret8");
        RadioSpeechActivity speech = openSpeak();
        speech.findViewById(R.id.speech_topic).performClick();
        RadioTopicSelectActivity topics = next(RadioTopicSelectActivity.class);
        ListView list = topics.findViewById(R.id.topic_select_list);
        // Before anything is typed, only the subscribed topic is listed.
        waitFor(() -> list.getCount() == 1 && shows(list.getAdapter().getView(0, null, list), topic));
        // typing filters by its start and offers the text itself first
        ((EditText) topics.findViewById(R.id.ac_topic_search)).setText(topic.substring(0, 3));
        // With the first three characters typed, row 0 offers the typed text as a new topic and
        // row 1 is the matching subscribed topic.
        waitFor(() -> list.getCount() == 2 && shows(list.getAdapter().getView(1, null, list), topic));
        ((EditText) topics.findViewById(R.id.ac_topic_search)).setText("天气");
        // 天气 matches no subscribed topic, so only the typed text itself is offered.
        waitFor(() -> list.getCount() == 1);
        tap(list, "天气");
        // A typed new topic comes back with the topicId "0".
        assertEquals("0", shadowOf(topics).getResultIntent().getStringExtra("topicId"));
        answer(speech, topics);
        // The picked topic is written into the empty text as #天气#.
        assertEquals("#天气#", ((EditText) speech.findViewById(R.id.text_edit)).getText().toString());
    }

    @Test
    public void aCircleIsPickedFromMyCirclesAndTheBlogGoesToIt() throws Exception {
        String circle = "同学" + newName();
        long me = register(newName(), "secret8");
        String circleId = ObdatoFactory.createCircleCenter().addPrivateCircle(me, circle, "").getId();
        storeSession(me, "secret8");
        RadioSpeechActivity speech = openSpeak();
        // the listen tab keeps my circles for the picker once its chooser offers them
        waitFor(() -> shows(main.getLocalActivityManager().getActivity(RadioMainActivity.class.getSimpleName())
                .findViewById(R.id.choose_circle), main.getString(R.string.choose_circle)));
        speech.findViewById(R.id.circle_choose_layout).performClick();
        RadioSelectCircleActivity circles = next(RadioSelectCircleActivity.class);
        // The private circle made above must be among the picker's rows.
        tap(circles.getListView(), circle);
        answer(speech, circles);
        // After the answer, the speak screen shows the picked circle's name.
        assertTrue(shows(speech.findViewById(R.id.circle_name), circle));
        ((EditText) speech.findViewById(R.id.text_edit)).setText("只给同学看");
        speech.findViewById(R.id.speech_send).performClick();
        waitFor(speech::isFinishing);
        // The blogs are read back from the topic center by the circle's id, and the first of them
        // must carry the sent text.
        assertEquals("只给同学看", ObdatoFactory.createTopicCenter().getTopicOrPlaceShareInfo(me, circleId, "5", null, 20, 1)
                .getBlogList().get(0).getContent().getText());
    }

    @Test
    public void theFriendPickerListsWhomIListenToAndFiltersThem() throws Exception {
        String friend = newName(), other = "别人" + newName();
        long me = register(newName(), "secret8");
        ObdatoFactory.createUserInfoCenter().listenUser(me, register(friend, "secret8"));
        ObdatoFactory.createUserInfoCenter().listenUser(me, register(other, "secret8"));
        storeSession(me, "secret8");
        RadioSpeechActivity speech = openSpeak();
        speech.findViewById(R.id.speech_at).performClick();
        RadioAtFriendActivity friends = next(RadioAtFriendActivity.class);
        ListView list = friends.findViewById(R.id.friends_list);
        // Both listened-to users are listed before any filter is typed.
        waitFor(() -> list.getCount() == 2);
        ((EditText) friends.findViewById(R.id.search_edt)).setText("别人");
        // Typing 别人 keeps only the user whose name contains it.
        waitFor(() -> list.getCount() == 1);
        tap(list, other);
        answer(speech, friends);
        // The picked friend is written into the empty text as @name followed by a space.
        assertEquals("@" + other + " ", ((EditText) speech.findViewById(R.id.text_edit)).getText().toString());
    }
}
