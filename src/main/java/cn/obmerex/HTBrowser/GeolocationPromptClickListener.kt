/*
 * Answers a WebView geolocation request for one origin. Positive grants access and retains the
 * decision, negative denies without retaining it, and any other button never invokes the callback.
 */
package cn.obmerex.HTBrowser

import android.content.DialogInterface
import android.webkit.GeolocationPermissions

class GeolocationPromptClickListener(private val callback: GeolocationPermissions.Callback, private val origin: String) : DialogInterface.OnClickListener {

    public override fun onClick(dialog: DialogInterface?, clickedButton: Int) {
        if (DialogInterface.BUTTON_POSITIVE == clickedButton) {
            // Remember the geolocation selection.
            callback.invoke(origin, true, true)
        } else if (DialogInterface.BUTTON_NEGATIVE == clickedButton) {
            callback.invoke(origin, false, false)
        }
    }
}
