/*
 * Checks that choices made in the settings screen change how the browser sets up pages, and that
 * the QR scan screen turns a camera picture into a page load or a toast. Settings are reached as a
 * user reaches them, through the popup of a long press on a link. Each preference is set by
 * calling its change listener and then storing the value, as the preference's own UI does. The QR
 * tests answer the scan screen's camera request with a made bitmap, a blank one, none, or a
 * cancel.
 */
package cn.obmerex.HTBrowser

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import cn.obmerex.HTBrowser.activities.QRScanActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsQrTest {
    private lateinit var controller: ActivityController<WebViewActivity>
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /** Long press on a link, then the settings tile of the popup. */
    private fun openSettings(): SettingsActivity {
        val page = activity.getCurrentWebview()
        // The hit result reports a link under the touch, which the long-press handler reads.
        page.finishLoading(WebView.HitTestResult.SRC_ANCHOR_TYPE)
        // WebView.performLongClick goes to the (absent) renderer; run the listener the app set.
        shadowOf(page).onLongClickListener.onLongClick(page)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<ImageView>(R.id.touch23).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        // The start is only recorded, so the screen is built from that intent to give
        // SettingsActivity its extras.
        return Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
    }

    /** Sets a preference as its dialog or checkbox does. */
    private fun SettingsActivity.set(key: String, value: Any) {
        val pref: Preference = findPreference(key)
        // A listener that returns false rejects the value, and then nothing is stored, as with a
        // real preference.
        if (pref.onPreferenceChangeListener?.onPreferenceChange(pref, value) == false) return
        // Preference types other than these three are left unchanged.
        when (pref) {
            is ListPreference -> pref.value = value as String
            is EditTextPreference -> pref.text = value as String
            is CheckBoxPreference -> pref.isChecked = value as Boolean
        }
    }

    private fun newPage(): WebView {
        // Values set earlier are checked on whatever page is current after this load.
        activity.loadUrl("http://x.example")
        idle()
        return activity.getCurrentWebview()
    }

    @Test
    fun pcUserAgentAndFontSizeApplyToNewPages() {
        controller = launchBrowser()
        val settings = openSettings()
        settings.set("WebViewUAS", "PC")
        settings.set("WebViewFontSize", "20")
        val web = newPage().settings
        assertEquals(activity.getString(R.string.ua_pc), web.userAgentString)
        assertEquals(20, web.defaultFontSize)
    }

    @Test
    fun adBlockAndJavaScriptOffApplyToNewPages() {
        controller = launchBrowser()
        val first = activity.getCurrentWebview()
        assertTrue(shadowOf(first).webViewClient is WebViewOverrideClient)
        assertTrue(first.settings.javaScriptEnabled)
        val settings = openSettings()
        settings.set("WebViewADBlock", false)
        settings.set("WebViewJS", false)
        val page = newPage()
        assertTrue(shadowOf(page).webViewClient is WebViewActivityWebViewClient)
        assertEquals(false, page.settings.javaScriptEnabled)
    }

    @Test
    fun iosAndCustomUserAgents() {
        controller = launchBrowser()
        val settings = openSettings()
        settings.set("WebViewUAS", "IOS")
        assertEquals(activity.getString(R.string.ua_ios), newPage().settings.userAgentString)
        // The custom agent text is checked only at the next load, so the mode can be set before
        // the text.
        settings.set("WebViewUAS", "custom")
        settings.set("WebViewUA", "Custom/1.0")
        assertEquals("Custom/1.0", newPage().settings.userAgentString)
    }

    private fun qrBitmap(text: String): Bitmap {
        // Margin 4 leaves a quiet zone four modules wide. Each module is drawn black or white on a
        // bitmap the size of the matrix.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, mapOf(EncodeHintType.MARGIN to 4))
        val bitmap = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until m.height) for (x in 0 until m.width)
            bitmap.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        return bitmap
    }

    /** Opens the QR screen and answers its camera request. */
    private fun scan(start: Intent, resultCode: Int, result: Intent?) {
        val qr = Robolectric.buildActivity(QRScanActivity::class.java, start).setup().get()
        // On creation the scan screen asks the camera for a picture; the test takes that request
        // and answers it.
        val camera = shadowOf(qr).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The picture comes back as the "data" bitmap extra, the form ACTION_IMAGE_CAPTURE uses
        // when no output file is given.
        shadowOf(qr).receiveResult(camera.intent, resultCode, result)
        idle()
        assertTrue(qr.isFinishing)
    }

    @Test
    fun qrPictureFromMenuOpensItsUrl() {
        controller = launchBrowser()
        activity.findViewById<ImageView>(R.id.menu_bar_menu).performClick(); idle()
        activity.findViewById<View>(R.id.QRCode).performClick(); idle()
        val start = shadowOf(activity).nextStartedActivity
        assertEquals(QRScanActivity::class.java.name, start.component?.className)
        // The browser is paused while the scan screen runs and resumed afterward, as in use,
        // before its page is checked.
        controller.pause()
        scan(start, Activity.RESULT_OK, Intent().putExtra("data", qrBitmap("https://qr.example/p?q=1")))
        controller.resume(); idle()
        assertEquals("https://qr.example/p?q=1", activity.getCurrentWebview().url)
    }

    @Test
    fun blankPictureNoPictureAndCancelToast() {
        controller = launchBrowser()
        val start = Intent(activity, QRScanActivity::class.java)
        // An all-white picture holds no code to find.
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        scan(start, Activity.RESULT_OK, Intent().putExtra("data", blank))
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast())
        // A result with no "data" extra gives the same toast as a blank picture.
        scan(start, Activity.RESULT_OK, Intent())
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast())
        scan(start, Activity.RESULT_CANCELED, null)
        assertEquals("已取消", ShadowToast.getTextOfLatestToast())
    }
}
