/*
 * Discards a pending outgoing message by deleting its stored row by id.
 */
package app.sendi.chat

import android.content.Context

internal suspend fun discardPendingSend(context: Context, id: String) {
    MessageStore.deleteRowById(context, id)
}
