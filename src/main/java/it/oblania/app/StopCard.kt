/*
 * Renders one stop of a trip as a card inside a column, showing a numbered badge, the name, an
 * actions menu, the distance from the previous stop, the note, a visited checkbox and a map
 * button. The card changes no data itself. Instead it writes to caller-owned state holders
 * (actions, editing, editor, deleting) that open the menu, the editor or a delete prompt, and it
 * reports moves and visited toggles through callbacks keyed by trip id. The distance comes from
 * the route leg at the stop's index, or from the stop's own stored distance when there is no such
 * leg.
 */
package it.oblania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.StopCard(route: RoadEstimate?, index: Int, stop: CamperStop, actions: MutableState<Boolean>, onMoveStop: (Long, Int, Int) -> Unit, trip: Trip, stops: List<CamperStop>, editing: MutableState<CamperStop?>, editor: MutableState<Boolean>, deleting: MutableState<CamperStop?>, onToggleStopVisited: (Long, Long) -> Unit, context: Context) {
Column(Modifier.padding(start = 12.dp, top = 7.dp, end = 7.dp, bottom = 7.dp)) {
Row(Modifier,horizontalArrangement = Arrangement.spacedBy(9.dp),verticalAlignment = Alignment.CenterVertically){
// Visited stops get the panel colour and the others get seafoam, so progress shows at a glance.
Surface(shape=CircleShape,color=if(stop.visited)panel else seafoam){Box(Modifier.size(34.dp),contentAlignment = Alignment.Center) {
// The badge is 1-based, so the stop at index 0 shows 1.
Text((index+1).toString(),fontWeight = FontWeight.Bold)
}}
Text(stop.name,Modifier.weight(1f),color=deepOcean,fontWeight = FontWeight.Bold,style=MaterialTheme.typography.titleMedium)
Box(contentAlignment = Alignment.TopStart){
IconButton(onClick = { actions.value=true }, content = `ComposableSingletons$MainActivityKt`.stopActionsIcon)
DropdownMenu(expanded = actions.value,onDismissRequest = { actions.value=false }){
// The stop is stored in editing before editor is raised, so the editor already has its target when
// it opens.
DropdownMenuItem(text = `ComposableSingletons$MainActivityKt`.editStopLabel,onClick={ actions.value=false;editing.value=stop;editor.value=true },leadingIcon={Icon(Icons.Rounded.Edit,null)})
// This item is hidden for the first stop, so onMoveStop never receives -1. At index 2 it sends
// (trip.id, 2, 1).
if(index>0) DropdownMenuItem(text=`ComposableSingletons$MainActivityKt`.moveStopUpLabel,onClick={ actions.value=false;onMoveStop(trip.id,index,index-1) },leadingIcon={Icon(Icons.Rounded.KeyboardArrowUp,null)})
// This item is hidden for the last stop. With 4 stops, index 3 offers no move down, so the target
// never passes stops.lastIndex.
if(index<stops.lastIndex) DropdownMenuItem(text=`ComposableSingletons$MainActivityKt`.moveStopDownLabel,onClick={ actions.value=false;onMoveStop(trip.id,index,index+1) },leadingIcon={Icon(Icons.Rounded.KeyboardArrowDown,null)})
// Only records the stop as pending deletion. Removal is left to whoever observes deleting.
DropdownMenuItem(text=`ComposableSingletons$MainActivityKt`.deleteStopMenuLabel,onClick={ actions.value=false;deleting.value=stop },leadingIcon={Icon(Icons.Rounded.Delete,null,tint=danger)})
}
}
}
// getOrNull yields null when there is no route, no legs, or fewer legs than stops, and that null
// selects the fallback text.
val leg=route?.legs?.getOrNull(index)
// Leg metres are divided by 1000 before formatting to one decimal, so 12345 m becomes 12.345 km.
Text(leg?.let{"${formatDecimal(it.meters/1000.0, 1)} km · ${travelDuration(it.seconds)}"} ?: tr("%1\$s km dal punto precedente",stop.distanceKm),color=muted,style=MaterialTheme.typography.bodyMedium)
// A note that is empty or only whitespace is not shown.
if(stop.note.isNotBlank()) Text(stop.note,style=MaterialTheme.typography.bodyMedium)
Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement = Arrangement.Start){
// The new checked value is ignored and only the ids are passed on, so the box changes only after
// the caller flips stop.visited.
Checkbox(checked=stop.visited,onCheckedChange={ onToggleStopVisited(trip.id,stop.id) })
Text(tr("Tappa raggiunta"),Modifier.weight(1f),style=MaterialTheme.typography.labelLarge)
// A stop opens its own link; without one, a geo search for its name. The name is URI-encoded so
// spaces, commas or parentheses cannot break the geo query.
IconButton(onClick={ context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(stop.sourceUrl.ifBlank { "geo:0,0?q=${Uri.encode(stop.name)}" }))) }) {
Icon(Icons.Rounded.Map,contentDescription = tr("Apri luogo sulla mappa"))
}
}
}
}
