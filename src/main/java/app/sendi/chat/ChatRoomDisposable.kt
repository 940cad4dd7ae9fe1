/*
 * Effect result whose dispose calls vm.closeRoom when the Compose effect leaves composition.
 */
package app.sendi.chat

internal class ChatRoomDisposable(
    private val vm: AppViewModel,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        vm.closeRoom()
    }
}
