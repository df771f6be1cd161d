/*
 * Maps Italian wishlist UI texts to Android string resource ids, so each literal can be swapped
 * for its localized resource.
 */
package it.oblania.app

/**
 * A text missing from this map has no resource id here.
 */
val wishlistStrings = mapOf(
    "Testo" to R.string.wishlist_0,
    "Link" to R.string.wishlist_1,
    "Foto" to R.string.wishlist_2,
    "Descrivi il desiderio" to R.string.wishlist_3,
    "Titolo facoltativo" to R.string.wishlist_4,
    "Breve descrizione della foto" to R.string.wishlist_5,
    "Inserisci un link valido del negozio." to R.string.wishlist_6,
    "Scegli una foto e scrivi una breve descrizione." to R.string.wishlist_7,
    "Scrivi il desiderio da aggiungere." to R.string.wishlist_8
)
