/*
 * WebViewClient for one WebView that routes navigation, keeps the title bar in step with loading
 * and records finished pages as history. Taps on links go to the activity's loadUrl, and other
 * http(s) loads stay in this WebView. Other schemes look up a per-scheme choice in the "intent"
 * SharedPreferences, and then ask with a dialog, open an external chooser or do nothing. The start
 * and finish callbacks swap the reload and stop icons and update the title only when this WebView
 * is the current one. Each finished page except the homepage is saved through LitePal unless it
 * repeats the newest saved URL.
 */
package cn.obmerex.HTBrowser

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import cn.obmerex.HTBrowser.utils.NoAdWebViewClient
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.text.SimpleDateFormat
import java.util.Date
import org.litepal.crud.DataSupport

class WebViewOverrideClient(
    val activity: WebViewActivity,
    private val webView: WebView,
    context: Context,
    name: String
) : NoAdWebViewClient(context, name) {
    /**
     * This always returns true, so the WebView never loads the URL on its own; each branch below
     * loads it or hands it off explicitly.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        log(url, currentWindowIndex.toString() + "|" + activity.getCurrentWebIndex() + "开始跳转地址")
        // Whatever this WebView is loading is stopped before the URL is rerouted.
        webView.stopLoading()
        // UNKNOWN_TYPE means no touched link or image was found. Any other type goes through
        // activity.loadUrl.
        if (webView.hitTestResult.type != WebView.HitTestResult.UNKNOWN_TYPE) {
            activity.loadUrl(url, true, true)
        } else if (url.contains("http://") || url.contains("https://")) {
            log("unknown type") //不明白链接类型
            webView.loadUrl(url)
        } else {
            log("unknown webType:" + url) //不明白链接类型
            // The checkbox listener and both delayed tasks capture this local, so the tasks see
            // the box state as it is three seconds after a button tap.
            var isRememberChecked = false
            val sp = activity.getSharedPreferences("intent", Context.MODE_PRIVATE)
            // 2: 询问, 1: 总是用外部应用打开, 0: 总是忽略
            val savedChoice = sp.getInt(url.substringBefore("://"), 2)
            log(savedChoice.toString())
            // A saved 0 matches no branch, so the URL is dropped with no dialog and no load.
            when (savedChoice) {
                2 -> MaterialDialog.Builder(activity)
                    .content("网页请求调用第三方app")
                    .positiveText("确定").negativeText("取消")
                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                            val uri = Uri.parse(url)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            activity.startActivity(Intent.createChooser(intent, "选择外部应用"))
                            // The choice is saved 3000 ms after the tap, and only if the box is
                            // then checked; later URLs with this scheme go straight to the
                            // chooser.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    if (isRememberChecked) {
                                        log(url.substringBefore("://"))
                                        sp.edit().putInt(url.substringBefore("://"), 1).apply()
                                    }
                                }
                            }, 3000)
                        }
                    })
                    .onNegative(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    if (isRememberChecked) {
                                        log(url.substringBefore("://"))
                                        // Storing 0 makes later URLs with this scheme fall through
                                        // the when without any action.
                                        sp.edit().putInt(url.substringBefore("://"), 0).apply()
                                    }
                                }
                            }, 3000)
                        }
                    })
                    .checkBoxPrompt("记住选择", false, object : CompoundButton.OnCheckedChangeListener { //复选框
                        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                            // This writes the captured local that both delayed tasks read.
                            isRememberChecked = isChecked
                        }
                    }).show()
                // With 1 saved, the chooser opens directly and no dialog is shown.
                1 -> {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(Intent.createChooser(intent, "选择外部应用"))
                }
            }
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        log(url, view.id.toString() + "开始加载地址")
        // While loading, the title bar shows the URL, except on the homepage or for a tab not on
        // screen.
        if (webView.url != homepage && activity.getCurrentWebview() == webView) {
            activity.findViewById<TextView>(R.id.title_text).text = webView.url
        }
        // The icons swap back in onPageFinished, so only one of reload and stop is visible at a
        // time.
        activity.findViewById<ImageView>(R.id.title_bar_reload).visibility = View.INVISIBLE
        activity.findViewById<ImageView>(R.id.title_bar_stop).visibility = View.VISIBLE
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Only the WebView on screen sets the title text; the null check covers the case where the
        // activity has no current WebView.
        if (activity.currentWebview() != null && activity.getCurrentWebview().hashCode() == webView.hashCode()) {
            activity.findViewById<TextView>(R.id.title_text).text = webView.title
        }
        activity.findViewById<ImageView>(R.id.title_bar_reload).visibility = View.VISIBLE
        activity.findViewById<ImageView>(R.id.title_bar_stop).visibility = View.INVISIBLE
        // Every history row is loaded here, only so that the newest one can be compared.
        val savedHistory = DataSupport.findAll(WebHistory::class.java)
        if (webView.url != homepage)
            // The newest row is read at index count - 1, so with 5 rows row 4's URL is compared,
            // and loading the same page twice in a row adds one entry.
            if (savedHistory.size == 0 || savedHistory[DataSupport.count("WebHistory") - 1].url != webView.url) {
                val newHistory = WebHistory()
                // Dates are stored as text with minute precision, year first.
                val sDateFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm")
                val date = sDateFormat.format(Date())
                newHistory.date = date
                newHistory.title = webView.title
                newHistory.url = webView.url
                // save() writes the row through LitePal's DataSupport.
                newHistory.save()
            }
        super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only the view id is logged; the request and the error go to the superclass unchanged.
        log("", view?.id.toString() + "加载出错")
        super.onReceivedError(view, request, error)
    }
}
