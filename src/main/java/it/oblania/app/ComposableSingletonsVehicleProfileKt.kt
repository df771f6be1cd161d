package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared, stateless composable lambdas, created once and reused so they are not reallocated on
 * each recomposition. Each key passed to composableLambdaInstance must stay unique within this
 * object.
 */
internal object `ComposableSingletons$VehicleProfileLabels` {
    /**
     * RowScope content is a plain composable lambda: wrapped in composableLambdaInstance and cast,
     * it fails at run time (a ComposableLambda passes for a two-argument function only).
     */
    internal val `lambda$1588894315`: @Composable RowScope.() -> Unit = {

        Text(tr("Modifica foto"))

    }

    internal val `lambda$1117353210`: @Composable RowScope.() -> Unit = {

        Text(tr("Annulla"))

    }

    /**
     * No receiver here, so this fits slots typed as plain () -> Unit. The second argument, false,
     * marks the lambda as untracked, so it is not re-invoked by itself when read state changes.
     */
    internal val `lambda$384275071` = composableLambdaInstance(
        384275071,
        false
    ) @Composable {

        Text(tr("Modificare la foto del camper?"))

    } as @Composable () -> Unit

    /**
     * The property name encodes the negative key with '_' in place of the minus sign.
     */
    internal val `lambda$_318320768` = composableLambdaInstance(
        -318320768,
        false
    ) @Composable {

        Text(tr("Puoi cambiare foto o regolarne l\u2019inquadratura."))

    } as @Composable () -> Unit

    internal val `lambda$444866900`: @Composable RowScope.() -> Unit = {

        Text(tr("Salva inquadratura"))

    }

    internal val `lambda$2055516486`: @Composable RowScope.() -> Unit = {

        Text(tr("Annulla foto"))

    }

    /**
     * Same label as `lambda$1117353210`, kept as a separate instance.
     */
    internal val `lambda$_558508255`: @Composable RowScope.() -> Unit = {

        Text(tr("Annulla"))

    }

    internal val `lambda$1028946784`: @Composable RowScope.() -> Unit = {

        Text(tr("Aggiorna odometro"))

    }

    internal val `lambda$_144635305`: @Composable RowScope.() -> Unit = {

        Text(tr("Modifica profilo"))

    }

    internal val `lambda$1759263603`: @Composable RowScope.() -> Unit = {

        Text(tr("Abilita notifiche promemoria"))

    }

    internal val `lambda$1883017903`: @Composable RowScope.() -> Unit = {

        Text(tr("Rimuovi dalla galleria dell\u2019app"))

    }

    internal val `lambda$_23315188`: @Composable RowScope.() -> Unit = {

        Text(tr("Aggiungi alla wishlist"))

    }

    internal val `lambda$1596908400`: @Composable RowScope.() -> Unit = {

        Text(tr("Apri prodotto"))

    }

    internal val `lambda$252324393`: @Composable RowScope.() -> Unit = {

        Text(tr("Rimuovi dalla wishlist"))

    }

    internal val `lambda$169010499`: @Composable RowScope.() -> Unit = {

        Text(tr("Ruota 90\u00b0"))

    }

    internal val `lambda$1958282840`: @Composable RowScope.() -> Unit = {

        Text(tr("Ripristina"))

    }
}
