package cn.obmerex.HTBrowser

import android.support.v4.app.Fragment
import com.elvishew.xlog.XLog
import com.shehabic.droppy.DroppyMenuPopup

var currentWindowIndex = 0
var windowsMenu: Array<DroppyMenuPopup>? = null
var homepage = "file:///android_asset/Homepage/homepage.html"
val homepageFrag = webViewFragment()
var arrayFrag: Array<Fragment> = arrayOf(homepageFrag)// 当前选项卡列表
var urlNew = "file:///android_asset/Homepage/homepage.html"

/**
 * multiWindows, multiCurrents and goBackHistoryIndex are parallel, so index i in each describes
 * the same window.
 */
var multiWindows: Array<Array<Fragment>> = arrayOf(arrayFrag)// 选项卡状态
var multiCurrents = arrayOf(0)// 当前选项卡
var goBackHistoryIndex = arrayOf(0)// 选项卡在返回历史中的位置
var urlBack = ""
var menuFrag = MenuFragment()// 初始化菜单
var menuBarFrag = MenuBarFragment()// 初始化菜单


/**
 * Levels 3 to 6 map to debug, info, warn and error, and any other level logs nothing.
 */
fun log(str: String, tag: String = "Obmerex", importance: Int = 3) {
    when (importance) {
        3 -> XLog.d(str)
        4 -> XLog.i(str)
        5 -> XLog.w(str)
        6 -> XLog.e(str)
        else -> {
        }
    }
}
