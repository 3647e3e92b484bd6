/*
 * Checks the chat store's bookkeeping through the DAO calls alone. Two received messages must
 * leave their thread summarised by the later one and count two unread, both for the thread and in
 * the app-wide total. Marking one read lowers the thread's count, and deleting the thread also
 * removes its messages.
 */
package com.obdato.mblog.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.circle.chat.entity.Threads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content provider's triggers keep each thread's summary and unread count in step with its messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    /**
     * The Robolectric application context, which every DAO call here goes through.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an incoming message from user 10002, the thread's partner, timestamped now.
     * addMessage returns the stored message, whose id the read-status update later needs.
     */
    private Message received(Threads thread, String content) {
        Message message = new Message();
        message.setThreadId(thread.getId());
        message.setPartner(thread.getPartner());
        message.setContent(content);
        message.setSenderMimier(10002);
        message.setTimestamp(System.currentTimeMillis());
        return MessageDao.addMessage(context, message);
    }

    @Test
    public void messagesUpdateTheirThreadAndDeletingTheThreadDeletesThem() {
        // The partner is given as the string "10002", matching the sender id set in received.
        Threads thread = ThreadsDao.getOrCreateThreads(context, "10002", "小明", "");
        Message first = received(thread, "你好");
        received(thread, "在吗");

        Threads stored = ThreadsDao.queryThreadsById(context, thread.getId());
        // The thread's content is its latest message, 在吗, not the first one.
        assertEquals("在吗", stored.getContent());
        assertEquals(2, stored.getUnreadCount());
        // The total matches the thread's count because this is the only thread the test creates.
        assertEquals(2, ThreadsDao.getUnreadMessageCount(context));

        MessageDao.updateMessageReadStatus(context, first.getId(), Message.READ_STATUS_READ);
        // Marking one of the two messages read leaves 2 − 1 = 1 unread on the thread.
        assertEquals(1, ThreadsDao.queryThreadsById(context, thread.getId()).getUnreadCount());

        // deleteThreads reports one row removed.
        assertEquals(1, ThreadsDao.deleteThreads(context, thread.getId()));
        // The thread's messages are gone with it; the lookup yields null, not an empty list, when
        // nothing is left.
        assertNull(MessageDao.getMessagesBeforId(context, 0, thread.getId(), 10));
    }
}
