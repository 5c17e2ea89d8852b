/*
 * Swaps the title bar for the editable URL bar and fills it with the current URL. It then offers
 * to paste a clipboard link, focuses the field and requests the soft keyboard.
 */
package cn.obmerex.HTBrowser

import android.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class UrlBarClickListener(val activity:WebViewActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showTitleBar(false)
        activity.showUrlBar(true)
        // On the homepage the field is left empty instead of showing the homepage address.
        if (activity.getCurrentWebview().url == homepage) {
            activity.findViewById<EditText>(R.id.url_edit_text).setText("")
        } else {
            activity.findViewById<EditText>(R.id.url_edit_text).setText(activity.getCurrentWebview().url)
        }
        val clipboardStr = activity.getClipboardStr()
        // Both checks run, because `or` does not short-circuit. Text that contains a scheme
        // anywhere qualifies, not only text that starts with one.
        if (clipboardStr.contains("http://") or clipboardStr.contains("https://")) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("粘贴剪贴板中网址")
            builder.setNegativeButton("取消", NoOpClickListener)
            builder.setPositiveButton("确定", PasteClipboardClickListener(this,clipboardStr))
            builder.create().show()

        }
        activity.findViewById<EditText>(R.id.url_edit_text).requestFocus()
        val inputManager = activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(activity.findViewById<EditText>(R.id.url_edit_text), 0)

    }
}
