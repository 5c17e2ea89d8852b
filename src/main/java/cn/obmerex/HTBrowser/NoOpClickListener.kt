package cn.obmerex.HTBrowser

import android.content.DialogInterface

/**
 * This holds no state, so one shared instance serves every dialog.
 */
object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // no op, just close the dialog
    }
}
