/*
 * Fills a contact's dropdown menu: first one item chosen by the entry's BookEntryState (none for
 * PENDING), then a save item only when a profile exists, a copy-PIN item only when the PIN is not
 * blank, and a remove item in every case. Each onClick is an action object wrapped in remember, so
 * it is rebuilt only when its listed keys change. All actions receive menuFor.
 */
package app.sendi.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager

/**
 * Inhalt des Kontakt-Dropdown-Menüs: status-abhängiger Eintrag, danach
 * Profil speichern, PIN kopieren und Kontakt entfernen.
 */
@Composable
private fun ColumnScope.ContactMenuContent(
  state: BookEntryState,
  vm: AppViewModel,
  entry: ContactEntry,
  profile: UserProfile?,
  pin: String,
  clipboard: ClipboardManager,
  context: Context,
  displayName: String,
  menuFor: MutableState<String?>,
  saveTarget: MutableState<UserProfile?>,
  removeTarget: MutableState<Pair<ContactEntry, String>?>,
) {
  // Status-abhängige Einträge (State-Machine):
  when (state) {
    // ACCEPTED opens the chat, and like the other state items its action is remembered per vm and
    // entry.
    BookEntryState.ACCEPTED -> DropdownMenuItem(
      text = { Text("Chat öffnen") }, onClick = remember(vm, entry) { OpenChatMenuAction(entry, menuFor, vm) })
    BookEntryState.PENDING -> Unit // nichts anstoßbar
    // NOT_INVITED and REJECTED both lead to an invite, but through separate action classes.
    BookEntryState.NOT_INVITED -> DropdownMenuItem(
      text = { Text("Zurück einladen") }, onClick = remember(vm, entry) { SendInviteAction(vm, entry, menuFor) })
    BookEntryState.REJECTED -> DropdownMenuItem(
      text = { Text("Erneut einladen") }, onClick = remember(vm, entry) { SendInviteRetryAction(vm, entry, menuFor) })
    // UNRESOLVED offers a new lookup of the entry's handle.
    BookEntryState.UNRESOLVED -> DropdownMenuItem(
      text = { Text("Handle neu auflösen") }, onClick = remember(vm, entry) { RecheckBookEntryAction(vm, entry, menuFor) })
  }
  // Profil speichern – nur wenn ein Profil vorliegt
  profile?.let {
    // Keyed on the profile alone; the profile and the saveTarget holder go to the action.
    DropdownMenuItem(
      text = { Text("In Android-Kontakte speichern") },
      onClick = remember(it) { SetSaveTargetAction(it, menuFor, saveTarget) },
    )
  }
  // PIN kopieren
  if (pin.isNotBlank()) DropdownMenuItem(
    text = { Text("PIN kopieren") },
    onClick = remember(clipboard, pin, context) { CopyPinAction(clipboard, pin, context, menuFor) },
  )
  // Shown for every state; the action gets the entry, displayName and the removeTarget holder.
  DropdownMenuItem(
    text = { Text("Kontakt entfernen") },
    onClick = remember(entry, displayName) { SetRemoveTargetAction(entry, displayName, menuFor, removeTarget) },
  )
}
