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
     * The second argument, false, marks the lambda as untracked, so it is not re-invoked by itself
     * when read state changes. The cast exposes the instance as RowScope content for slots that
     * take a RowScope receiver.
     */
    internal val `lambda$1588894315` = composableLambdaInstance(
        1588894315,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Modifica foto"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$1117353210` = composableLambdaInstance(
        1117353210,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Annulla"))

    } as @Composable RowScope.() -> Unit

    /**
     * No receiver here, so this fits slots typed as plain () -> Unit.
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

    internal val `lambda$444866900` = composableLambdaInstance(
        444866900,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Salva inquadratura"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$2055516486` = composableLambdaInstance(
        2055516486,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Annulla foto"))

    } as @Composable RowScope.() -> Unit

    /**
     * Same label as the lambda at 19 but a different key, so the two stay separate instances.
     */
    internal val `lambda$_558508255` = composableLambdaInstance(
        -558508255,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Annulla"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$1028946784` = composableLambdaInstance(
        1028946784,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Aggiorna odometro"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$_144635305` = composableLambdaInstance(
        -144635305,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Modifica profilo"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$1759263603` = composableLambdaInstance(
        1759263603,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Abilita notifiche promemoria"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$1883017903` = composableLambdaInstance(
        1883017903,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Rimuovi dalla galleria dell\u2019app"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$_23315188` = composableLambdaInstance(
        -23315188,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Aggiungi alla wishlist"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$1596908400` = composableLambdaInstance(
        1596908400,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Apri prodotto"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$252324393` = composableLambdaInstance(
        252324393,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Rimuovi dalla wishlist"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$169010499` = composableLambdaInstance(
        169010499,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Ruota 90\u00b0"))

    } as @Composable RowScope.() -> Unit

    internal val `lambda$1958282840` = composableLambdaInstance(
        1958282840,
        false
    ) @Composable { _: RowScope ->

        Text(tr("Ripristina"))

    } as @Composable RowScope.() -> Unit
}
