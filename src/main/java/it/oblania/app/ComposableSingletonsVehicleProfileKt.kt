/*
 * Holds composable lambdas that each draw one Material3 Text for the vehicle-profile,
 * photo-framing and wishlist actions. Each one passes an Italian literal through tr, so the text
 * shown is whatever that call returns. The object builds every lambda once, when it is first
 * initialized, so callers share the same instances across recompositions. Most of the lambdas take
 * a RowScope receiver; two take none.
 */
package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, stateless composable lambdas, created once and reused so they are not reallocated on
 * each recomposition.
 */
internal object `ComposableSingletons$VehicleProfileLabels` {
    /**
     * The RowScope receiver lets it fill slots whose content runs inside a Row, such as the
     * content of a Material3 Button.
     */
    internal val editPhotoLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Modifica foto"))

    }

    internal val cancelPhotoQuestionLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Annulla"))

    }

    /**
     * It has no receiver, so it fits plain composable slots such as the title of an AlertDialog.
     */
    internal val editPhotoTitle: @Composable () -> Unit = {

        Text(tr("Modificare la foto del camper?"))

    }

    internal val editPhotoText: @Composable () -> Unit = {

        Text(tr("Puoi cambiare foto o regolarne l\u2019inquadratura."))

    }

    internal val saveFramingLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Salva inquadratura"))

    }

    /**
     * Unlike cancelPhotoQuestionLabel, which shows only Annulla, this one shows Annulla foto.
     */
    internal val cancelFramingLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Annulla foto"))

    }

    /**
     * Same label as cancelPhotoQuestionLabel, kept as a separate instance.
     */
    internal val cancelProfileLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Annulla"))

    }

    internal val updateOdometerLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Aggiorna odometro"))

    }

    internal val editProfileLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Modifica profilo"))

    }

    internal val enableRemindersLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Abilita notifiche promemoria"))

    }

    internal val removeFromGalleryLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Rimuovi dalla galleria dell\u2019app"))

    }

    internal val addToWishlistLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Aggiungi alla wishlist"))

    }

    internal val openProductLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Apri prodotto"))

    }

    internal val removeFromWishlistLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Rimuovi dalla wishlist"))

    }

    internal val rotatePhotoLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Ruota 90\u00b0"))

    }

    internal val resetFramingLabel: @Composable RowScope.() -> Unit = {

        Text(tr("Ripristina"))

    }
}
