/*
 * Checks sealing of a message body between identities made in the Robolectric application context.
 * A seals a JSON body for B's public key; the wire form must be marked sealed, hide the plain text
 * and carry A's id. B must then open it back to the exact original. A third identity C must fail
 * to open it with its own key, even when presenting B's public key.
 */
package app.sendi.chat

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2eSealTest {
    @Test
    fun onlyTheRecipientOpensASealedBody() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val pubA = E2e.ensureIdentity(ctx, "a")
        val pubB = E2e.ensureIdentity(ctx, "b")
        val pubC = E2e.ensureIdentity(ctx, "c")
        val body = JSONObject().put("id", "m1").put("type", "text").put("text", "halo")

        // Sealing takes the sender's private key, loaded for id a, and the recipient's public key.
        // The !! fails the test if sealing returns null.
        val wire = E2e.sealWireBody(body, PrivateKeyLoader(ctx, "a")(), pubB, "a")!!
        assertTrue(E2e.isSealed(wire))
        assertFalse(wire.toString().contains("halo"))
        assertEquals("a", wire.getString("senderId"))

        val opened = E2e.openWireBody(wire, E2e.myPrivateKey(ctx, "b")!!, pubA, pubB)
        assertEquals(body.toString(), opened.toString())
        // Not sealed for C, and C's key can't open it even when claiming B's fingerprint.
        val privC = PrivateKeyLoader(ctx, "c")()
        // sealedFor reports the fingerprint the body was sealed to, which must not be C's.
        assertFalse(E2e.sealedFor(wire) == E2eCrypto.fingerprintOf(pubC))
        assertNull(E2e.openWireBody(wire, privC, pubA, pubC))
        assertNull(E2e.openWireBody(wire, privC, pubA, pubB))
    }
}
