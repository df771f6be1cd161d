/*
 * Decodes an image from a content URI string into a bitmap whose longer side is about 1200 pixels
 * or less, upright per its EXIF orientation. On API 28 and later ImageDecoder handles the
 * orientation. Older releases read the image three times, for orientation, bounds and pixels,
 * since each stream is used up. Any exception gives null.
 */
package it.oblania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build

suspend fun decodeProfileBitmap(value: String, context: Context): Bitmap? = runCatching {
  val uri = Uri.parse(value)
  if (Build.VERSION.SDK_INT >= 28) {
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
      val side = maxOf(info.size.width, info.size.height)
      // Rounds side / 1200 up; a 4000 px side gives (4000 + 1199) / 1200 = 4.
      decoder.setTargetSampleSize(((side + 1199) / 1200).coerceAtLeast(1))
    }
  } else {
    // Older releases: downsample by hand and apply the EXIF orientation ourselves
    val orientation = context.contentResolver.openInputStream(uri)?.use {
      // Stays null if no stream opens, which matches no case below and leaves the matrix as
      // identity.
      ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Doubles until the longer side fits: 4000 gives 1, 2, then 4 (1000 px). A failed bounds
    // decode leaves sizes at -1, so sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1200) sample *= 2
    val bitmap = context.contentResolver.openInputStream(uri)?.use {
      BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return@runCatching null
    val matrix = Matrix()
    when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
      ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
      ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
      ExifInterface.ORIENTATION_TRANSPOSE -> {
        matrix.setRotate(90f)
        // postScale mirrors after the rotation, giving the transposed layout.
        matrix.postScale(-1f, 1f)
      }
      ExifInterface.ORIENTATION_TRANSVERSE -> {
        matrix.setRotate(-90f)
        matrix.postScale(-1f, 1f)
      }
    }
    // With filtering on, only non-identity matrices cost a second bitmap.
    if (matrix.isIdentity) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
  }
}.getOrNull()
