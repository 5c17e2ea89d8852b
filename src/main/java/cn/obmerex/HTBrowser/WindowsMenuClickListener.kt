/*
 * Shows the windowsMenu popup at index multiWindows.size minus one. A null menu or a null entry
 * does nothing.
 */
package cn.obmerex.HTBrowser

import android.view.View

object WindowsMenuClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val menu = windowsMenu
        if (menu == null) return
        val popup = menu[multiWindows.size - 1]
        if (popup != null) {
            popup.show()
        }
    }

}
