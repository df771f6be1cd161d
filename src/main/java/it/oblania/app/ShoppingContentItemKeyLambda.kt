package it.oblania.app

/** Chiave degli elementi della lista in [shopping]. */
class ShoppingContentItemKeyLambda(
    private val key: (index: Int, item: ShoppingItem) -> Any,
    private val items: List<ShoppingItem>,
) : (Int) -> Any {
    /**
     * Looks the item up on every call, so index must be a valid position in items.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
