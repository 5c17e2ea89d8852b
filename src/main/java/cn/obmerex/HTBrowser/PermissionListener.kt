/*
 * Permission result listener whose granted and denied handlers both do nothing.
 */
package cn.obmerex.HTBrowser

import com.mylhyl.acp.AcpListener

class PermissionListener : AcpListener {
    override fun onDenied(permissions: MutableList<String>?) {

    }

    override fun onGranted() {

    }
}
