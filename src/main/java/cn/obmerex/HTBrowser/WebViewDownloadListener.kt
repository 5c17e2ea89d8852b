/*
 * Handles WebView download requests with a dialog that shows the guessed file name and the app's
 * external files directory. Confirming passes the URL to NotificationUtil.notificationForDLAPK.
 * The neutral button instead sends an ACTION_VIEW intent, so another app handles the download.
 * Cancel does nothing.
 */
package cn.obmerex.HTBrowser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.webkit.DownloadListener
import android.webkit.URLUtil
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class WebViewDownloadListener(
    val activity: WebViewActivity
) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // The name is guessed from the URL alone, because contentDisposition and mimetype are
        // passed as null; userAgent and contentLength are not used.
        val filename = URLUtil.guessFileName(url, null, null)
        MaterialDialog.Builder(activity)
            .title("新建下载任务")
            .content(filename + "\n将下载到\n" + activity.getExternalFilesDir(null)!!.path)
            .positiveText("确定").negativeText("取消")
            .neutralText("使用其它应用下载")
            .onNeutral(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                    activity.toast("跳转至其它应用下载")
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Unlike the scheme dialogs, no chooser is built here, so the system resolves
                    // the handler itself.
                    ContextCompat.startActivity(activity, intent, Bundle.EMPTY);
                }
            })
            .onPositive(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                    // The URL goes on still encoded, as the page gave it.
                    NotificationUtil.notificationForDLAPK(activity, url)
                }
            })
            .show()
    }
}
