/*
 * Stores the text typed into a MaterialDialog input field in a shared Ref holder, where another
 * callback reads it later.
 */
package cn.obmerex.HTBrowser

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class DroppyMenuInputCallback(val inputTitle:Ref.ObjectRef<String>) : MaterialDialog.InputCallback {
    override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
        inputTitle.element = input.toString()
        log("输入的是："+input)
        log(inputTitle.element)
    }
}
