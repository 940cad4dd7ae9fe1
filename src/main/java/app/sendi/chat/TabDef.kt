package app.sendi.chat

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A Home tab: each entry pairs a label with an icon.
 */
internal data class TabDef(val label: String, val icon: ImageVector)
