/*
 * When a dialog button is clicked, saves the current page as a bookmark after 100 ms, taking the
 * title from the shared Ref that the input callback fills.
 */
package cn.obmerex.HTBrowser

import android.os.Handler
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

class DroppyMenuSaveBookmarkCallback(val owner: DroppyMenuItemListener, private val inputTitle:Ref.ObjectRef<String>) :MaterialDialog.SingleButtonCallback{
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        var handler = Handler()
        // The title is read when this delayed block runs, not at click time, so it sees whatever
        // the input callback has written by then.
        handler.postDelayed( {
            log(inputTitle.element)
            var bookmark = Bookmark()
            // The format stops at minutes, so two bookmarks saved in the same minute get identical
            // date strings.
            val format = SimpleDateFormat("yyyy-MM-dd-HH:mm")
            val date = format.format(Date())
            bookmark.date = date
            bookmark.title = inputTitle.element
            bookmark.url = owner.activity.getCurrentWebview().url
            bookmark.save()
            owner.activity.toast("已添加至书签")
        },100)

    }
}
