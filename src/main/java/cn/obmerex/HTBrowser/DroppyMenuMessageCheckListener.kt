/*
 * Sets a shared message prefix from a checkbox. Checking it sets the prefix to the current page
 * title plus a colon and a newline, and unchecking it resets the prefix to an empty string.
 */
package cn.obmerex.HTBrowser

import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

class DroppyMenuMessageCheckListener(val owner: DroppyMenuItemListener, private val message:Ref.ObjectRef<String>) :CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            message.element = owner.activity.getCurrentWebview().title + ":" + "\n"
        } else {
            message.element = ""
        }
    }
}
