/*
 * LitePal model holding one URL, defaulting to empty, in a non-null column.
 */
package cn.obmerex.HTBrowser

import org.litepal.annotation.Column

class GobackHistory(url : String="") {
    @Column(nullable = false)
    var url: String? = url
}
