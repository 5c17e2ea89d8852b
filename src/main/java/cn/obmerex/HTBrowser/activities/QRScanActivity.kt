package cn.obmerex.HTBrowser.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import cn.obmerex.HTBrowser.MessageEvent
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.greenrobot.eventbus.EventBus

/**
 * Takes a picture through the camera app and hands the text of the QR code in it to the browser,
 * the way the history and bookmark screens hand on a URL.
 */
class QRScanActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is still waiting for the first picture.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Without EXTRA_OUTPUT the camera app returns a small bitmap in the "data" extra.
        val bitmap = data?.getParcelableExtra<Bitmap>("data")
        val text = if (bitmap == null) null else decode(bitmap)
        if (text == null) {
            Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show()
        } else {
            EventBus.getDefault().post(MessageEvent(text))
        }
        finish()
    }

    private fun decode(bitmap: Bitmap): String? {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
        return try {
            QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            // NotFoundException, ChecksumException or FormatException: no readable code.
            null
        }
    }

    companion object {
        const val REQUEST = 1
    }
}
