/*
 * Drives a one-to-one chat screen against a second phone over the test backend. The first test
 * sends a typed text and checks that the other phone receives it with the right sender, that its
 * delivered and read receipts change the row's label in turn, and that a held-and-released voice
 * button sends a voice message. It then checks that the other phone's answer shows in the list and
 * is receipted back delivered, then read. The second test fills the history past the point where
 * an "earlier messages" header row appears, then taps a voice row and checks that the voice
 * fetched is that row's own.
 */
package com.obdato.mblog.circle.chat;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.circle.chat.ChatSteps.chatWith;
import static com.obdato.mblog.circle.chat.ChatSteps.row;
import static com.obdato.mblog.circle.chat.ChatSteps.settle;
import static com.obdato.mblog.circle.chat.ChatSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.chat.ChatSteps.Phone;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.SpaceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** One-to-one chat: text and voice, with the other phone's delivered and read receipts. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {
    /**
     * The second chat user, created for each test and hung up after it.
     */
    private Phone other;

    @Before
    public void start() throws Exception {
        AppTestSupport.startBackend();
        other = new Phone();
    }

    @After
    public void hangUp() {
        ChatSteps.hangUp(other);
    }

    private static void touch(View view, int action) {
        // All timestamps and coordinates are 0. The event goes straight to the view, bypassing any
        // hit testing, so only the action matters.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** The reply mode switch in the attachment popup (text or speech). */
    private static void switchReply(ChatActivity chat) {
        // Each call taps the switch button, then the text radio inside the popup window that tap
        // opened. The test calls it once before typing and again before holding the voice button.
        chat.findViewById(R.id.switch_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.chat_attachment_text_radio).performClick();
    }

    @Test
    public void textAndVoiceReachTheOtherPhoneAndItsReceiptsShowDeliveredThenRead() throws Exception {
        String myName = AppTestSupport.newName();
        long me = AppTestSupport.register(myName, ChatSteps.PASSWORD);
        signIn(me, myName);
        ChatActivity chat = chatWith(other);
        // The chat's title must carry the partner's name.
        assertEquals(other.name, ((TextView) chat.findViewById(R.id.title)).getText().toString());
        ListView list = chat.getListView();

        switchReply(chat);
        ((EditText) chat.findViewById(R.id.text_reply)).setText("晚上一起吃饭");
        chat.findViewById(R.id.sendBtn).performClick();
        // got waits for the first message on the other phone that matches the predicate and
        // returns it, so the sender checks run on what actually arrived.
        Message text = other.got(m -> "晚上一起吃饭".equals(m.getContent()));
        assertEquals(me, text.getSenderMimier());
        assertEquals(myName, text.getSenderName());
        // A delivered receipt makes the row read as the content, a space and the delivered label;
        // row returns a negative index until some row has exactly that text.
        other.receipt(me, text.getId(), Message.STATUS_DILIVERD);
        waitFor(() -> row(list, "晚上一起吃饭 " + chat.getString(R.string.delivered)) >= 0);
        // The read receipt replaces the delivered label on the same row.
        other.receipt(me, text.getId(), Message.STATUS_READ);
        waitFor(() -> row(list, "晚上一起吃饭 " + chat.getString(R.string.read)) >= 0);

        // Speech: hold the button for more than a second, the recorder (the device's) records, release sends it.
        switchReply(chat);
        View hold = chat.findViewById(R.id.voice_reply);
        touch(hold, MotionEvent.ACTION_DOWN);
        TextView recordTime = (TextView) chat.findViewById(R.id.rec_time);
        // settle runs on every poll so the recording timer can advance. The pattern needs a
        // non-zero whole second and a non-zero tenth, so "0.9秒" and "1.0秒" keep waiting while
        // "1.1秒" ends it. That keeps the clip over one second, which the audio length check below
        // relies on.
        waitFor(() -> {
            settle();
            return recordTime.getText().toString().matches("[1-9]\\.[1-9]秒");
        });
        touch(hold, MotionEvent.ACTION_UP);
        Message voice = other.got(m -> m.getAttachmentType() == Message.ATT_TYPE_VOICE);
        assertTrue(voice.getAttachment().startsWith("voice/"));
        // Audio length is in milliseconds here, so 1000 is the one second held above.
        assertTrue(voice.getAudioLength() >= 1000);

        // The other phone's answer shows at once, and it is told delivered, then read since the chat is open.
        Message answer = other.say(me, "好啊");
        waitFor(() -> row(list, "好啊") >= 0);
        // Receipts reach the other phone as type 1 messages carrying the answer's id. Delivered is
        // awaited before read, matching the order the test name states.
        other.got(m -> m.getType() == 1 && m.getId() == answer.getId() && m.getStatus() == Message.STATUS_DILIVERD);
        other.got(m -> m.getType() == 1 && m.getId() == answer.getId() && m.getStatus() == Message.STATUS_READ);
    }

    @Test
    public void withOlderHistoryAboveATappedVoiceRowPlaysItsOwnVoice() throws Exception {
        String myName = AppTestSupport.newName();
        long me = AppTestSupport.register(myName, ChatSteps.PASSWORD);
        signIn(me, myName);
        // Two voices, then enough texts for a full page, so the chat shows the "earlier messages" header.
        String[] voices = new String[2];
        // Each clip is a zero-filled temp file of 500 and then 501 bytes, so the two uploads
        // differ. The name the upload returns becomes the attachment of a voice message, given a
        // 2000 ms length, that other sends to this user.
        for (int i = 0; i < voices.length; i++) {
            File clip = File.createTempFile("clip", ".3gp");
            Files.write(clip.toPath(), new byte[500 + i]);
            voices[i] = ObdatoFactory.createBlogCenter().uploadFile(clip, Message.ATT_TYPE_VOICE).getResult();
            Message m = other.message(0, "");
            m.setAttachmentType(Message.ATT_TYPE_VOICE);
            m.setAttachment(voices[i]);
            m.setAudioLength(2000);
            other.send(me, m);
        }
        // Eighteen texts, 第0条 through 第17条, follow the two voices, 20 messages in all.
        for (int i = 0; i < 18; i++) {
            other.say(me, "第" + i + "条");
        }

        ChatActivity chat = chatWith(other);
        ListView list = chat.getListView();
        // 第17条 is the newest message, so its row showing means the first page has loaded.
        waitFor(() -> row(list, "第17条") >= 0);
        // Row 0 is the history header, which puts the two voices at positions 1 and 2.
        assertEquals(chat.getString(R.string.get_histroy_message), ChatSteps.rows(list)[0]);
        // Nothing has fetched the second voice yet, so its later presence in the cache can only
        // come from the tap.
        assertNull(SpaceUtils.getVoiceCache(voices[1]));
        list.setSelection(0);
        settle();
        // Position 2 is voices[1] once the header at 0 is counted. Subtracting the first visible
        // position turns the adapter position into a child index. If the header were not counted,
        // the tap would fetch voices[0], which the last check rules out.
        list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 2);
        // getVoiceCache stays null until the voice has been fetched, so waitFor returns once
        // playback has loaded it.
        waitFor(() -> SpaceUtils.getVoiceCache(voices[1]));
        assertNull(SpaceUtils.getVoiceCache(voices[0]));
    }
}
