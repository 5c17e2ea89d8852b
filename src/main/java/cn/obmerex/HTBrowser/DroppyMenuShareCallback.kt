/*
 * When a dialog button is clicked, waits 50 ms and then opens a chooser for an ACTION_SEND intent
 * that carries the shared message prefix followed by the current page URL.
 */
package cn.obmerex.HTBrowser

import android.content.Intent
import android.os.Handler
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class DroppyMenuShareCallback(val owner: DroppyMenuItemListener, private val message:Ref.ObjectRef<String>) :MaterialDialog.SingleButtonCallback{
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        val handler = Handler()
        handler.postDelayed({
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/*"
            share.putExtra(Intent.EXTRA_SUBJECT, "Share")
            // With the checkbox unchecked only the URL is sent. With it checked, the text is the
            // title, a colon and a newline, then the URL.
            share.putExtra(Intent.EXTRA_TEXT, message.element + owner.activity.getCurrentWebview().url)
            share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            owner.activity.startActivity(Intent.createChooser(share, owner.activity.getTitle()))
        }, 50)
    }
}
