/*
 * Wraps a string-returning action so that callers can run it through a suspending invoke.
 */
package it.oblania.app

private class AccountScreenOperationCoroutine(
    private val action: () -> String,
) {
    suspend operator fun invoke() = action()
}
