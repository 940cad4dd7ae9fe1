package app.sendi.chat

import android.content.Context
import androidx.lifecycle.ViewModel

class AppViewModel : ViewModel() {

    /**
     * Stays null until assigned; error recording is skipped until then.
     */
    var appContext: Context? = null

    // Processes each envelope in turn; a failure is recorded and the loop moves on to the next one.
    private suspend fun processEnvelopeDocs(chatId: String, docs: List<RestEnvelope>) {
        for (env in docs) {
            try {
                processEnvelope(env)
            } catch (e: Throwable) {
                // While appContext is null the failure is swallowed without any record.
                appContext?.let { MessageStore.recordError(it, "courier $chatId", e) }
            }
        }
    }
}
