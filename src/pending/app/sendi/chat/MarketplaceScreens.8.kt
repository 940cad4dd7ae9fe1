package app.sendi.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Submit handler of the listing form: updates an existing listing or creates a new one.
private fun submitListingForm(editing: Boolean, existing: ListingItem?, priceValue: Long, vm: AppViewModel, currentPhoto: String?, busyDelegate: MutableState<Boolean>,
                              errorDelegate: MutableState<String?>, selectedRegionDelegate: MutableState<Region?>, locationDelegate: MutableState<String>, titleDelegate: MutableState<String>, categoryDelegate: MutableState<String>, conditionDelegate: MutableState<String>,
                              descriptionDelegate: MutableState<String>, photoB64Delegate: MutableState<String?>, photoThumbDelegate: MutableState<String?>, context: Context) {
                    // These are property delegates, so assigning busy or error writes straight
                    // back into the caller's state.
                    var busy by busyDelegate
                    var error by errorDelegate
                    val selectedRegion by selectedRegionDelegate
                    val location by locationDelegate
                    val title by titleDelegate
                    val category by categoryDelegate
                    val condition by conditionDelegate
                    val description by descriptionDelegate
                    val photoB64 by photoB64Delegate
                    val photoThumb by photoThumbDelegate
                    // Setting busy before the async call and resetting it in both callbacks keeps
                    // the form blocked for exactly one request; clearing error hides the previous
                    // failure.
                    busy = true; error = null
                    // The picked region only counts while it still matches the typed location.
                    val sel = selectedRegion?.takeIf { it.name.equals(location.trim(), ignoreCase = true) }
                    // Editing with no existing listing falls through to creating a new one.
                    if (editing && existing != null) {
                        // When the typed location matches no picked region, the region fields are
                        // sent as empty strings, so any region stored earlier is cleared.
                        val fields = hashMapOf<String, Any?>(
                            "title" to title.trim(), "price" to priceValue, "category" to category, "condition" to condition,
                            "description" to description.trim(), "location" to location.trim(),
                            "locationName" to (sel?.name ?: ""), "locationType" to (sel?.type ?: ""), "locationProvince" to (sel?.province ?: ""))
                        // Image fields are sent only when a new photo was picked, so an edit
                        // without one leaves the stored image alone; the thumbnail is added only
                        // together with a full image.
                        if (photoB64 != null) { fields["imgB64"] = photoB64!!; if (photoThumb != null) fields["thumbB64"] = photoThumb!! }
                        vm.updateListing(existing.id, fields, {
                            busy = false
                            // Remember the last used location on the profile.
                            vm.updateMyProfile(mapOf("lastListingLocation" to (sel?.name ?: location.trim())))
                            Toast.makeText(context, "Iklan diperbarui.", Toast.LENGTH_SHORT).show()
                            // The screen closes only on success; on failure the form stays open
                            // with the error shown.
                            vm.pop()
                        }, { busy = false; error = it })
                    } else {
                        // With no photo, an empty string is passed instead of null.
                        vm.createListing(title, priceValue, category, condition, description, location,
                            sel?.name ?: "", sel?.type ?: "", sel?.province ?: "",
                            currentPhoto ?: "", photoThumb,
                            {
                                busy = false
                                Toast.makeText(context, "Iklan terpasang.", Toast.LENGTH_SHORT).show()
                                vm.pop()
                            }, { busy = false; error = it })
                    }
                }

@Composable private fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(24.dp)).padding(16.dp),
        content = content
    )
}

@Composable private fun FormLabel(text: String) {
    Text(text.uppercase(), color = InkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
}

@Composable
private fun formFieldColors() = TextFieldDefaults.colors(
    focusedTextColor = InkText, unfocusedTextColor = InkText,
    focusedContainerColor = FieldContainerFocused, unfocusedContainerColor = FieldContainer,
    focusedIndicatorColor = SkyPrimary, unfocusedIndicatorColor = Color.Transparent
)

@Composable
private fun FormField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // singleLine keeps Enter from adding line breaks to these values.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = InkMuted, fontSize = 14.sp) },
        colors = formFieldColors(),
        shape = RoundedCornerShape(14.dp),
        singleLine = true
    )
}
