package cn.obmerex.HTBrowser

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * The dimmed backdrop that fades in behind MenuFragment while the menu is open.
 */
class MenuBarFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.menu_bar_fragment, container, false)
    }
}
