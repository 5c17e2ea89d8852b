/*
 * Copies each checkbox change into a shared BooleanRef, which the dialog button callbacks read
 * later to decide whether to remember.
 */
package cn.obmerex.HTBrowser

import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

class AltOverrideUrlCheckedListener(val isRememberChecked:Ref.BooleanRef) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        isRememberChecked.element = isChecked
    }
}
