package kr.meltetia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

internal fun image(format: String) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

// Answers the photo picker the activity started with a content uri whose bytes the shadow resolver serves.
internal fun Activity.receivePickedPhoto(name: String, bytes: ByteArray) {
    val uri = Uri.parse("content://media.test/$name")
    shadowOf(contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
    val shadow = shadowOf(this)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}
