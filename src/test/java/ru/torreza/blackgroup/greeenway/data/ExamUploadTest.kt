/*
 * Drives a waybill against the StubServerRule server through a real DataGraph. startWaybill signs
 * in, credits the wallet, buys the first subscription term and initiates a waybill, and its
 * medExamId and photoControlId feed the uploads. The repository stages each exam into a directory,
 * and uploadManager.enqueueAndAwait sends it, reports progress and returns a Result instead of
 * throwing. The EPL checks then go through eplStore: a download keyed by waybill id and revision,
 * a cache lookup, use without the server, and the two clearing calls. Smaller tests cover a
 * failing EPL download, the image compressor, and calls on exams that have no work.
 */
package ru.torreza.blackgroup.greeenway.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.math.BigDecimal
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.torreza.blackgroup.greeenway.core.epl.EplDownloadException
import ru.torreza.blackgroup.greeenway.core.media.ImageCompressor
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillResponse
import ru.torreza.blackgroup.greeenway.testing.StubServerRule

/** A waybill from start to EPL: both exams staged and uploaded through ExamUploadManager, then the EPL store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExamUploadTest {
    @get:Rule
    val stub = StubServerRule()

    private lateinit var graph: DataGraph
    /**
     * A getter, so every use reads the application of the test that is running.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Built anew for each test, so the repository, upload manager and EPL store bind to this
        // test's context and server.
        graph = DataGraph(context)
    }


    @Test
    fun bothExamsReachTheServerWithTheirPartsAndTheEplIsStored() = runBlocking {
        val waybill = startWaybill()
        val repository = graph.repository

        // Medical exam: raw video, microphone PCM and the three device photos.
        val medDir = repository.stageMedExam(
            waybill.medExamId!!,
            scratch("video.mp4", ByteArray(4096) { it.toByte() }),
            scratch("audio.pcm", ByteArray(44_100 * 2)),
            44_100,
            listOf("alcotester", "tonometer", "thermometer").associateWith { scratch("$it.jpg", jpeg()) },
            "",
        )
        // Staging writes meta.json next to the parts; the test only goes on once that file is
        // there.
        assertTrue(File(medDir, "meta.json").isFile)
        val progress = mutableListOf<Float>()
        graph.uploadManager.enqueueAndAwait(waybill.medExamId!!, medDir) { progress += it }.getOrThrow()
        // This small package reports exactly the start and end values, 0 and 1.
        assertEquals(listOf(0f, 1f), progress)
        // An accepted package has its directory deleted by the upload.
        assertFalse("an accepted package is removed", medDir.exists())

        // Photo control: five photos by Uri (compressed to JPEG) and the odometer.
        val mileage = repository.fetchMileagePolicy().currentMileage!! + 25
        val photos = listOf("front", "left", "rear", "right", "dashboard")
            .associateWith { Uri.fromFile(scratch("$it.jpg", jpeg())) }
        val pcDir = repository.stagePhotoControl(waybill.photoControlId!!, photos, mileage)
        graph.uploadManager.enqueueAndAwait(waybill.photoControlId!!, pcDir) {}.getOrThrow()

        // The server judged every part: both exams approved, the waybill formed with its EPL.
        val active = repository.fetchMe().activeWaybill!!
        // fetchMe returns the same waybill as the one just initiated, now as the active one.
        assertEquals(waybill.id, active.id)
        assertEquals("approved", active.med!!.status)
        assertNotNull(active.photoControl!!.submittedAt)
        assertEquals("formed", active.status)
        assertEquals(mileage, repository.fetchMileagePolicy().currentMileage)

        // A second upload of the same exam is refused before anything is sent.
        val again = repository.stagePhotoControl(waybill.photoControlId!!, photos, mileage)
        // Staging the same photos again for an exam already submitted makes enqueueAndAwait return
        // a failed Result rather than throw.
        assertTrue(graph.uploadManager.enqueueAndAwait(waybill.photoControlId!!, again) {}.isFailure)

        // EPL: downloaded once with progress, then served from the cache even without the server.
        val epl = active.epl!!
        assertTrue(epl.ready)
        // The EPL is ready on the server, yet cached is null until the first obtain stores it.
        assertNull(graph.eplStore.cached(active.id, epl.revision))
        val eplProgress = mutableListOf<Float>()
        val file = graph.eplStore.obtain(active.id, epl.revision) { eplProgress += it }.getOrThrow()
        // The first five bytes are compared with the PDF header to prove the stored file is a PDF.
        assertTrue(String(file.readBytes().copyOf(5)) == "%PDF-")
        assertEquals(1f, eplProgress.last())
        assertEquals(file, graph.eplStore.cached(active.id, epl.revision))
        assertTrue(graph.eplStore.cacheBytes() > 0)
        // The server is stopped, so the next obtain can only succeed from the cache.
        stub.server.stop()
        assertEquals(file, graph.eplStore.obtain(active.id, epl.revision) {}.getOrThrow())

        // The active waybill's document survives a clear that keeps it.
        graph.eplStore.clearExcept(active.id)
        // clearExcept with the active waybill's id leaves that waybill's file in place.
        assertTrue(file.exists())
        graph.eplStore.clearCache()
        // clearCache removes every file, the active one included.
        assertFalse(file.exists())
    }

    @Test
    fun theEplOfAWaybillNotFormedFailsWithItsCode() = runBlocking {
        val waybill = startWaybill()
        // The waybill is not formed and the revision is null, so obtain returns a failure instead
        // of a file.
        val failure = graph.eplStore.obtain(waybill.id, null) {}.exceptionOrNull()
        // The failure is an EplDownloadException that carries the HTTP code 404, and nothing is
        // left in the cache.
        assertEquals(404, (failure as EplDownloadException).code)
        assertNull(graph.eplStore.cached(waybill.id, null))
    }

    @Test
    fun anUnreadablePhotoCompressesToNothing() {
        // Ten zero bytes do not decode as an image, so compressToJpeg returns an empty array
        // instead of throwing.
        assertEquals(0, ImageCompressor.compressToJpeg(context, Uri.fromFile(scratch("bad.jpg", ByteArray(10)))).size)
        // A 3000×2000 picture still compresses to a non-empty JPEG.
        val big = ImageCompressor.compressToJpeg(context, Uri.fromFile(scratch("ok.jpg", jpeg(3000, 2000))))
        assertTrue(big.isNotEmpty())
    }

    @Test
    fun cancelAndAwaitOnAnIdleExamReturns() = runBlocking {
        // Cancelling an id with no running upload must return rather than wait forever.
        graph.uploadManager.cancelAndAwait("nothing-running")
        val missing = File(context.filesDir, "exam_uploads/none")
        // The package directory does not exist, so the call yields a failed Result instead of an
        // exception.
        val result = graph.uploadManager.enqueueAndAwait("none", missing) {}
        assertSame(true, result.isFailure)
    }

    /** Signs in, pays for a subscription from a topped-up wallet and opens a waybill. */
    private suspend fun startWaybill(): InitiateWaybillResponse {
        val repository = graph.repository
        repository.login(StubServerRule.PHONE, StubServerRule.PIN)
        val driver = stub.driver()
        // The credit is made under the state lock through edit, before the subscription purchase
        // takes the term's price from the wallet.
        stub.edit { credit(driver, BigDecimal("100000")) }
        repository.purchaseSubscriptionTerm(repository.fetchSubscriptionOptions().terms.first().days)
        val options = repository.fetchWaybillOptions()
        // transportKind prefers the fixed kind over the first listed one. trip sets every extra
        // field to "1", or is null when the options have no extra fields.
        val request = ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest(
            transportKind = options.fixedTransportKind?.value ?: options.transportKinds.firstOrNull()?.value,
            messageKind = options.messageKinds.firstOrNull()?.value,
            trip = options.extraFields.associate { it.key to "1" }.ifEmpty { null },
        )
        return repository.initiateWaybill(request)
    }

    private fun scratch(name: String, bytes: ByteArray): File =
        File(context.cacheDir, "src_${System.nanoTime()}_$name").apply { writeBytes(bytes) }

    private fun jpeg(width: Int = 64, height: Int = 48): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // The colour is derived from the coordinates so the image has real content. For example,
        // pixel (10, 4) gets red 30 and green 20.
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, (x * 3 shl 16) or (y * 5 shl 8))
        val out = java.io.ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        return out.toByteArray()
    }
}
