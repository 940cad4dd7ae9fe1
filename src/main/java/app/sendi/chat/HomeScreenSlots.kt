/*
 * Holds ready-made composable lambdas that a home screen can drop into Compose slot parameters: a
 * search placeholder, labels and titles for three confirm dialogs, a settings card and a version
 * footer. Each receiver type matches the slot it fills: RowScope for button content, LazyItemScope
 * for lazy-list items, none for titles and placeholders.
 */
package app.sendi.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared as vals on an object, so each lambda is built once and the same instance is handed to
 * every caller.
 */
object HomeScreenSlots {
    val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Cari nama atau obrolan...",
            color = inkMuted,
            fontSize = 12.sp
        )
    }

    val hapusButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Hapus",
            color = badgeRose
        )
    }

    val batalChatButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Batal")
    }

    val hapusChatTitle: @Composable () -> Unit = {
        Text(text = "Hapus obrolan ini?")
    }

    /**
     * The whole message is one literal and is not split, so the dialog's text wrapping decides its
     * layout.
     */
    val hapusChatMessage: @Composable () -> Unit = {
        Text(text = "Obrolan akan hilang dari daftar chat kamu dan riwayatnya dikosongkan di HP kamu. Di HP lawan bicara, obrolannya tetap ada seperti biasa. Kalau dia mengirim pesan baru, obrolan ini akan muncul lagi di daftarmu.")
    }

    /**
     * glass is applied before padding, so the 16dp inset lands inside the rounded 24dp glass shape
     * rather than around it.
     */
    val settingsItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(24.dp))
            .padding(16.dp)) {
            Text(text = "Pengaturan", color = inkText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // The top padding of 2dp sets this subtitle just below the title.
            Text(
                text = "Privasi, keamanan & profil akunmu",
                modifier = Modifier.padding(top = 2.dp),
                color = inkSecondary,
                fontSize = 11.sp
            )
        }
    }

    /**
     * The version is a fixed literal, so it does not change with the build.
     */
    val versionFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "SendiApp v1.0.4",
            modifier = Modifier.fillMaxWidth(),
            color = inkMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }

    val perbaikiButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Perbaiki")
    }

    /**
     * Same content as the other cancel labels, but kept as its own slot for the sync dialog.
     */
    val batalSyncButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Batal")
    }

    val perbaikiSyncTitle: @Composable () -> Unit = {
        Text(text = "Perbaiki Sinkronisasi?")
    }

    val keluarButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Keluar Sekarang",
            color = badgeRose
        )
    }

    val batalLogoutButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Batal")
    }

    val keluarTitle: @Composable () -> Unit = {
        Text(text = "Keluar dari SendiApp?")
    }
}
