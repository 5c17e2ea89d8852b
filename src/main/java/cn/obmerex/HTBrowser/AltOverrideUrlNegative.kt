/*
 * Negative-button callback for the external-app dialog. Three seconds after the tap, if the shared
 * remember flag is set, it stores 0 under the URL's scheme.
 */
package cn.obmerex.HTBrowser

import android.content.SharedPreferences
import android.os.Handler
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class AltOverrideUrlNegative(val isRememberChecked: Ref.BooleanRef, val url: String, val sp: SharedPreferences) : MaterialDialog.SingleButtonCallback{
    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
        // The flag is read when the delayed task runs, not at tap time. A URL without "://" uses
        // the whole URL as the key.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (isRememberChecked.element) {
                    log(url.substringBefore("://"))
                    sp.edit().putInt(url.substringBefore("://"), 0).apply()
                }
            }
        }, 3000)
    }
}
