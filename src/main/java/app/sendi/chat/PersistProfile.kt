package app.sendi.chat

import android.content.Context

/** Persist this profile snapshot. */
internal suspend fun AppViewModel.persistProfile(ctx: Context, profile: UserProfile, json: String) {
    // Stored under profile.uid, but only the json string is written.
    ProfileStore.save(ctx, profile.uid, json)
}
