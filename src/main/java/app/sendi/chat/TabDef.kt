package app.sendi.chat

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visible only in this file; each entry pairs a label with an icon.
 */
private data class TabDef(val label: String, val icon: ImageVector)
