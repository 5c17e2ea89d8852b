/*
 * Positive-button callback for the external-app dialog. It opens the URL with an ACTION_VIEW
 * intent through a system chooser. Three seconds later, if the shared remember flag is set, it
 * stores 1 under the URL's scheme.
 */
package cn.obmerex.HTBrowser

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class AltOverrideUrlPositive(val owner:WebViewOverrideClient, val url:String, val isRememberChecked: Ref.BooleanRef, val sp: SharedPreferences) : MaterialDialog.SingleButtonCallback  {
    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Only the owner's activity is used, to start the chooser.
        owner.activity.startActivity(Intent.createChooser(intent, "选择外部应用"))
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (isRememberChecked.element) {
                    log(url.substringBefore("://"))
                    sp.edit().putInt(url.substringBefore("://"), 1).apply()
                }
            }
        }, 3000)
    }
}
