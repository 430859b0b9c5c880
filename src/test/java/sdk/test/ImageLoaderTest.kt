/*
 * Checks ImageLoader backed by a LayeredImageCache. Network images are fetched once, then served
 * from memory, then from a disk file named by the MD5 of the size and URL. Local media-store
 * images are rotated by their EXIF orientation, and failed loads return empty bytes without
 * caching anything. OneImageMediaStore is the media content provider and maps the test photo's
 * path to a single row id.
 */
package sdk.test

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import com.lorvira.ImageLoader
import com.lorvira.LayeredImageCache
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaStore
import java.awt.image.BufferedImage
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The host's media store: one image row, found by its file path. */
class OneImageMediaStore : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("_id")).apply { if (args?.toList() == listOf(path)) addRow(arrayOf(7)) }
    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Set before the provider is registered; it lives in the companion object so the instance
         * Robolectric creates can read it.
         */
        var path: String? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ImageLoaderTest : SdkTestBase() {
    /**
     * Decodes the bytes and renders their size as "WxH", for example "30x20".
     */
    private fun size(png: ByteArray) = BitmapFactory.decodeByteArray(png, 0, png.size).let { "${it.width}x${it.height}" }

    @Before
    fun useTheCache() {
        ImageLoader.setContext(app)
        ImageLoader.setCache(LayeredImageCache(app))
    }

    @Test
    fun httpsImageIsLoadedThenServedFromMemoryThenFromDisk() {
        val url = server.baseUrl() + "images/30x20.png"
        // A width whose cache key has an MD5 starting with a zero digit: the key keeps all 32 digits.
        val width = (1..10_000).first { md5("${it}w.20h:$url").startsWith("0") }
        val png = ImageLoader.getImageBytes(url, width, 20)
        assertEquals("30x20", size(png))
        // The disk entry is the key's MD5 plus the ".0" suffix in the app's cache directory.
        val entry = File(app.cacheDir, md5("${width}w.20h:$url") + ".0")
        assertArrayEquals(png, entry.readBytes())
        // Memory first: the disk entry, now changed, is not read while memory holds the image.
        entry.writeBytes(byteArrayOf(2))
        assertArrayEquals(png, ImageLoader.getImageBytes(url, width, 20))
        // A new cache has an empty memory: the disk answers.
        ImageLoader.setCache(LayeredImageCache(app))
        assertArrayEquals(byteArrayOf(2), ImageLoader.getImageBytes(url, width, 20))
        // One request across all three loads: the later loads never went back to the server.
        assertEquals(1, requests("images/30x20.png").size)
    }

    @Test
    fun localMediaStoreImageIsTurnedByItsExifOrientation() {
        val photo = File(app.filesDir, "photo.jpg")
        // A 40x20 JPEG with no orientation tag yet.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // EXIF orientation 6 means the image must be turned 90 degrees clockwise to display, so
        // 40x20 should come out as 20x40.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        OneImageMediaStore.path = photo.path
        // Registers the provider under the "media" authority, so media-store queries reach
        // OneImageMediaStore.
        Robolectric.setupContentProvider(OneImageMediaStore::class.java, "media")
        // Robolectric can't decode the media store's thumbnail from a file descriptor: it hands one out.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888))
        assertEquals("20x40", size(ImageLoader.getImageBytes(photo.path, 40, 20)))
    }

    @Test
    fun failedLoadGivesEmptyBytesAndCachesNothing() {
        val missing = server.baseUrl() + "images/0x0.png"
        repeat(2) { assertEquals(0, ImageLoader.getImageBytes(missing, 1, 1).size) }
        // Two requests for two loads, so the failed first load cached nothing the second could
        // use.
        assertEquals(2, requests("images/0x0.png").size)
        assertFalse(File(app.cacheDir, md5("1w.1h:$missing") + ".0").exists())
        // A local path to a file that does not exist also gives empty bytes.
        assertEquals(0, ImageLoader.getImageBytes(File(app.filesDir, "none.jpg").path, 1, 1).size)
        // A server that takes the connection but never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val url = "http://${silent.inetAddress.hostAddress}:${silent.localPort}/a.png"
            // Loads on another thread so a hang is bounded: get() throws a TimeoutException after
            // 30 seconds instead of blocking the test.
            val load = Executors.newSingleThreadExecutor().submit(Callable { ImageLoader.getImageBytes(url, 1, 1) })
            assertEquals(0, load.get(30, TimeUnit.SECONDS).size)
        }
    }

    /**
     * BigInteger(1, ...) reads the digest as positive and drops its leading zero digits; "%032x"
     * pads back to 32 hex digits, so a digest starting 0x0a prints as "0a...".
     */
    private fun md5(s: String) = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))
}
