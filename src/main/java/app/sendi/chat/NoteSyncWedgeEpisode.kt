package app.sendi.chat

import android.content.Context

/** Records one sync deadline-miss episode and forces a sync repair
 * when the health tracker reports that it should fire. */
internal suspend fun AppViewModel.noteSyncWedgeEpisode(ctx: Context) {
    val shouldRepair = SyncHealth.noteEpisode(ctx, processToken, 33, SyncHealth.hasConnectivity(ctx))
    // Repair is forced only when noteEpisode returns true.
    if (!shouldRepair) return
    repairSync(true)
}
