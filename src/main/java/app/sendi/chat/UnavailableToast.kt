package app.sendi.chat

import android.content.Context
import android.widget.Toast

/** Foto belum ada di HP (belum terunduh atau gagal diekspor). */
internal fun unavailableToast(context: Context) {
    Toast.makeText(context, "Foto belum tersedia di HP ini.", Toast.LENGTH_SHORT).show()
}
