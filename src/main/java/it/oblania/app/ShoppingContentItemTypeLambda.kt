/*
 * Maps each list index to null, after reading that item.
 */
package it.oblania.app

class ShoppingContentItemTypeLambda(private val items: List<ShoppingItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
