/*
 * The shopping list of the selected trip (TRAVEL, "Spesa"): the products to buy, added one by one
 * or from the quick suggestions, checked when bought and removed; saved through the trip's update.
 */
package it.oblania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.oblania.app.`ComposableSingletons$MainActivityKt` as Labels

fun LazyListScope.shopping(trip: Trip, update: (Trip) -> Boolean) {
    val products = trip.shoppingItems
    fun add(name: String) = name.isNotBlank() &&
        update(trip.copy(shoppingItems = products + ShoppingItem(nextUniqueId(products.map { it.id }.toSet()), name.trim())))
    item {
        var adding by remember { mutableStateOf(false) }
        var name by remember { mutableStateOf("") }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(tr("Dispensa per: %1\$s", displayTripName(trip.name)), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(tr("Aggiungi gli alimenti e le cose da portare per %1\$s.", displayTripName(trip.name)), color = muted)
            Text(stringResource(R.string.shopping_remaining, products.count { !it.checked }))
            Button({ name = ""; adding = true }) { Text(stringResource(R.string.shopping_add_product)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Labels.quickSuggestionsIcon()
                listOf("Acqua", "Pane", "Caffè").forEach { product -> AssistChip({ add(tr(product)) }, { Text(tr(product)) }) }
            }
            if (products.isEmpty()) Text(tr("La lista spesa è vuota per questa vacanza"), color = muted)
        }
        CloudDraftGuard(adding)
        if (adding) AlertDialog(
            onDismissRequest = { adding = false },
            title = Labels.addProductTitle,
            text = { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(tr("Aggiungi prodotto a questa vacanza")) }, singleLine = true) },
            confirmButton = { Button({ if (add(name)) adding = false }, enabled = name.isNotBlank(), content = Labels.addProductLabel) },
        )
    }
    val row = ShoppingItemRowContent(products, { id ->
        update(trip.copy(shoppingItems = products.map { if (it.id == id) it.copy(checked = !it.checked) else it }))
    }) { id -> update(trip.copy(shoppingItems = products.filter { it.id != id })) }
    // Keys apart from the trips' and stops' ids of the same list.
    items(products.size, ShoppingContentItemKeyLambda({ _, product -> "shopping ${product.id}" }, products), ShoppingContentItemTypeLambda(products)) { index ->
        Column(Modifier.padding(horizontal = 16.dp)) { row(this@items, index) }
    }
}
