/*
 * Reads the hit test result of the element under a long press on the WebView and acts by its type.
 * A plain link opens a DialogPopup built from the WebView's context. The method returns true
 * whenever it runs, so the long press is consumed and the WebView's default long-press handling is
 * skipped, even for types whose branch is empty.
 */
package cn.obmerex.HTBrowser

import android.app.Activity
import android.view.View
import android.webkit.WebView

class WebViewLongClickListener(private val webView: WebView) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        val hitTestResult = webView.hitTestResult
        if (hitTestResult != null) {
            // Only the image and link types log anything, and a link also opens the tile menu.
            // Every other type does nothing.
            when (hitTestResult.type) {
                WebView.HitTestResult.PHONE_TYPE -> {
                }
                WebView.HitTestResult.EMAIL_TYPE -> {
                }
                WebView.HitTestResult.GEO_TYPE -> {
                }
                WebView.HitTestResult.IMAGE_TYPE -> {
                    log("图片")
                }
                WebView.HitTestResult.SRC_ANCHOR_TYPE               -> {
                    log("超链接")
                    // The cast throws ClassCastException if the WebView was created with a context
                    // that is not an Activity.
                    DialogPopup(webView.context as Activity, webView).showPopupWindow()
                }
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE         -> {
                    log("带超链接的图片")
                }
                WebView.HitTestResult.ANCHOR_TYPE                   -> {
                }
                WebView.HitTestResult.IMAGE_ANCHOR_TYPE             -> {
                    log("图片")
                }
                WebView.HitTestResult.UNKNOWN_TYPE                  -> {
                }
                WebView.HitTestResult.EDIT_TEXT_TYPE -> {
                }
            }
        }
        return true
    }

}
