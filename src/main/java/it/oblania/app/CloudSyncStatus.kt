package it.oblania.app

/**
 * Defaults give the local-save message with every flag off.
 */
data class CloudSyncStatus(
    val message: String = "Salvato sul dispositivo",
    val running: Boolean = false,
    val review: Boolean = false,
    val incoming: Boolean = false,
)
