/*
 * Merges a local and a remote JSON copy against their common base, returning the result or
 * throwing Conflict. merge starts combine at the root. combine recurses through objects and
 * id-keyed arrays and appends every disputed path to one shared list, so a single call reports all
 * conflicts. The Missing sentinel stands for an absent key or item, which lets deletions carry
 * through the merge.
 */
package it.oblania.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Unisce le modifiche andando al campo interno ma rifiuta lo stesso campo quando entrambe le copie
 * lo hanno cambiato. Gli elenchi indicizzati confrontano le voci per id: l'ordine è un campo
 * dell'elenco e genera un conflitto se entrambe le copie lo cambiano in modo diverso.
 */
object CloudMerge {
    /**
     * fields holds paths such as "/stops/7" for the item with id 7, or "/stops/order".
     */
    class Conflict(
        val fields: List<String>,
    ) : IllegalStateException("Modifiche contemporanee agli stessi dati")

    fun merge(
        base: JSONObject,
        local: JSONObject,
        remote: JSONObject,
    ): JSONObject {
        val paths = mutableListOf<String>()
        val result = combine(base, local, remote, "", paths) as JSONObject
        if (paths.isNotEmpty()) throw Conflict(paths.distinct())
        /**
         * Reparsing detaches the result from the input subtrees that combine returns by reference.
         */
        return JSONObject(result.toString())
    }

    /**
     * Unlike JSONObject.NULL, Missing is never written, so a merged value of Missing drops the
     * key.
     */
    private val Missing = Any()

    private fun keys(value: JSONObject): Set<String> = value.keys().asSequence().toSet()

    /**
     * Key order is ignored, array order is not, and numbers compare as doubles, so 1 equals 1.0.
     */
    internal fun equal(
        a: Any?,
        b: Any?,
    ): Boolean =
        when {
            a === b -> true
            a is JSONObject && b is JSONObject ->
                keys(a) == keys(b) &&
                    keys(a).all { equal(a.get(it), b.get(it)) }
            a is JSONArray && b is JSONArray ->
                a.length() == b.length() &&
                    (0 until a.length()).all { equal(a.get(it), b.get(it)) }
            a is Number && b is Number -> a.toDouble() == b.toDouble()
            else -> a == b
        }

    /**
     * Returns null unless every element is an object with a non-blank, unique id; ids 5 and "5"
     * collide because both become the string "5".
     */
    private fun JSONArray.indexedItems(): LinkedHashMap<String, JSONObject>? {
        val result = linkedMapOf<String, JSONObject>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: return null
            if (!item.has("id") || item.isNull("id")) return null
            val identity = item.get("id").toString()
            if (identity.isBlank() || result.put(identity, item) != null) return null
        }
        return result
    }

    private fun combine(
        base: Any?,
        local: Any?,
        remote: Any?,
        path: String,
        conflicts: MutableList<String>,
    ): Any? {
        // Lo stato corrente segue sempre la copia remota.
        if (path == "/state/current") return remote
        // Identical sides win first; otherwise the side still equal to base takes the other's
        // change: base 1, local 1, remote 2 yields 2, and a key deleted remotely but unchanged
        // locally yields Missing.
        if (equal(local, remote)) return local
        if (equal(local, base)) return remote
        if (equal(remote, base)) return local
        // Base may be absent when both copies added the key; keys are visited in sorted order.
        if (local is JSONObject && remote is JSONObject && (base is JSONObject || base === Missing)) {
            val source = base as? JSONObject ?: JSONObject()
            val result = JSONObject()
            (keys(source) + keys(local) + keys(remote)).sorted().forEach { key ->
                val value =
                    combine(
                        if (source.has(key)) source.get(key) else Missing,
                        if (local.has(key)) local.get(key) else Missing,
                        if (remote.has(key)) remote.get(key) else Missing,
                        "$path/$key",
                        conflicts,
                    )
                if (value !== Missing) result.put(key, value)
            }
            return result
        }
        // Arrays merge by id only if all three copies are arrays with valid ids; otherwise they
        // become a whole-value conflict below.
        if (base is JSONArray && local is JSONArray && remote is JSONArray) {
            val baseItems = base.indexedItems()
            val localItems = local.indexedItems()
            val remoteItems = remote.indexedItems()
            if (baseItems != null && localItems != null && remoteItems != null) {
                val itemsByKey = linkedMapOf<String, Any?>()
                (baseItems.keys + localItems.keys + remoteItems.keys).forEach { key ->
                    val item =
                        combine(
                            baseItems[key] ?: Missing,
                            localItems[key] ?: Missing,
                            remoteItems[key] ?: Missing,
                            "$path/$key",
                            conflicts,
                        )
                    if (item !== Missing) itemsByKey[key] = item
                }
                // Only ids kept in all three copies and in the result count for order, so adds and
                // deletes are not reorderings.
                val baseRetained = baseItems.keys.filter { localItems.containsKey(it) && remoteItems.containsKey(it) && itemsByKey.containsKey(it) }
                val localRetained = localItems.keys.filter { it in baseRetained }
                val remoteRetained = remoteItems.keys.filter { it in baseRetained }
                val localOrderChanged = localRetained != baseRetained
                val remoteOrderChanged = remoteRetained != baseRetained
                if (localOrderChanged && remoteOrderChanged && localRetained != remoteRetained) {
                    conflicts += "$path/order"
                }
                // Local order wins only if local alone reordered; otherwise remote order is used.
                val order =
                    if (localOrderChanged && !remoteOrderChanged) localItems.keys.toList() else remoteItems.keys.toList()
                val fallbackOrder =
                    if (localOrderChanged && !remoteOrderChanged) remoteItems.keys.toList() else localItems.keys.toList()
                val merged = order.filter { itemsByKey.containsKey(it) }.toMutableList()
                // Inserisce le voci mancanti accanto ai loro vicini nell'altro ordine.
                fallbackOrder.forEachIndexed { newIndex, key ->
                    if (!itemsByKey.containsKey(key) || key in merged) return@forEachIndexed
                    // A missing item goes before its next already-placed neighbour, else after its
                    // previous one, else at the end: merged [b, a] with fallback [c, a, b] puts c
                    // before a, giving [b, c, a].
                    val after = fallbackOrder.drop(newIndex + 1).firstOrNull { it in merged }
                    val before = fallbackOrder.take(newIndex).lastOrNull { it in merged }
                    merged.add(
                        when {
                            after != null -> merged.indexOf(after)
                            before != null -> merged.indexOf(before) + 1
                            else -> merged.size
                        },
                        key,
                    )
                }
                return JSONArray(merged.map { itemsByKey[it] })
            }
        }
        // Keeps local so the walk continues; merge throws afterwards.
        conflicts += path.ifBlank { "/" }
        return local
    }
}
