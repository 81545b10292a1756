/*
 * Checks the photo file helpers on a URI from createPhotoUri. photoHasContent stays false until
 * bytes are written to it. deletePhotoFile makes it false again, whether called with the context
 * as an argument or as a Context extension.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class PhotoFilesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun photoCountsOnlyWithDataAndBothDeleteFormsRemoveIt() {
        val taken = context.createPhotoUri()
        // The camera came back without writing: no photo.
        assertFalse(photoHasContent(context, taken))
        // Writing through the content resolver is what the camera does. Three bytes are enough for
        // the photo to count.
        context.contentResolver.openOutputStream(taken)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        assertTrue(photoHasContent(context, taken))
        deletePhotoFile(context, taken)
        assertFalse(photoHasContent(context, taken))

        val other = context.createPhotoUri()
        context.contentResolver.openOutputStream(other)!!.use { it.write(byteArrayOf(1)) }
        // The Context extension form, with one byte written, ends the same way as the two-argument
        // form.
        context.deletePhotoFile(other)
        assertFalse(photoHasContent(context, other))
    }
}
