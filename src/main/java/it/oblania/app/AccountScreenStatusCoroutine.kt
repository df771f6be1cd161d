/*
 * Reads the member's access_status from NomadAccount, falling back to "approved" when that key is
 * absent.
 */
package it.oblania.app

import android.content.Context

private class AccountScreenStatusCoroutine(
    private val context: Context,
) {
    suspend operator fun invoke() = NomadAccount.member(context).optString("access_status", "approved")
}
