package ru.torreza.blackgroup.greeenway.ui.components

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Новый пустой файл снимка в кэше и его content-Uri для камеры (TakePicture). */
fun Context.createPhotoUri(): Uri {
    val file = File.createTempFile("photo_", ".jpg", File(cacheDir, "photos").apply { mkdirs() })
    return FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
}

/** Есть ли в снимке данные: камера могла вернуться, ничего не записав. */
fun photoHasContent(context: Context, uri: Uri): Boolean = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.read() != -1 } ?: false
}.getOrDefault(false)

/** Удаляет файл снимка; отсутствующий файл — не ошибка. */
fun Context.deletePhotoFile(uri: Uri) {
    runCatching {
        if (uri.scheme == "file") uri.path?.let { File(it).delete() } else contentResolver.delete(uri, null, null)
    }
}

// The same call in the form (context, uri); its JVM name differs from the extension's.
@JvmName("deletePhotoFileOf")
fun deletePhotoFile(context: Context, uri: Uri) = context.deletePhotoFile(uri)
