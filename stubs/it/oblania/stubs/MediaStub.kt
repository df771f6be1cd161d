/*
 * Stand-in for the phone's media store (authority "media") under Robolectric, registered by the tests
 * with Robolectric.setupContentProvider: insert keeps the values of a new image, names it
 * <collection>/<n> and serves its bytes, kept in a folder of its own, through Robolectric's resolver
 * streams; update changes its values, delete drops it and getType gives its MIME type.
 */
package it.oblania.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.robolectric.Shadows.shadowOf

class MediaStub : ContentProvider() {
    private val images = mutableMapOf<Long, ContentValues>()

    override fun onCreate() = true

    fun values(uri: Uri): ContentValues? = images[ContentUris.parseId(uri)]

    fun bytes(uri: Uri): ByteArray = file(uri).readBytes()

    private fun file(uri: Uri) = File(context!!.cacheDir, "media").apply { mkdirs() }.resolve(ContentUris.parseId(uri).toString())

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (images.keys.maxOrNull() ?: 0L) + 1
        images[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id).also { image ->
            // Robolectric's resolver streams: its file descriptors cannot reach a provider's files.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(image) { file(image).outputStream() }
            shadowOf(context!!.contentResolver).registerInputStreamSupplier(image) { file(image).inputStream() }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        values(uri)?.let { it.putAll(values ?: ContentValues()); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (images.remove(ContentUris.parseId(uri)) != null) 1.also { file(uri).delete() } else 0

    override fun getType(uri: Uri): String? = values(uri)?.getAsString(MediaStore.Images.Media.MIME_TYPE)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
}
