package com.lorvira

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

// simple image loading and caching
object ImageLoader {
  private lateinit var cache: ImageCache
  private lateinit var context: Context

  /**
   * The pool has one thread per available processor.
   */
  private val executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())

  private val idCache = HashMap<String, Number>()
  private val thumbnailOptions = BitmapFactory.Options()

  private val handler = Handler(Looper.getMainLooper())

  /**
   * Gives the _ID of the first MediaStore image whose DATA column equals the path, or null when no
   * row matches or the query returns no cursor.
   */
  private fun queryMediaId(path: String): Number? {
    val columns = arrayOf(MediaStore.Images.Media._ID)

    val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, "${MediaStore.Images.Media.DATA}=?", arrayOf(path), null)

    var id: Number? = null
    if (cursor != null && cursor.moveToFirst()) {
      id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))
      cursor.close()
    } else {
      cursor?.close()
    }

    return id
  }

  /**
   * Only the three rotation tags change the angle; flips, NORMAL and a missing tag leave an
   * identity matrix at 0 degrees.
   */
  private fun exifRotationMatrix(path: String): Matrix {
    val exif = ExifInterface(path)
    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

    var degrees = 0f
    when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_180 ->
        degrees = 180f
      ExifInterface.ORIENTATION_ROTATE_90 ->
        degrees = 90f
      ExifInterface.ORIENTATION_ROTATE_270 ->
        degrees = 270f
    }

    val matrix = Matrix()
    matrix.postRotate(degrees)
    return matrix
  }

  private fun loadThumbnail(path: String): Bitmap? {
    val id = idCache.get(path) ?: queryMediaId(path)

    if (id == null) {
      return null
    }

    val matrix = exifRotationMatrix(path)

    val bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, id.toLong(), MediaStore.Images.Thumbnails.MICRO_KIND, thumbnailOptions)
    // With a 90 or 270 degree matrix, the width and height of the result are swapped.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
  }

  private fun loadBitmap(src: String): Bitmap? {
    Log.d("load-image", "loading image: $src")

    var bitmap: Bitmap? = null

    try {
      if (src.startsWith("http://", true) || src.startsWith("https://", true)) {
        val connection = URL(src).openConnection() as HttpURLConnection
        // A server that takes the connection but never answers fails the load after 10 s.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
          bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
          connection.disconnect()
        }
      } else {
        bitmap = loadThumbnail(src)
      }
    } catch (e: Exception) {
      // Any failure here, such as a bad URL, an unreadable file or a timeout, is printed, and the
      // method returns null.
      e.printStackTrace()
    }

    return bitmap
  }

  private fun fetchAndCache(src: String, key: String): ByteArray {
    val bitmap = loadBitmap(src)
    // A failed load returns an empty array and caches nothing, so the next call for that key tries
    // again.
    var bytes = ByteArray(0)

    if (bitmap != null) {
      bytes = toPngBytes(bitmap)
      cache.put(key, bytes)
    }

    return bytes
  }

  // TODO provide caller with error if network load fails
  fun toPngBytes(bitmap: Bitmap): ByteArray {
    val stream = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    return stream.toByteArray()
  }

  fun getImageBytes(src: String, width: Int, height: Int): ByteArray {
    // For example, width 64, height 48 and "a.jpg" give the key "64w.48h:a.jpg". Width and height
    // only shape the key, and the image is never scaled to them.
    val cacheKey = "${width}w.${height}h:$src"
    val cachedImage = cache.get(cacheKey)

    if (cachedImage != null) {
      return cachedImage
    } else {
      val future = executorService.submit(Callable<ByteArray> {
        fetchAndCache(src, cacheKey)
      })

      // Blocks the calling thread until the load finishes.
      return future.get()
    }
  }

  fun setCache(cache: ImageCache) {
    this.cache = cache
  }

  fun setContext(context: Context) {
    this.context = context
  }
}
