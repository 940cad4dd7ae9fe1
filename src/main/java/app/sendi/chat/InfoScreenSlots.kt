/*
 * Holds the replaceable Compose content for an info screen: button labels, dialog titles and
 * descriptions, and two list items. Each slot is a mutable property that holds a composable
 * lambda. Code that draws the screen invokes whatever lambda is current, and any code in the
 * module can assign a different one first. Label slots take a RowScope receiver, so they can only
 * be invoked inside a row-shaped content block; title and description slots take no receiver. Only
 * the app lock item keeps state of its own, while the others emit fixed Text in the shared palette
 * colors.
 */
package app.sendi.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because this is a singleton, a reassigned slot is seen by every later caller until it is
 * assigned again.
 */
internal object InfoScreenSlots {
  internal var renameGroupButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Ubah Nama Grup",
        color = skyHeaderDark,
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Destructive actions (block, clear, leave, remove, delete, remove photo) are drawn in
   * badgeRose. Save and rename labels use skyHeaderDark, and cancel and close labels keep the
   * default text color.
   */
  internal var blockButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Blokir",
        color = badgeRose,
    )
  }

  internal var blockCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Batal")
  }

  internal var blockNotice: @Composable () -> Unit = {
    Text(text = "Pesan dan status dari akun ini tidak akan ditampilkan lagi ke kamu, obrolannya disembunyikan, dan dia tidak bisa lagi melihat statusmu.")
  }

  internal var clearButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Bersihkan",
        color = badgeRose,
    )
  }

  internal var clearChatCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Batal")
  }

  internal var clearChatTitle: @Composable () -> Unit = {
    Text(text = "Bersihkan isi chat?")
  }

  internal var clearChatDescription: @Composable () -> Unit = {
    Text(text = "Semua riwayat obrolan ini akan dikosongkan di HP kamu. Di HP lawan bicara, obrolannya tetap ada seperti biasa.")
  }

  internal var leaveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Keluar",
        color = badgeRose,
    )
  }

  internal var leaveGroupCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Batal")
  }

  internal var leaveGroupTitle: @Composable () -> Unit = {
    Text(text = "Keluar dari grup?")
  }

  internal var leaveGroupDescription: @Composable () -> Unit = {
    Text(text = "Kamu tidak akan lagi menerima pesan dari grup ini.")
  }

  internal var removeButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Keluarkan",
        color = badgeRose,
    )
  }

  internal var removeMemberCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Batal")
  }

  internal var removeMemberTitle: @Composable () -> Unit = {
    Text(text = "Keluarkan anggota?")
  }

  internal var groupNameSaveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Simpan",
        color = skyHeaderDark,
    )
  }

  internal var groupNameCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Batal")
  }

  internal var groupNameLabel: @Composable () -> Unit = {
    Text(text = "Nama Grup")
  }

  /**
   * This is an empty lambda, so invoking it draws nothing. It fills a confirm slot for which only
   * a close label is defined.
   */
  internal var addMemberConfirmButton: @Composable () -> Unit = {}

  internal var addMemberCloseButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Tutup")
  }

  internal var addMemberTitle: @Composable () -> Unit = {
    Text(text = "Tambah Anggota")
  }

  /**
   * Both values are read from AppLockPrefs once, when the item first enters composition. Because
   * remember has no keys here, changes made through AppLockPrefs elsewhere show up only after the
   * item leaves and re-enters composition. Each handler sets the local state before calling
   * AppLockPrefs, so the UI recomposes from the local value rather than from a re-read.
   */
  internal var appLockItem: @Composable LazyItemScope.() -> Unit = {
      val lockContext = LocalContext.current
      var lockEnabled by remember { mutableStateOf(AppLockPrefs.isEnabled(lockContext)) }
      var lockTimeout by remember { mutableStateOf(AppLockPrefs.timeoutKey(lockContext)) }
      Column(
        modifier = Modifier.fillMaxWidth().glass(shape = RoundedCornerShape(24.dp)).padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // Puts the title and explanation on the left and the toggle on the right.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          // Weight 1f gives this column all the width the Switch leaves over, which pushes the
          // Switch to the end of the row.
          Column(modifier = Modifier.weight(weight = 1f)) {
            Text(
              text = "Kunci Aplikasi",
              color = inkText,
              fontSize = 14.sp,
              fontWeight = FontWeight.SemiBold,
            )
            Text(
              text = "Kunci layar SendiApp dengan sidik jari atau PIN/pola layar HP. Kamu tetap masuk — ini bukan login dan tidak pernah meminta masuk ulang.",
              color = inkSecondary,
              fontSize = 11.sp,
            )
          }
          // Flipping the switch sets lockEnabled, which shows or hides the timeout section below
          // on the next recomposition. It then passes the new value to AppLockPrefs.setEnabled.
          Switch(
            checked = lockEnabled,
            onCheckedChange = { enabled ->
              lockEnabled = enabled
              AppLockPrefs.setEnabled(lockContext, enabled)
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = skyPrimary,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = inkMuted.copy(alpha = 0.4f),
              ),
          )
        }
        // Timeout choices appear only while the lock is on. Turning the lock off hides them but
        // leaves lockTimeout unchanged, so the old choice shows again when the lock is turned back
        // on.
        if (lockEnabled) {
          // This box acts as a divider: a 1dp line of ink at 7% alpha, inset 16dp on each side.
          Box(
            modifier = Modifier
              .padding(start = 16.dp, end = 16.dp)
              .fillMaxWidth()
              .height(1.dp)
              .background(color = inkText.copy(alpha = 0.07f)),
          )
          Text(
            text = "KUNCI LAGI SETELAH",
            modifier = Modifier
              .padding(
                start = 16.dp,
                top = 12.dp,
                bottom = 2.dp,
              ),
            color = inkMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // Each key is the value passed to setTimeoutKey and also the input to timeoutLabel for
          // display. A row shows as selected when lockTimeout equals its key, so a stored key
          // outside these three leaves every radio unselected. For example, a stored "1min"
          // selects the second row; tapping the "30min" row sets lockTimeout to "30min", and the
          // third radio becomes selected.
          listOf("immediate", "1min", "30min").forEach { s ->
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                  onClick = {
                    lockTimeout = s
                    AppLockPrefs.setTimeoutKey(lockContext, s)
                  },
                )
                .padding(horizontal = 16.dp, vertical = 6.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.Start,
            ) {
              // This repeats the row's click handler, so tapping the radio itself does the same as
              // tapping anywhere else in the row.
              RadioButton(
                selected = lockTimeout == s,
                onClick = {
                  lockTimeout = s
                  AppLockPrefs.setTimeoutKey(lockContext, s)
                },
                colors = RadioButtonDefaults.colors(selectedColor = skyHeaderDark),
              )
              Text(
                text = AppLockPrefs.timeoutLabel(s),
                color = inkText,
                fontSize = 14.sp,
              )
            }
          }
          // Leaves a gap below the last option before the card's bottom padding.
          Spacer(modifier = Modifier.height(6.dp))
        }
      }
    }

  /**
   * A static note with no state and no click handling.
   */
  internal var phoneEmailPrivacyItem: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "Nomor HP dan email Google-mu tidak pernah ditampilkan ke pengguna lain. Orang menemukanmu lewat PIN Sendi.",
        modifier = Modifier.padding(horizontal = 4.dp),
        color = inkSecondary,
        fontSize = 12.sp,
      )
    }

  /**
   * This is empty like addMemberConfirmButton, so it draws nothing next to the close label.
   */
  internal var statusPrivacyConfirmButton: @Composable () -> Unit = {}

  internal var statusPrivacyCloseButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Tutup")
  }

  internal var statusPrivacyTitle: @Composable () -> Unit = {
    Text(text = "Privasi Status")
  }

  internal var saveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Simpan",
        color = skyHeaderDark,
    )
  }

  internal var saveCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Batal")
  }

  /**
   * This is also empty: it gives a confirm slot with no visible content, paired with
   * closeButtonText.
   */
  internal var closeOnlyConfirmButton: @Composable () -> Unit = {}

  internal var closeButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Tutup")
  }

  internal var removePhotoText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Hapus foto profil",
        color = badgeRose,
        fontSize = 12.sp,
    )
  }

  /**
   * At 13sp semibold, this label is smaller than the dialog button labels, which keep the default
   * size.
   */
  internal var copyPinText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Salin PIN",
        color = skyHeaderDark,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal var shareText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Bagikan",
        color = skyHeaderDark,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal var deleteButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Hapus",
        color = badgeRose,
    )
  }

  internal var removePhotoCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Batal")
  }

  internal var removePhotoTitle: @Composable () -> Unit = {
    Text(text = "Hapus foto profil?")
  }

  internal var removePhotoDescription: @Composable () -> Unit = {
    Text(text = "Foto profilmu akan dihapus dari kartu akun dan dari HP ini. Profilmu kembali tampil dengan huruf awal nama.")
  }

  internal var customPinCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Batal")
  }

  internal var customPinTitle: @Composable () -> Unit = {
    Text(text = "PIN Custom")
  }

  /**
   * A sample value shown in muted color as a hint. It is plain text and is not checked against any
   * input here.
   */
  internal var customPinExample: @Composable () -> Unit = {
    Text(
        text = "Contoh: RAJA2026",
        color = inkMuted,
    )
  }
}
