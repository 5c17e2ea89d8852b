/*
 * Keeps the browser chrome and stored history in step with one WebView. For each navigation it
 * loads in place, hands off to the activity, or offers an external app. It swaps the reload and
 * stop icons as pages start and finish, and adds a history row when a finished page differs from
 * the last stored one. External-scheme decisions are remembered per scheme in the "intent"
 * preferences: 1 means open, 0 means refuse, and a missing key reads as 2, which means ask.
 */
package cn.obmerex.HTBrowser

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.text.SimpleDateFormat
import java.util.Date
import org.litepal.crud.DataSupport

/**
 * Handles navigation for one tab's WebView. Tapped links go through the activity, and other
 * http(s) navigations load in this tab. Any other scheme is sent to an external app.
 */
class WebViewActivityWebViewClient(private val activity: WebViewActivity, private val webView: WebView) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {

        log(url, "${currentWindowIndex}|${activity.getCurrentWebIndex()}开始跳转地址")
        // Stops any load in progress before deciding. Because this method returns true, the
        // WebView never continues the navigation on its own, so each branch below loads the URL,
        // hands it off, or drops it.
        webView.stopLoading()
        // UNKNOWN_TYPE means the navigation did not come from a tapped element, as with a redirect
        // or a script.
        if (webView.hitTestResult.type == WebView.HitTestResult.UNKNOWN_TYPE) {
            if (url.contains("http://") or url.contains("https://")) {
                log("unknown type")
                webView.loadUrl(url)
            } else {
                log("unknown webType:$url")
                // Whether the "remember choice" box is checked
                var promptCheck: Boolean = false
                val sp = activity.getSharedPreferences("intent", Context.MODE_PRIVATE)
                val openThirdParty = object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                        if (promptCheck) {
                            sp.edit().putInt(url.substringBefore("://"), 1).apply()
                        }
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        activity.startActivity(Intent.createChooser(intent, "选择外部应用"))
                    }
                }
                // Cancel opens nothing. It records 0 only when the remember box was checked.
                val notOpenThirdParty = object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                        if (promptCheck) {
                            sp.edit().putInt(url.substringBefore("://"), 0).apply()
                        }
                    }
                }
                val promptSettingListener = object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        promptCheck = isChecked
                    }
                }
                // If the URL has no "://" (for example "tel:123"), substringBefore returns the
                // whole URL, so the key is that full URL rather than a scheme.
                val savedChoice = sp.getInt(url.substringBefore("://"), 2)
                log(savedChoice.toString())
                // There is no branch for 0 or any other stored value, so a remembered refusal
                // drops the navigation without a prompt.
                when (savedChoice) {
                    2 -> {
                        MaterialDialog.Builder(activity).
                                content("网页请求调用第三方app").
                                positiveText("确定").
                                negativeText("取消").
                                onPositive(openThirdParty).
                                onNegative(notOpenThirdParty).
                                checkBoxPrompt("记住选择", false, promptSettingListener).
                                show()
                    }
                    1   -> {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        activity.startActivity(Intent.createChooser(intent, "选择外部应用"))
                    }
                }
            }
        } else {
            // Any hit type other than UNKNOWN_TYPE takes this path, including images and edit
            // fields.
            activity.loadUrl(url, true, true)
        }


        // Returning true stops the WebView from loading the URL itself, whichever branch ran.
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        log(url, "${view.id}开始加载地址")
        // On the homepage, or in a tab not on screen, the title bar keeps its current text.
        if (webView.url != homepage && activity.getCurrentWebview() == webView) {
            activity.findViewById<TextView>(R.id.title_text).text = webView.url
        }

        // Shows stop and hides reload for every tab, including tabs not on screen; onPageFinished
        // swaps them back.
        activity.findViewById<ImageView>(R.id.title_bar_reload).visibility = View.INVISIBLE
        activity.findViewById<ImageView>(R.id.title_bar_stop).visibility = View.VISIBLE

        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Checks the nullable accessor first, then updates the title only if the visible tab's
        // hashCode equals this client's WebView's hashCode.
        if (activity.currentWebview() != null&&activity.getCurrentWebview().hashCode()==webView.hashCode()) {
            activity.findViewById<TextView>(R.id.title_text).text = webView.title
        }
        activity.findViewById<ImageView>(R.id.title_bar_reload).visibility = View.VISIBLE
        activity.findViewById<ImageView>(R.id.title_bar_stop).visibility = View.INVISIBLE
        // Loads every history row, although only the row at index count minus one is compared
        // below.
        val savedHistory = DataSupport.findAll(WebHistory::class.java)
        if (webView.url != homepage) {
            // Only consecutive duplicates are skipped. Finishing page A twice in a row stores one
            // row, but visiting A, then B, then A stores three.
            if (savedHistory.size == 0 || savedHistory[DataSupport.count("WebHistory") - 1].url != webView.url) {
                val webHistory = WebHistory()
                val format = SimpleDateFormat("yyyy-MM-dd-HH:mm")
                val date = format.format(Date())
                webHistory.date = date
                webHistory.title = webView.title
                webHistory.url = webView.url
                webHistory.save()

            }
        }
        super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Logs the view id and passes the error on, with no change to the title bar or icons here.
        log("", "${view?.id}加载出错")
        super.onReceivedError(view, request, error)
    }
}
