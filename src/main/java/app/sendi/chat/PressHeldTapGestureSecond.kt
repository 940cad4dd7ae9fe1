package app.sendi.chat

import androidx.compose.foundation.gestures.PressGestureScope

private suspend fun PressGestureScope.pressHeldTapGestureSecond(
    offset: androidx.compose.ui.geometry.Offset,
    pressHeld: androidx.compose.runtime.MutableState<Boolean>,
) {
    pressHeld.value = true
    // Suspends until release or cancel; either way the flag resets below.
    tryAwaitRelease()
    pressHeld.value = false
}
