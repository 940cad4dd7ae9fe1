/*
 * Zero-argument callback that passes the captured region r to onSelect.
 */
package app.sendi.chat

private class SelectRegionAction(private val onSelect: (Region) -> Unit, private val r: Region) : () -> Unit {
    override fun invoke() = onSelect(r)
}
