/*
 * A pick stores a one-shot closure in pending, registers the lifecycle listener, and starts the
 * camera or gallery Activity with REQUEST_CODE. When the Activity result with that code arrives,
 * the closure runs once and either reports a cancel or encodes the picture. Only one pick is held
 * at a time: a second pick made before the first result replaces the closure, so only the latest
 * listener is answered.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import java.io.ByteArrayOutputStream

/**
 * Takes a picture from the camera or the gallery through the game's Activity, scales its long side
 * down to maxLongSize, compresses it (JPEG or PNG, quality) and hands it on base64-encoded.
 */
object HivePicture {
    /**
     * Marks this module's Activity results; results with any other request code are ignored.
     */
    private const val REQUEST_CODE = 0x4850

    interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    private var pending: ((Activity, Int, Intent?) -> Unit)? = null

    private val lifecycle = object : OnActivityLifecycle {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_CODE) return
            // Cleared before the call, so a repeated result with this code does nothing.
            val callback = pending ?: return
            pending = null
            callback(activity, resultCode, data)
        }
    }

    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) =
        pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE), maxLongSize, outputFileType, quality, listener)

    fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) =
        pick(Intent(Intent.ACTION_PICK).setType("image/*"), maxLongSize, outputFileType, quality, listener)

    private fun pick(intent: Intent, maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveActivity.registerHiveActivityLifecycleListeners(lifecycle)
        pending = { activity, resultCode, data ->
            if (resultCode != Activity.RESULT_OK) {
                // Any result other than RESULT_OK, including a cancel, reports a cancel with a
                // null string.
                listener.onHivePictureResult(ResultAPI(ResultAPI.Code.SocialCancelDismissDialog, "Picture canceled"), null)
            } else {
                try {
                    listener.onHivePictureResult(ResultAPI(), encode(activity, data, maxLongSize, outputFileType, quality))
                } catch (e: Exception) {
                    LoggerImpl.w(SocialHive.TAG, "[HivePicture] $e")
                    listener.onHivePictureResult(ResultAPI(ResultAPI.Code.SocialFailPictureEncode, e.toString()), null)
                }
            }
        }
        HiveActivity.recentActivity.startActivityForResult(intent, REQUEST_CODE)
    }

    // The gallery answers with a content Uri, the camera with a thumbnail in the "data" extra.
    private fun encode(activity: Activity, data: Intent?, maxLongSize: Int, outputFileType: String, quality: Int): String {
        // Tries the content Uri first, then the Bitmap extra; if neither gives a picture, the
        // exception below is thrown and pick turns it into an encode failure.
        val picture = data?.data?.let { uri -> activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
            ?: data?.extras?.get("data") as? Bitmap
            ?: throw IllegalStateException("no picture in the result")
        // Scaling goes by the long side: 4000x3000 with maxLongSize 1000 gives a scale of 0.25 and
        // a 1000x750 picture. A scale of 1 or more keeps the picture as it is, so it is never
        // enlarged, and each side stays at least 1 pixel.
        val scale = maxLongSize.toFloat() / maxOf(picture.width, picture.height)
        val scaled = if (scale >= 1f) picture else
            Bitmap.createScaledBitmap(picture, maxOf(1, (picture.width * scale).toInt()), maxOf(1, (picture.height * scale).toInt()), true)
        // Any type other than PNG, in any letter case, gives JPEG.
        val format = if (outputFileType.equals("PNG", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val bytes = ByteArrayOutputStream()
        scaled.compress(format, quality, bytes)
        // NO_WRAP leaves out line breaks, giving one continuous string.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }
}
