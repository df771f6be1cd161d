/*
 * Files picked or photographed images into per-trip folders under the shared Pictures directory,
 * and provides the Compose controls that start this. tripAlbum gives each trip, scoped by account,
 * one folder name and stores it in preferences. publish copies an image Uri into that folder:
 * through MediaStore on Android Q and later, or as a direct file write plus a media scan on older
 * versions. rememberPhotoActions connects the gallery, camera and permission launchers to publish
 * and reports each result through onPhoto. Its busy and mode state blocks a new request until the
 * current one ends.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Cartelle Foto sotto Pictures/The Nomad Whale. Il primo uso per un viaggio sceglie un nome di
 * cartella non ancora usato e lo salva per quell'id (e per l'account, se presente).
 */
object PhotoAlbums {
    /**
     * The path is relative to the shared storage root. publish adds a trailing slash for
     * RELATIVE_PATH, while the pre-Q branch resolves the same segments from the public Pictures
     * directory itself.
     */
    fun path(album: String): String = Environment.DIRECTORY_PICTURES + "/The Nomad Whale/" + album

    /**
     * The lock stops two concurrent first calls from both seeing the same name as free and saving
     * it twice.
     */
    @Synchronized
    fun tripAlbum(context: Context, trip: Trip): String {
        val preferences = context.getSharedPreferences("vacation_album_paths", Context.MODE_PRIVATE)
        val account = NomadAccount.scope(context)
        // With an account, trip 7 under account "a" is stored as "a:7", so equal trip ids under
        // different accounts get separate folders.
        val key = if (account.isBlank()) trip.id.toString() else "$account:${trip.id}"
        // A stored name is returned unchanged, so a trip keeps its folder even after its name or
        // dates change.
        preferences.getString(key, null)?.let { return it }

        // Every stored name, across all accounts, counts as taken, and names are compared
        // lowercased so "Roma" and "roma" collide.
        val used = preferences.all.values.filterIsInstance<String>()
            .mapTo(mutableSetOf()) { it.lowercase() }
        val base = trip.photoAlbum.ifBlank { vacationAlbumName(trip) }
        // Candidates: base, "base (2)", "base (3)", ...
        val album = generateSequence(base to 1) { (name, suffix) ->
            name to suffix + 1
        }.map { (name, suffix) ->
            if (suffix == 1) name else "$name ($suffix)"
        }.first { it.lowercase() !in used }

        // commit writes synchronously, and a false result makes check throw instead of returning a
        // name that was never saved.
        check(preferences.edit().putString(key, album).commit())
        return album
    }

    /**
     * Runs on the IO dispatcher and returns the new item's content Uri on Q and later, or the
     * scanner's Uri (file Uri as fallback) before Q.
     */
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
                // inJustDecodeBounds reads only the header and fills outMimeType without
                // allocating pixels; a stream that can't be opened or isn't an image ends in
                // IllegalArgumentException.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openInputStream(input)?.use {
                    BitmapFactory.decodeStream(it, null, bounds)
                }
                bounds.outMimeType?.takeIf { it.startsWith("image/") }
                    ?: throw IllegalArgumentException("Formato foto non riconosciuto")
            }
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "img"
        // A random UUID name keeps files from colliding inside an album without any per-file
        // counter.
        val fileName = "Foto_${UUID.randomUUID()}.$extension"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, path(album) + "/")
                // IS_PENDING 1 keeps the row hidden from other apps until the copy finishes and
                // the flag is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = requireNotNull(resolver.insert(collection, values))
            try {
                requireNotNull(resolver.openOutputStream(uri)).copy(resolver, input)
                // The update must touch a row; otherwise check throws and the catch removes the
                // entry.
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
                // Any failure, cancellation included, removes the half-written row; errors from
                // delete are swallowed so the original error is rethrown.
                runCatching { resolver.delete(uri, null, null) }
                throw error
            }
        } else {
            val directory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .resolve("The Nomad Whale")
                .resolve(album)
            // isDirectory is tested first because mkdirs returns false for a folder that already
            // exists.
            check(directory.isDirectory || directory.mkdirs()) { "Cartella foto non disponibile" }
            val destination = directory.resolve(fileName)
            try {
                destination.outputStream().copy(resolver, input)
            } catch (error: Throwable) {
                destination.delete()
                throw error
            }
            // Suspends until the scanner calls back, resuming with its content Uri or, when that
            // is null, the plain file Uri.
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

    /**
     * use closes the output on success or failure; a null input stream or a zero-byte copy throws,
     * so an empty source triggers the caller's cleanup.
     */
    private fun OutputStream.copy(resolver: ContentResolver, source: Uri) = use { output ->
        val copied = requireNotNull(resolver.openInputStream(source)).use { it.copyTo(output) }
        require(copied > 0L) { "" }
    }
}

const val CAMPER_ALBUM = "Il mio camper"

/**
 * For a trip named "Sicilia: mare?" spanning two months this gives "Sicilia mare · <Month year> –
 * <Month year>".
 */
fun vacationAlbumName(trip: Trip, fallback: YearMonth = YearMonth.now()): String {
 val first = date(trip.startDate)?.let(YearMonth::from)
 val last = date(trip.endDate)?.let(YearMonth::from)
 // Italian month names are lowercase, so month() capitalises the first letter.
 val formatter = DateTimeFormatter.ofPattern("MMMM uuuu", Locale.ITALY)
 fun month(month: YearMonth) = month.format(formatter).replaceFirstChar { it.titlecase(Locale.ITALY) }
 // Characters rejected by common file systems become spaces and whitespace runs collapse. The name
 // is trimmed of spaces and dots, cut to 36 characters and trimmed again because the cut can leave
 // a trailing space.
 val cleaned = trip.name
  .replace(Regex("[\\p{Cntrl}<>:\"/\\\\|?*]"), " ")
  .replace(Regex("\\s+"), " ")
  .trim(' ', '.')
  .take(36)
  .trim()
  .ifBlank { "Vacanza" }
 // Two different months give a range; the same month or one missing end gives a single month; both
 // missing use fallback, the current month by default.
 val period = when {
  first != null && last != null && first != last -> "${month(first)} – ${month(last)}"
  else -> month(first ?: last ?: fallback)
 }
 return "$cleaned · $period"
}

@Composable fun rememberPhotoActions(
 albumFor: (String) -> String,
 onPhoto: (target: String, uriText: String, movePhoto: Boolean, album: String) -> Boolean,
 onError: (String) -> Unit
): PhotoActions {
 val context = LocalContext.current
 val scope = rememberCoroutineScope()
 // rememberUpdatedState lets coroutines and launcher callbacks that outlive a recomposition call
 // the latest lambdas.
 val currentAlbum = rememberUpdatedState(albumFor)
 val currentPhoto = rememberUpdatedState(onPhoto)
 val currentError = rememberUpdatedState(onError)
 // These are saveable because the picker or camera activity can outlive this activity, and the
 // result callback needs target, mode and the capture name.
 var target by rememberSaveable { mutableStateOf("") }
 // single, many or camera
 var mode by rememberSaveable { mutableStateOf("") }
 var captureFile by rememberSaveable { mutableStateOf("") }
 var busy by remember { mutableStateOf(false) }

 // The capture file is rebuilt from its saved name, so it is still found after recreation.
 fun file() = File(context.cacheDir, "camera").resolve(captureFile)
 fun uri(file: File) = FileProvider.getUriForFile(context, "${context.packageName}.photos", file)
 // target is copied before the reset so the coroutine keeps it. Clearing mode at once is fine
 // because busy then blocks new requests. An empty list deletes the capture and never sets busy.
 fun publish(uris: List<Uri>, capture: File? = null) {
  val destination = target
  mode = ""
  captureFile = ""
  if (uris.isEmpty()) { capture?.delete(); return }
  busy = true
  scope.launch {
   var failed = 0
   try {
    // albumFor runs once per batch; if it throws, the outer catch reports "Album non disponibile".
    val album = currentAlbum.value(destination)
    // Each Uri fails on its own, counted instead of stopping the batch, and a false from onPhoto
    // also counts; cancellation is rethrown so the loop still stops.
    uris.forEach { selected -> try {
     val saved = PhotoAlbums.publish(context, selected, album, capture != null)
     if (!currentPhoto.value(destination, saved, capture != null, album)) failed++
    } catch (error: CancellationException) { throw error } catch (error: Exception) { failed++ } }
    if (failed > 0) currentError.value(if (failed == 1) tr("Una foto non è stata aggiunta") else tr("%1\$s foto non sono state aggiunte", failed))
   } catch (error: CancellationException) {
    throw error
   } catch (error: Exception) {
    currentError.value(tr("Album non disponibile"))
   } finally {
    // The temporary capture is deleted once publish has copied it or failed, and busy is always
    // cleared.
    capture?.delete()
    busy = false
   }
  }
 }

 val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
  val capture = captureFile.takeIf(String::isNotBlank)?.let { file() }
  // The capture is passed even when nothing was saved, so publish deletes the leftover file.
  publish(listOfNotNull(if (saved && capture != null && capture.isFile) uri(capture) else null), capture)
 }
 // A cancelled picker gives null or an empty list, which publish treats as nothing to do and
 // resets mode.
 val single = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { selected -> publish(listOfNotNull(selected)) }
 val many = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { selected -> publish(selected) }
 fun open() {
  try {
   when (mode) {
    "camera" -> {
     val directory = File(context.cacheDir, "camera")
     check(directory.isDirectory || directory.mkdirs())
     // createTempFile gives each shot a unique name in cache/camera; only the name is saved.
     val capture = File.createTempFile("capture_", ".jpg", directory)
     captureFile = capture.name
     camera.launch(uri(capture))
    }
    "many" -> many.launch(arrayOf("image/*"))
    else -> single.launch(arrayOf("image/*"))
   }
  } catch (error: Exception) {
   // If launching fails, the temp file is removed and mode reset so start accepts the next
   // request.
   if (captureFile.isNotBlank()) file().delete()
   captureFile = ""
   currentError.value(if (mode == "camera") tr("Fotocamera non disponibile") else tr("Selettore foto non disponibile"))
   mode = ""
  }
 }
 val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
  if (granted) open() else { mode = ""; currentError.value(tr("Consenti l’accesso alla memoria per aggiungere la foto")) }
 }
 // Calls are ignored while busy or while a launcher is open. On Android 9 and older the pre-Q
 // branch writes files directly, so write permission is requested first.
 fun start(photoTarget: String, selectionMode: String) {
  if (busy || mode.isNotBlank()) return
  target = photoTarget; mode = selectionMode
  if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
   context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
   permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE); return
  }
  open()
 }
 // busy is reported as true while a launcher is open too, so the buttons stay disabled until the
 // result arrives.
 return PhotoActions(busy || mode.isNotBlank(), pick = { photoTarget, multiple -> start(photoTarget, if (multiple) "many" else "single") }, capture = { photoTarget -> start(photoTarget, "camera") })
}

@Composable fun PhotoButtons(actions: PhotoActions, target: String, multiple: Boolean = false) {
 Row(
  Modifier.fillMaxWidth(),
  horizontalArrangement = Arrangement.spacedBy(8.dp),
  verticalAlignment = Alignment.Top
 ) {
  OutlinedButton(
   onClick = { actions.pick(target, multiple) },
   modifier = Modifier.weight(1f),
   enabled = !actions.busy
  ) { Text(if (multiple) tr("Aggiungi foto") else tr("Scegli foto")) }
  Button(
   onClick = { actions.capture(target) },
   modifier = Modifier.weight(1f),
   enabled = !actions.busy
  ) { Text(tr("Scatta ora")) }
 }
}

/**
 * The trip id string is the target for every photo action here; photo rows are keyed by their own
 * string so they keep their identity as the list changes.
 */
@Composable fun VacationPhotos(trip: Trip, actions: PhotoActions, feedback: String) {
 LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
  item { PhotoButtons(actions, trip.id.toString(), multiple = true) }
  if (feedback.isNotBlank()) item { Text(feedback, color = MaterialTheme.colorScheme.error) }
  if (trip.photos.isEmpty()) item { Text(tr("Nessuna foto ancora. Scegli una foto dalla galleria o scattala subito."), color = Muted) }
  if (trip.photoAlbum.isNotBlank()) item { Text(tr("Album · %1\$s", trip.photoAlbum), style = MaterialTheme.typography.labelMedium) }
  items(trip.photos, key = { it }) { photo -> ProfilePhoto(photo, Modifier.fillMaxWidth().height(230.dp)) }
 }
}
