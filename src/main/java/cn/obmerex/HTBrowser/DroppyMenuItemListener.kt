package cn.obmerex.HTBrowser

/**
 * Owner of the drop-down menu's dialog callbacks, which reach the browser through activity.
 */
class DroppyMenuItemListener(val activity: WebViewActivity)
