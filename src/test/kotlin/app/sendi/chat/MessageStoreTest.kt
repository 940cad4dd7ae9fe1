package app.sendi.chat

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MessageStoreTest {
    @Test fun storesAndReadsBackAChatOldestFirst() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        MessageStore.upsertAll(ctx, "c1", listOf(
            MessageItem("m2", senderId = "u2", text = "dua", createdAt = Date(2_000)),
            MessageItem("m1", senderId = "u1", text = "satu", createdAt = Date(1_000)),
        ), emptySet())
        MessageStore.upsertAll(ctx, "c2", listOf(MessageItem("x", text = "lain", createdAt = Date(500))), emptySet())
        val rows = MessageStore.loadWindow(ctx, "c1", 50)
        assertEquals(listOf("satu", "dua"), rows.map { it.item.text })
        assertEquals(listOf("m2"), MessageStore.loadWindow(ctx, "c1", 1).map { it.item.id })
        assertEquals(3, MessageStore.countMessages(ctx))
    }
}
