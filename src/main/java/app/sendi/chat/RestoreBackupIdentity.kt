package app.sendi.chat

import android.content.Context

fun AppViewModel.restoreBackupIdentity(ctx: Context, uid: String, identityJson: String) {
        // myE2ePub changes only when the import succeeds.
        if (E2e.importIdentity(ctx, uid, identityJson)) myE2ePub = E2e.publicKeyB64(ctx, uid)
    }
