/*
 * Bundles an activity and an incoming URI so that one suspending invoke passes both to
 * NomadAccount.callback.
 */
package it.oblania.app

import android.net.Uri
import androidx.activity.ComponentActivity

private class AccountHostCallbackCoroutine(
    private val activity: ComponentActivity,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        NomadAccount.callback(activity, uri)
    }
}
