package cn.obmerex.HTBrowser

import android.os.Looper
import android.support.v4.app.Fragment
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Starts WebViewActivity as the launcher does, after putting the browser's process-wide window
 * state back to a fresh process's. Destroy the controller after the test: the activity stays on
 * the event bus until then.
 */
fun launchBrowser(): ActivityController<WebViewActivity> {
    currentWindowIndex = 0
    homepage = "file:///android_asset/Homepage/homepage.html"
    urlNew = homepage
    urlBack = ""
    multiWindows = arrayOf(arrayOf<Fragment>(webViewFragment()))
    multiCurrents = arrayOf(0)
    goBackHistoryIndex = arrayOf(0)
    val controller = Robolectric.buildActivity(WebViewActivity::class.java).setup()
    idle()
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The page as the renderer reports it: a touched element of the given type, then a finished load. */
fun WebView.finishLoading(hitType: Int = WebView.HitTestResult.UNKNOWN_TYPE) {
    shadowOf(this).setHitTestResult(ShadowWebView.createHitTestResult(hitType, url))
    shadowOf(this).webViewClient.onPageStarted(this, url, null)
    shadowOf(this).webChromeClient.onProgressChanged(this, 100)
    shadowOf(this).webViewClient.onPageFinished(this, url)
    idle()
}
