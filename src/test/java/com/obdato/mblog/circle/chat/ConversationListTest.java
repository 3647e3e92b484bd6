/*
 * Checks the circle tab's conversation page against live messages from two other phones. Each
 * thread row shows the sender and newest text as "name: text". Deleting a chat's newest message
 * restores the previous one on the row. Deleting a whole thread in edit mode removes only that
 * thread, and later messages from the other user still update the list.
 */
package com.obdato.mblog.circle.chat;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.circle.chat.ChatSteps.choose;
import static com.obdato.mblog.circle.chat.ChatSteps.next;
import static com.obdato.mblog.circle.chat.ChatSteps.row;
import static com.obdato.mblog.circle.chat.ChatSteps.signIn;
import static com.obdato.mblog.circle.chat.ChatSteps.tap;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.CircleMainActivity;
import com.obdato.mblog.circle.chat.ChatSteps.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversation list: each thread with its newest message, kept up to date, and threads deleted. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /**
     * Two phones give two threads, so one can be deleted while the other is checked to stay.
     */
    private Phone first, second;

    @Before
    public void start() throws Exception {
        AppTestSupport.startBackend();
        first = new Phone();
        second = new Phone();
    }

    @After
    public void hangUp() {
        ChatSteps.hangUp(first, second);
    }

    @Test
    public void threadsFollowTheirNewestMessageAndDeletedOnesGo() throws Exception {
        String name = AppTestSupport.newName();
        long me = AppTestSupport.register(name, ChatSteps.PASSWORD);
        MainActivity main = signIn(me, name);
        main.findViewById(R.id.item_circle).performClick();
        // The tab host's child screens are looked up by id; the circle tab is registered under its
        // class's simple name.
        CircleMainActivity tab = (CircleMainActivity) main.getLocalActivityManager().getActivity(CircleMainActivity.class.getSimpleName());
        ((ViewPager) tab.findViewById(R.id.scroll_content)).setCurrentItem(CircleMainActivity.ITEM_CONVERSATION);
        // "conversation" is the id the circle tab uses for the conversation page inside its own
        // activity manager.
        ListView list = ((ConversationActivity) tab.getLocalActivityManager().getActivity("conversation")).getListView();

        first.say(me, "在吗");
        second.say(me, "明天见");
        second.say(me, "记得带伞");
        // The second thread must show its later message, 记得带伞, not 明天见, so each row follows the
        // newest message.
        waitFor(() -> row(list, first.name + ": 在吗") >= 0 && row(list, second.name + ": 记得带伞") >= 0);
        first.say(me, "回我一下");
        waitFor(() -> row(list, first.name + ": 回我一下") >= 0);

        // Deleting the newest message in a chat brings the one before back to the list.
        tap(list, second.name);
        ChatActivity chat = next(ChatActivity.class);
        tap(chat.getListView(), "记得带伞");
        // The tap on the message row brings up the context menu that choose reads.
        choose(chat.getString(R.string.delete_message));
        waitFor(() -> row(list, second.name + ": 明天见") >= 0);
        chat.finish();

        // Edit, tick a thread, delete: it goes, the other stays.
        tab.findViewById(R.id.edit).performClick();
        tap(list, first.name);
        tab.findViewById(R.id.delete).performClick();
        waitFor(() -> row(list, first.name) < 0);
        // A fresh message after the delete shows that the list still updates. The assertion that
        // follows shows the deleted thread does not come back with it.
        second.say(me, "晚安");
        waitFor(() -> row(list, second.name + ": 晚安") >= 0);
        assertTrue(row(list, first.name) < 0);
    }
}
