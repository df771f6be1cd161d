package it.oblania.app

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.OutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Cartelle Foto sotto Pictures/The Nomad Whale. Il primo uso per un viaggio sceglie un nome di
 * cartella non ancora usato e lo salva per quell'id (e per l'account, se presente).
 */
object PhotoAlbums {
    fun path(album: String): String = Environment.DIRECTORY_PICTURES + "/The Nomad Whale/" + album

    @Synchronized
    fun tripAlbum(context: Context, trip: Trip): String {
        val preferences = context.getSharedPreferences("vacation_album_paths", Context.MODE_PRIVATE)
        val account = NomadAccount.scope(context)
        val key = if (account.isBlank()) trip.id.toString() else "$account:${trip.id}"
        preferences.getString(key, null)?.let { return it }

        val used = preferences.all.values.filterIsInstance<String>()
            .mapTo(mutableSetOf()) { it.lowercase() }
        val base = trip.photoAlbum.ifBlank { vacationAlbumName(trip) }
        // Candidates: base, "base (2)", "base (3)", ...
        val album = generateSequence(base to 1) { (name, suffix) ->
            name to suffix + 1
        }.map { (name, suffix) ->
            if (suffix == 1) name else "$name ($suffix)"
        }.first { it.lowercase() !in used }

        check(preferences.edit().putString(key, album).commit())
        return album
    }

    suspend fun publish(
        context: Context,
        input: Uri,
        album: String,
        jpeg: Boolean,
    ): String = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val mime = if (jpeg) "image/jpeg" else resolver.getType(input)
            ?.takeIf { it.startsWith("image/") }
            ?: run {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openInputStream(input)?.use {
                    BitmapFactory.decodeStream(it, null, bounds)
                }
                bounds.outMimeType?.takeIf { it.startsWith("image/") }
                    ?: throw IllegalArgumentException("Formato foto non riconosciuto")
            }
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "img"
        val fileName = "Foto_${UUID.randomUUID()}.$extension"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, path(album) + "/")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = requireNotNull(resolver.insert(collection, values))
            try {
                requireNotNull(resolver.openOutputStream(uri)).copy(resolver, input)
                check(
                    resolver.update(
                        uri,
                        ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                        null,
                        null,
                    ) > 0,
                )
                uri.toString()
            } catch (error: Throwable) {
                runCatching { resolver.delete(uri, null, null) }
                throw error
            }
        } else {
            val directory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .resolve("The Nomad Whale")
                .resolve(album)
            check(directory.isDirectory || directory.mkdirs()) { "Cartella foto non disponibile" }
            val destination = directory.resolve(fileName)
            try {
                destination.outputStream().copy(resolver, input)
            } catch (error: Throwable) {
                destination.delete()
                throw error
            }
            suspendCancellableCoroutine { continuation ->
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(destination.absolutePath),
                    arrayOf(mime),
                ) { _, uri ->
                    continuation.resume((uri ?: Uri.fromFile(destination)).toString())
                }
            }
        }
    }

    private fun OutputStream.copy(resolver: ContentResolver, source: Uri) = use { output ->
        val copied = requireNotNull(resolver.openInputStream(source)).use { it.copyTo(output) }
        require(copied > 0L) { "" }
    }
}
