/*
 * Draws one shopping item as a row: a checkbox, the name filling the remaining width and a remove
 * button, then a divider below. Both callbacks receive the item's id, not its list index, so the
 * caller decides which stored item to change.
 */
package it.oblania.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ShoppingItemRowContent(
    private val items: List<ShoppingItem>,
    private val onToggle: (Long) -> Unit,
    private val onDelete: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The new checked value passed by the checkbox is ignored; onToggle gets only the id
            // and decides the next state itself.
            Checkbox(
                item.checked,
                onCheckedChange = { onToggle(item.id) },
            )
            // Checked items show their name in muted, unchecked ones in ink.
            Text(
                item.name,
                Modifier.weight(1f),
                color = if (item.checked) muted else ink,
                fontSize = 14.sp,
            )
            OutlinedButton(
                onClick = { onDelete(item.id) },
                content = `ComposableSingletons$MainActivityKt`.removeProductLabel,
            )
        }
        // Drawn after the Row, so every item is followed by its own divider.
        HorizontalDivider(color = Color(0xFFE6EAE6))
    }
}
