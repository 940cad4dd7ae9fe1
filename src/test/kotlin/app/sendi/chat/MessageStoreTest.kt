/*
 * Tests MessageStore's local message storage and the JSON-to-message conversion. The first test
 * fills two chats, with server messages through upsertAll and a local outgoing message through
 * insertOutgoing. It then reads one chat's window and expects oldest-first order, only that chat's
 * rows, the outgoing row marked as sending, and the newest row kept when the limit is one. The
 * second test checks that a createdAt object holding _seconds is read as seconds.
 */
package app.sendi.chat

import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageStoreTest {
    @Test fun storesAndReadsBackOneChatsMessages() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        // Handed in newest first, so the oldest-first order expected below must come from
        // createdAt and not from insertion order.
        MessageStore.upsertAll(ctx, "c1", listOf(
            MessageItem("m2", senderId = "bob", text = "dua", createdAt = Date(2_000)),
            MessageItem("m1", senderId = "ani", text = "satu", createdAt = Date(1_000)),
        ), pendingIds = emptySet())
        // Chat c2's message is timed between c1's messages, so it would land inside c1's window if
        // reads were not limited to one chat.
        MessageStore.upsertAll(ctx, "c2", listOf(MessageItem("x", text = "lain", createdAt = Date(1_500))), emptySet())
        MessageStore.insertOutgoing(ctx, "c1", MessageItem("m3", senderId = "ani", text = "tiga", createdAt = Date(3_000)))

        val rows = MessageStore.loadWindow(ctx, "c1", 50)
        assertEquals(listOf("satu", "dua", "tiga"), rows.map { it.item.text })
        assertEquals(listOf(MessageStore.SEND_NORMAL, MessageStore.SEND_NORMAL, MessageStore.SEND_SENDING), rows.map { it.sendState })
        // With a limit of 1 only "tiga" (created at 3000) comes back, so the window keeps the
        // latest messages and drops older ones.
        assertEquals(listOf("tiga"), MessageStore.loadWindow(ctx, "c1", 1).map { it.item.text })
    }

    @Test fun secondsTimestampsAreReadAsSeconds() {
        val m = JSONObject().put("id", "m").put("createdAt", JSONObject().put("_seconds", 1_700_000_000L)).toMessageItem()
        // 1,700,000,000 seconds times 1000 gives the expected 1,700,000,000,000 milliseconds.
        assertEquals(1_700_000_000_000L, m.createdAt?.time)
    }
}
