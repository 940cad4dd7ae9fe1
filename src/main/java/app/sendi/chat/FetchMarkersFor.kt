package app.sendi.chat

// ---- Markers (verified / official) fetch (per uid) ----------------------
//  Sequential markers calls with try/catch per id. Updates the
//  shared `verifiedUids` / `officialUids` sets (immutable swaps). Also
//  captures my own premium tier from the response
//  (`premium tier=premium|premium_plus` → myPremiumTier).
//
//  FRESHNESS CACHE: stamp per-uid wall-clock ms into verifiedFetchAt /
//  officialFetchAt on SUCCESS.
// --------------------------------------------------------------------------
suspend fun AppViewModel.fetchMarkersFor(wanted: List<String>) {
    for (id in wanted) {
        try {
            val o = SendiApi.markers(id)
            // A null response leaves both stamps unset and both flag sets unchanged.
            if (o == null) continue
            val nowMs = System.currentTimeMillis()
            verifiedFetchAt[id] = nowMs
            officialFetchAt[id] = nowMs
            val v = o.optBoolean("verified", false)
            // Replaced with a new set each time; a missing or false flag removes the uid.
            verifiedUids = if (!v) verifiedUids - id else verifiedUids + id
            val off = o.optBoolean("official", false)
            officialUids = if (!off) officialUids - id else officialUids + id
            if (id == myUid) {
                // Paid tier: markers also returns my own premium state;
                // keep iAmPremium / myPremiumTier in step with it.
                val premium = o.optJSONObject("premium")
                val active = premium?.optBoolean("active", false) == true
                iAmPremium = active
                // While active, any tier but premium_plus, including a missing one, becomes
                // premium; inactive clears it.
                myPremiumTier = if (active) {
                    (premium?.optString("tier")?.takeIf { it == "premium_plus" }
                        ?: "premium")
                } else null
            }
        } catch (_: Throwable) {
            // Failures are skipped; nothing is stamped for this uid.
        }
    }
    // Runs once after the loop, even when every call failed.
    persistSessionScalars()
}
