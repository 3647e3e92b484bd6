/*
 * Runs a full blacklist round trip through the app under Robolectric against a live backend. The
 * signed-in user opens a chat with another phone and blocks that user from the chat's settings
 * menu. A message from the blocked user must then be dropped. The user then removes the block on
 * the blacklist screen, reached from the "me" tab. A fresh Phone is made before the test and
 * disconnected after it.
 */
package com.obdato.mblog.circle.chat;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.circle.chat.ChatSteps.chatWith;
import static com.obdato.mblog.circle.chat.ChatSteps.choose;
import static com.obdato.mblog.circle.chat.ChatSteps.next;
import static com.obdato.mblog.circle.chat.ChatSteps.row;
import static com.obdato.mblog.circle.chat.ChatSteps.rows;
import static com.obdato.mblog.circle.chat.ChatSteps.signIn;
import static com.obdato.mblog.circle.chat.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.chat.ChatSteps.Phone;
import com.obdato.mblog.info.PersonalInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The blacklist: a blocked user's messages are dropped; unblocked on the blacklist screen, they come again. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {
    /**
     * The other user's phone, recreated in start so each run has its own registered user and XMPP
     * session, and taken offline in hangUp.
     */
    private Phone other;

    @Before
    public void start() throws Exception {
        // The backend must be up before the Phone is built, because its constructor registers and
        // logs in.
        AppTestSupport.startBackend();
        other = new Phone();
    }

    @After
    public void hangUp() {
        ChatSteps.hangUp(other);
    }

    @Test
    public void aBlockedUsersMessagesAreDroppedUntilTheBlacklistLetsThemGo() throws Exception {
        String name = AppTestSupport.newName();
        long me = AppTestSupport.register(name, ChatSteps.PASSWORD);
        MainActivity main = signIn(me, name);
        ChatActivity chat = chatWith(other);
        ListView messages = chat.getListView();
        other.say(me, "你好");
        waitFor(() -> row(messages, "你好") >= 0);

        chat.findViewById(R.id.setting).performClick();
        choose(chat.getString(R.string.add_conversation_black_list));
        // The toast is formatted with the other user's name, so matching it confirms this user was
        // the one blocked.
        String blocked = chat.getString(R.string.add_black_list_success, other.name);
        waitFor(() -> blocked.equals(ShadowToast.getTextOfLatestToast()));
        // Uses post rather than send: send waits for a new-message broadcast, which a dropped
        // message never produces, so that wait could not end.
        other.post(me, other.message(0, "别拉黑我"));

        // The "me" tab's blacklist shows the user; edit, tick, recover.
        main.findViewById(R.id.item_more).performClick();
        ((PersonalInfoActivity) main.getLocalActivityManager().getActivity(PersonalInfoActivity.class.getSimpleName()))
                .findViewById(R.id.black_list).performClick();
        // next fails unless the screen the tap started is BlackListActivity.
        BlackListActivity blackList = next(BlackListActivity.class);
        ListView users = blackList.getListView();
        waitFor(() -> row(users, other.name) >= 0);
        blackList.findViewById(R.id.edit).performClick();
        tap(users, other.name);
        // The toast awaited next is what shows the ticked user was recovered after leaving edit
        // mode.
        blackList.findViewById(R.id.backBtn).performClick();
        String recovered = blackList.getString(R.string.recover_blacklist_success);
        waitFor(() -> recovered.equals(ShadowToast.getTextOfLatestToast()));
        // Zero rows left means the only blocked user is off the list.
        assertEquals(0, rows(users).length);

        // Sent after "别拉黑我" on the same stream: once it shows, the blocked one would have shown before it.
        other.say(me, "现在好了");
        waitFor(() -> row(messages, "现在好了") >= 0);
        assertTrue(row(messages, "别拉黑我") < 0);
    }
}
