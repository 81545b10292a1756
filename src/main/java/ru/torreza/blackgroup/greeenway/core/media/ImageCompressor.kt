package ru.torreza.blackgroup.greeenway.core.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max

/** Сжатие фото к отправке: уменьшение до [MAX_SIDE] по длинной стороне, поворот по EXIF, JPEG. */
object ImageCompressor {
    private const val MAX_SIDE = 1600
    private const val QUALITY = 85

    /** JPEG-байты фото по [uri]; пустой массив, если фото не прочитать. */
    fun compressToJpeg(context: Context, uri: Uri): ByteArray = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the decode returns null and only fills the bounds.
        val stream = resolver.openInputStream(uri) ?: return ByteArray(0)
        stream.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return ByteArray(0)

        // The largest power of two that keeps the decoded image at or above MAX_SIDE.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return ByteArray(0)

        val rotation = runCatching {
            resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees() } ?: 0
        }.getOrDefault(0)
        val scale = MAX_SIDE.toFloat() / max(decoded.width, decoded.height)
        val result = if (scale < 1f || rotation != 0) {
            val matrix = Matrix().apply {
                if (scale < 1f) postScale(scale, scale)
                if (rotation != 0) postRotate(rotation.toFloat())
            }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        } else {
            decoded
        }
        ByteArrayOutputStream().use { out ->
            result.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
            if (result !== decoded) result.recycle()
            decoded.recycle()
            out.toByteArray()
        }
    }.getOrDefault(ByteArray(0))

    private fun ExifInterface.rotationDegrees(): Int =
        when (getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
