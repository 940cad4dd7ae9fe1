/*
 * Shows the contacts screen: a private phone book of saved names and Sendi PINs, a form for adding
 * a contact by PIN, incoming invites and a dialog to save or rename a contact. KontakScreen reads
 * the signed-in profile from AppViewModel. It drops the user's own uid and blocked uids, keeps one
 * row per key from kontakRowKey, fetches profiles for entries that have a uid and sorts rows by
 * saved name or account name. What a tap does depends on bookEntryState. A long press stores the
 * row key in menuFor, which opens that row's pill menu; menu actions set saveTarget or
 * removeTarget, and the dialogs drawn after the list react to those. All screen state is local
 * Compose state, while the view model does the saving, fetching and navigation.
 */
package app.sendi.chat

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Layar Pilih Kontak: buku telepon privat berisi nama + PIN Sendi yang disimpan sendiri,
 * formulir tambah kontak, dan undangan masuk.
 */

// ===== Simpan kontak: nama sendiri untuk akun ini (hanya tampil di HP kamu) =====
@Composable
fun SaveContactDialog(vm: AppViewModel, profile: UserProfile, onDismiss: () -> Unit) {
    // The context is captured here because the toast is raised later from inside the upsertContact
    // callback, not during composition.
    val ctx = LocalContext.current
    // The name starts as the locally saved name, or the account's displayName when none is saved.
    // Keying remember on profile.uid resets the field when the dialog is reused for another
    // person, while edits survive recomposition for the same person.
    var name by remember(profile.uid) { mutableStateOf(vm.savedNameFor(profile.uid) ?: profile.displayName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    vm.upsertContact(profile.uid, profile.pin, name) {
                        // This toast runs from the completion callback given to upsertContact, but
                        // onDismiss below is called straight after the call is issued, so the
                        // dialog closes without waiting for the save.
                        Toast.makeText(ctx, "Kontak disimpan.", Toast.LENGTH_SHORT).show()
                    }
                    onDismiss()
                },
            ) { Text("Simpan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
        title = { Text("Simpan kontak") },
        text = {
            Column {
                // The PIN line appears only for a non-blank PIN. A profile built by the Edit
                // action for a contact without a loaded profile still carries the entry's PIN, so
                // it shows here too.
                if (profile.pin.isNotBlank()) {
                    Text("PIN Sendi: ${profile.pin}", color = skyHeaderDark,
                        fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))
                }
                // Every change is cut to AppViewModel.MAX_NAME_CHARS, so pasted text that is too
                // long is clipped rather than refused. Simpan stays disabled while the name is
                // blank, and a name of only spaces counts as blank.
                TextField(
                    value = name, onValueChange = { name = it.take(AppViewModel.MAX_NAME_CHARS) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Nama kontak") },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = inkText, unfocusedTextColor = inkText,
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = skyPrimary, unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                // The note under the field states that the saved name is local and leaves the
                // other person's account name as it is.
                Spacer(Modifier.height(6.dp))
                Text("Nama ini hanya tampil di HP kamu — nama akun orangnya tidak berubah.",
                    color = inkSecondary, fontSize = 11.5.sp)
            }
        },
    )
}

// Field formulir bergaya glass, tanpa garis indikator
@Composable
private fun BookField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // The glassSubtle rounded background alone marks the field. The TextField inside has
    // transparent container and indicator colours in both focus states, so no underline ever
    // appears.
    Row(
        modifier = modifier.glassSubtle(RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder, color = inkMuted, fontSize = 12.sp) },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = inkText, unfocusedTextColor = inkText,
                focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            ),
        )
    }
}

/**
 * The opt-in is needed for combinedClickable, which the Simpan button uses.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun KontakScreen(vm: AppViewModel) {
    // The system back gesture pops this screen, exactly like the back arrow passed to SubHeader.
    BackHandler { vm.pop() }
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // An empty string stands in when there is no signed-in uid, so the comparison in the filter
    // below still compiles against a non-null value.
    val myUid = vm.myUid ?: ""
    // myProfile can be null while it is still loading. Every read below falls back to an empty
    // list, and the empty-list message then says the contacts are loading.
    val me = vm.myProfile

    var nameInput by remember { mutableStateOf("") }       // formulir tambah: nama yang kamu mau
    var pinInput by remember { mutableStateOf("") }
    // Setting formBusy to true starts the LaunchedEffect below, which waits 1500 ms and then
    // clears the flag. If the screen leaves composition first, the coroutine is cancelled along
    // with it. Resetting the flag to false restarts the effect, which then does nothing.
    var formBusy by remember { mutableStateOf(false) }     // Simpan nonaktif 1,5 detik setelah terkirim
    LaunchedEffect(formBusy) { if (formBusy) { delay(1500); formBusy = false } }

    // Cek ulang entri yang belum ter-resolve setiap layar ini dibuka.
    LaunchedEffect(Unit) { vm.recheckUnresolvedEntries() }

    // A non-null saveTarget opens SaveContactDialog at the bottom of this function, and a non-null
    // removeTarget opens the delete confirmation. Setting either back to null closes its dialog.
    var saveTarget by remember { mutableStateOf<UserProfile?>(null) }
    var removeTarget by remember { mutableStateOf<Pair<ContactEntry, String>?>(null) }   // (entri, nama tampil)
    // Kunci baris yang menu opsinya sedang terbuka.
    var menuFor by remember { mutableStateOf<String?>(null) }

    // Blocked uids filter both the phone book and the invite inbox, so a blocked person's entries
    // and invites are hidden together.
    val blocked = me?.blocked ?: emptyList()
    // Entries with a blank uid pass the blocked check, since they cannot be matched yet.
    // distinctBy keeps the first entry for each key. For example, two uid-less entries with PINs
    // "abc" and "ABC" both map to "p:ABC", and only the first one stays.
    val book = (me?.contactBook ?: emptyList())
        .filter { it.uid != myUid && (it.uid.isBlank() || it.uid !in blocked) }
        .distinctBy { kontakRowKey(it) }                    // satu baris per uid, atau per PIN bila uid kosong
    // Only non-blank, distinct uids are fetched. The list is also the key of the next
    // LaunchedEffect, so fetchProfiles runs again only when the set of contact uids changes. The
    // rows then sort by the lowercased saved name, falling back to the loaded account label. An
    // entry with neither sorts by an empty string, so it appears first.
    val contactUids = book.map { it.uid }.filter { it.isNotBlank() }.distinct()

    // Muat profil semua kontak yang sudah punya uid.
    LaunchedEffect(contactUids) { vm.fetchProfiles(contactUids.toSet()) }

    // Urut menurut nama simpanan, atau nama akun bila nama simpanan kosong.
    val rows = book.map { it to vm.profiles[it.uid] }
        .sortedBy { (e, p) -> e.savedName.ifBlank { p?.displayLabel ?: "" }.lowercase() }

    // Undangan masuk, kecuali dari akun yang diblokir.
    val inbox = vm.incomingInvites.filter { it.fromUid !in blocked }

    // The header and the scrolling list stack vertically. The two dialogs are drawn outside this
    // Column, so they sit above the whole screen.
    Column(modifier = Modifier.fillMaxSize()) {
        // The subtitle counts rows after blocking and deduplication, not the raw contactBook size.
        SubHeader("Pilih Kontak", if (rows.isEmpty()) "Kontak SendiApp kamu" else "${rows.size} kontak", { vm.pop() })

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Formulir tambah kontak baru
            item {
                // The add-contact form is always the first list item, even when the book is empty
                // or still loading.
                Column(modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(24.dp)).padding(14.dp)) {
                    Text("Tambah Kontak Baru", color = inkText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The help text depends on whether the signed-in account is official. Official
                    // accounts are told a chat opens as soon as the PIN is found; others are told
                    // an invite is sent first.
                    Text(
                        if (vm.iAmOfficial)
                            "Simpan nama + PIN Sendi member, seperti buku telepon. Sebagai akun resmi, chat langsung terbuka begitu PIN-nya ketemu — tanpa undangan."
                        else
                            "Simpan nama + PIN Sendi temanmu, seperti buku telepon. Undangan terkirim begitu PIN-nya ketemu — chat terbuka setelah undangannya diterima.",
                        color = inkSecondary, fontSize = 11.5.sp,
                        modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                    )
                    // The same length cap as the save dialog is applied while typing, not when the
                    // form is submitted.
                    BookField(nameInput, { nameInput = it.take(AppViewModel.MAX_NAME_CHARS) }, "Nama kontak…")
                    Spacer(Modifier.height(8.dp))
                    BookField(
                        pinInput, {
                            // Input is cleaned on every keystroke: it is uppercased, anything that
                            // is not a letter or digit is dropped and it is capped at 8
                            // characters. For example, typing "ab-12 c" leaves "AB12C".
                            pinInput = it.uppercase().filter(Char::isLetterOrDigit).take(8)
                        }, "PIN Sendi (3–8 karakter)…",
                    )
                    Spacer(Modifier.height(10.dp))
                    // Tombol Simpan: pil aksen, redup selama formBusy.
                    val enabled = !formBusy
                    // The button is styled as an accent pill when enabled and as a dim glass pill
                    // while formBusy holds. combinedClickable also refuses taps while it is
                    // disabled.
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .then(if (enabled) Modifier.accentPill(RoundedCornerShape(50))
                                  else Modifier.glassSubtle(RoundedCornerShape(50)))
                            .combinedClickable(enabled = enabled) {
                                // formBusy is checked again inside the handler, so a second tap
                                // delivered before recomposition cannot submit twice.
                                if (!formBusy) {
                                    val nameOk = nameInput.isNotBlank()
                                    // addContactByPin is called whatever nameOk and pinOk are.
                                    // Only when both hold are the fields cleared and the button
                                    // locked for 1.5 s, so invalid input stays in the form to be
                                    // corrected.
                                    val pinOk = pinInput.trim().length in 3..8
                                    vm.addContactByPin(nameInput, pinInput)
                                    if (nameOk && pinOk) { nameInput = ""; pinInput = ""; formBusy = true }
                                }
                            }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Simpan",
                            color = if (!enabled) inkMuted else Color.White,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            // Undangan masuk
            if (inbox.isNotEmpty()) {
                // The section header with the invite count is emitted only when at least one
                // invite survives the blocked filter.
                item { Text("UNDANGAN MASUK (${inbox.size})", color = inkMuted, fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, top = 4.dp)) }
                // Keying by pairId keeps each invite row's identity when the inbox changes.
                items(inbox, key = { it.pairId }) { invite ->
                    val time = relTimeVi(invite.createdAt, vm.nowTick)
                    // relTimeVi can return null. In that case the subtitle omits the "mengundang"
                    // time instead of showing an empty placeholder.
                    val subtitle = if (time == null) "belum bisa chat" else "belum bisa chat · mengundang $time"
                    // An invite row has no unread count, pin or mute. Tapping it only opens the
                    // invites page, and a long press does nothing, so invites are never handled
                    // from here.
                    ChatRow(
                        name = invite.fromName,
                        lastMessage = subtitle,
                        lastTime = "",
                        unread = 0,
                        isOnline = invite.fromUid in Presence.onlineIds,
                        pinned = false,
                        muted = false,
                        online = invite.fromUid in Presence.onlineIds,
                        profile = vm.profiles[invite.fromUid],
                        onClick = { vm.setPage(Page.INVITES) },
                        onLongClick = {},
                        invite = true,
                        isFile = invite.fromFile,
                        isAi = invite.fromAi,
                        isOfficial = invite.fromOfficial,
                        meOfficial = vm.iAmOfficial,
                        mood = vm.profiles[invite.fromUid]?.mood ?: "",
                    )
                }
            }

            // Daftar kontak
            item { SectionHeader("DAFTAR KONTAK") }
            // An empty list here can mean either that the profile has not loaded or that the book
            // really is empty. The message inside tells the two cases apart by whether me is null.
            if (rows.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().glassSubtle(RoundedCornerShape(24.dp)).padding(22.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The text checks me rather than rows, because a loaded profile with no
                        // contacts and a profile still loading both give empty rows.
                        Text(
                            if (me == null) "Memuat kontak…"
                            else "Belum ada kontak. Tambahkan teman dengan formulir di atas — kontak hanya berisi orang yang kamu simpan sendiri.",
                            color = inkSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                }
            } else {
                // LazyColumn needs unique keys. The book was deduplicated with the same
                // kontakRowKey, which guarantees that, and menuFor compares against this same key
                // to find the row whose menu is open.
                items(rows, key = { kontakRowKey(it.first) }) { (entry, p) ->
                    val uid = entry.uid
                    // The state decides the subtitle, the time, the invite badge, the tap action
                    // and whether calls are enabled.
                    val state = vm.bookEntryState(entry)   // verified/pending/unresolved
                    // rowLabel is a lambda, so it is evaluated each time it is used, including by
                    // the Edit and Delete actions. It falls back from saved name to account label
                    // to the raw PIN.
                    val rowLabel = { entry.savedName.ifBlank { p?.displayLabel ?: entry.pin } }
                    // A row with a blank uid can never show as online, because presence is tracked
                    // only by uid.
                    val rowOnline = uid.isNotBlank() && uid in Presence.onlineIds
                    Box {
                        ChatRow(
                            name = rowLabel(),
                            lastMessage = when (state) {
                                // Mood and statusUpdatedAt are shown only for ACCEPTED rows. For
                                // example, a pending row whose profile has a status time still
                                // shows no time, because lastTime is 0 and the takeIf check then
                                // yields "".
                                BookEntryState.ACCEPTED -> p?.mood ?: ""
                                BookEntryState.PENDING -> "undangan terkirim · menunggu balasannya"
                                else -> "belum bisa chat"
                            },
                            lastTime = (if (state == BookEntryState.ACCEPTED) p?.statusUpdatedAt ?: 0L else 0L)
                                .takeIf { it > 0 }?.let { relTimeVi(it, vm.nowTick) } ?: "",
                            unread = 0,
                            isOnline = rowOnline,
                            pinned = false,
                            muted = false,
                            online = rowOnline,
                            profile = p,
                            onClick = {
                                when (state) {
                                    // ACCEPTED opens the DM, PENDING goes to the invites page and
                                    // UNRESOLVED shows a toast. Any other state is passed to
                                    // BookEntryClickAction, which is built with the state, entry,
                                    // context and view model and then invoked.
                                    BookEntryState.ACCEPTED -> kontakOpenChat(vm, uid)
                                    BookEntryState.PENDING -> vm.setPage(Page.INVITES)
                                    BookEntryState.UNRESOLVED ->
                                        Toast.makeText(ctx, "belum bisa chat — orang ini tidak ditemukan", Toast.LENGTH_SHORT).show()
                                    else -> BookEntryClickAction(state, entry, ctx, vm)()
                                }
                            },
                            onLongClick = { menuFor = kontakRowKey(entry) },
                            invite = state == BookEntryState.PENDING,
                            contentAlpha = 1f,
                            isFile = p?.machineRole == "receiver",
                            isAi = p?.isAi == true,
                            isOfficial = p?.official == true,
                            meOfficial = vm.iAmOfficial,
                            aiEffect = state == BookEntryState.ACCEPTED && p?.aiContactEffect == true,
                            mood = if (state == BookEntryState.ACCEPTED) p?.mood ?: "" else "",
                        )
                        // Menu opsi kontak sebagai pil kecil.
                        DropdownMenu(
                            expanded = menuFor == kontakRowKey(entry),
                            onDismissRequest = { menuFor = null },
                            containerColor = Color.Transparent,
                            shadowElevation = 0.dp, tonalElevation = 0.dp,
                            offset = DpOffset(8.dp, (-8).dp),
                        ) {
                            // All menu actions set menuFor back to null after they act, which
                            // closes the dropdown.
                            BarPill(Modifier.padding(bottom = 4.dp)) {
                                // Salin PIN, atau uid bila PIN kosong
                                BarPillAction(Icons.Filled.ContentCopy, "Salin", onClick = {
                                    if (entry.pin.isNotBlank()) clipboard.setText(AnnotatedString(entry.pin))
                                    else if (uid.isNotBlank()) clipboard.setText(AnnotatedString(uid))
                                    menuFor = null
                                })
                                // Panggilan suara/video
                                if (vm.byokActive || vm.isPro) {
                                    // Both call buttons are enabled only for a verified contact
                                    // whose profile is loaded.
                                    BarPillAction(Icons.Filled.Phone, "Panggilan", enabled = state == BookEntryState.ACCEPTED && p != null, onClick = {
                                        vm.placeVoiceCall(uid, p?.displayLabel ?: "Teman"); menuFor = null
                                    })
                                    // The video button follows the same enabling rule as the voice
                                    // button above it. Both fall back to the label "Teman" if the
                                    // profile label is missing.
                                    BarPillAction(Icons.Filled.Videocam, "Video", enabled = state == BookEntryState.ACCEPTED && p != null, onClick = {
                                        vm.placeVideoCall(uid, p?.displayLabel ?: "Teman"); menuFor = null
                                    })
                                }
                                // Info profil dan popup
                                if (uid.isNotBlank()) {
                                    // The profile is fetched fresh rather than taken from
                                    // vm.profiles. On success it becomes saveTarget, which opens
                                    // the save dialog; otherwise a toast is shown. The menu closes
                                    // at once, without waiting for the load.
                                    BarPillAction(Icons.Outlined.Info, "Info", onClick = {
                                        vm.loadProfile(uid) { prof -> if (prof != null) saveTarget = prof
                                            else Toast.makeText(ctx, "profil belum bisa dimuat", Toast.LENGTH_SHORT).show() }
                                        menuFor = null
                                    })
                                    // A non-null popupModeOf means a popup is already open, so the
                                    // same button closes it. The active flag highlights the button
                                    // in that case.
                                    BarPillAction(Icons.Filled.PictureInPictureAlt, "Popup", onClick = {
                                        if (vm.popupModeOf(uid) != null) vm.closePopup(uid) else vm.openPopup(uid)
                                        menuFor = null
                                    }, active = vm.popupModeOf(uid) != null)
                                }
                                // Edit nama kontak
                                BarPillAction(Icons.Outlined.Edit, "Edit", onClick = {
                                    saveTarget = p ?: UserProfile(uid = uid, pin = entry.pin, displayName = rowLabel())
                                    menuFor = null
                                })
                                // Hapus kontak
                                BarPillAction(Icons.Filled.Delete, "Hapus", destructive = true, onClick = {
                                    removeTarget = entry to rowLabel(); menuFor = null
                                })
                            }
                        }
                    }
                }
            }
        } // LazyColumn
    }

    // Dialog simpan/edit nama kontak.
    saveTarget?.let { target -> SaveContactDialog(vm, target) { saveTarget = null } }

    // Konfirmasi hapus kontak; obrolan tidak ikut terhapus.
    removeTarget?.let { (entry, name) ->
        val state = vm.bookEntryState(entry)
        // The entry's state is read again when the dialog is composed. The extra sentence about
        // cancelling a pending invite therefore reflects the current state, not the state at the
        // moment of the long press.
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.removeBookEntry(entry)
                    removeTarget = null
                    Toast.makeText(ctx, "Kontak dihapus.", Toast.LENGTH_SHORT).show()
                }) { Text("Hapus") }
            },
            dismissButton = { TextButton(onClick = { removeTarget = null }) { Text("Batal") } },
            title = { Text("Hapus kontak?") },
            text = {
                Text("$name akan dihapus dari kontakmu dan namanya kembali ke nama akun. Obrolan dan pesan dengannya TIDAK ikut terhapus." +
                    if (state == BookEntryState.PENDING) " Undangan yang masih menunggu ikut dibatalkan." else "")
            },
        )
    }
}

// Kunci baris: per uid, atau per PIN (huruf besar) bila uid belum ada.
internal fun kontakRowKey(e: ContactEntry): String =
    if (e.uid.isNotBlank()) "u:${e.uid}" else "p:${e.pin.uppercase()}"

// Buka DM dengan uid, lalu ganti layar ini dengan ruang chatnya.
internal fun kontakOpenChat(vm: AppViewModel, uid: String) {
    // Inside the callback, the contacts screen is popped before the chat room is pushed. Back from
    // the chat therefore returns to whatever was under the contacts screen.
    vm.openDm(uid) { chatId ->
        vm.pop()
        // The push must come after the pop. In the reverse order, the pop would remove the chat
        // room that was just opened.
        vm.push(Screen.ChatRoom(chatId))
    }
}
