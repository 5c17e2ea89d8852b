/*
 * Accepts the clipboard offer by showing a toast and writing the clipboard text into the URL
 * field, replacing the text the URL bar click put there.
 */
package cn.obmerex.HTBrowser

import android.content.DialogInterface
import android.widget.EditText

class PasteClipboardClickListener(private val owner: UrlBarClickListener, private val clipboardStr: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        owner.activity.toast("已为您粘贴剪贴板中的网址")
        owner.activity.findViewById<EditText>(R.id.url_edit_text).setText(clipboardStr)

    }
}
