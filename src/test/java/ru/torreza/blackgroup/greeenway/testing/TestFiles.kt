package ru.torreza.blackgroup.greeenway.testing

import android.content.Context
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A small real JPEG in the cache dir (BitmapFactory decodes it under Robolectric), e.g. a camera shot. */
fun jpegFile(context: Context, name: String = "photo.jpg"): File {
    val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, (x * 3 shl 16) or (y * 5 shl 8))
    return File(context.cacheDir, "${System.nanoTime()}_$name").apply { ImageIO.write(image, "jpg", this) }
}
