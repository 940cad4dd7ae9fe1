package app.sendi.chat

import android.content.Context

/** Persist this profile snapshot. */
internal suspend fun AppViewModel.persistProfile(ctx: Context, p: UserProfile, json: String) {
    // Stored under p.uid, but only the json string is written.
    ProfileStore.save(ctx, p.uid, json)
}
