/*
 * Checks the history and bookmark screens reached from the browser's menu panel. Entries are
 * stored through LitePal, listed newest first under day headers, opened in the browser by a tap,
 * and deleted one at a time by a long press or all at once, each after a confirm dialog. The list
 * tests seed one entry dated 2018-03-05 and add the rest by visiting pages today. A last test
 * round-trips UTF-8 text through History's file helpers.
 */
package cn.obmerex.HTBrowser

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView
import se.emilsjolander.stickylistheaders.WrapperView

@RunWith(RobolectricTestRunner::class)
class HistoryBookmarkTest {
    private lateinit var controller: ActivityController<WebViewActivity>
    private val browser get() = controller.get()
    private val old = "http://old.example/"

    @After
    fun tearDown() {
        // The file round-trip test never launches the browser, so the controller may be unset.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun visit(url: String) {
        browser.loadUrl(url); idle()
        browser.getCurrentWebview().finishLoading()
    }

    /** Opens the menu panel, taps a row and opens the screen it started, if any. */
    private fun <T : Activity> menu(row: Int, screen: Class<T>): T? {
        // Cleared so that an activity started earlier cannot be taken for the one this row starts;
        // a row that starts none gives null.
        shadowOf(browser).clearNextStartedActivities()
        browser.findViewById<View>(R.id.menu_bar_menu).performClick(); idle()
        browser.findViewById<View>(row).performClick(); idle()
        val intent = shadowOf(browser).nextStartedActivity ?: return null
        return Robolectric.buildActivity(screen, intent).setup().get().also { idle() }
    }

    private fun list(screen: Activity) = screen.findViewById<ExpandableStickyListHeadersListView>(R.id.list)

    private fun rows(screen: Activity): List<WrapperView> {
        idle()
        // Only the rows the list has laid out are children here; idling first lets the adapter's
        // latest data reach them.
        val rows = list(screen).wrappedList
        return (0 until rows.childCount).map { rows.getChildAt(it) as WrapperView }
    }

    private fun text(v: View?, id: Int) = v?.findViewById<TextView>(id)?.text?.toString()

    /** Newest first, a header per day, and a tap on the old day's header hides then shows just its row. */
    private fun checkList(screen: Activity, vararg urls: String) {
        val rows = rows(screen)
        assertEquals(urls.toList(), rows.map { text(it.item, R.id.item_url) })
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // Only the first row of each day carries a header: today's on row 0, none on row 1, the
        // seeded day's on row 2.
        assertEquals(listOf(today, null, "2018-03-05"), rows.map { (it.header as TextView?)?.text?.toString() })
        for (hidden in listOf(true, false)) {
            rows[2].header.performClick()
            // Collapsing and expanding are animated, so the looper runs a second of time before
            // visibility is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(hidden, list(screen).isHeaderCollapsed(20180305))
            assertEquals(listOf(View.VISIBLE, View.VISIBLE, if (hidden) View.GONE else View.VISIBLE),
                rows.map { it.item.visibility })
        }
    }

    private fun tap(screen: Activity, position: Int) {
        val row = rows(screen)[position]
        list(screen).wrappedList.performItemClick(row, position, position.toLong())
        assertTrue(screen.isFinishing)
        // The list screen has finished; pausing and resuming the browser brings it back to the
        // front before its URL is checked.
        controller.pause().resume(); idle()
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    private fun longPress(screen: Activity, position: Int) {
        rows(screen)[position].performLongClick(); confirm()
    }

    @Test
    fun historyScreenListsTapsDeletesAndDeletesAll() {
        WebHistory().apply { date = "2018-03-05-09:30"; title = "old"; url = old }.save()
        controller = launchBrowser()
        visit("http://a.example")
        visit("http://b.example")
        var screen = menu(R.id.history, History::class.java)!!
        checkList(screen, "http://b.example", "http://a.example", old)
        longPress(screen, 0)
        // Row 0 was b, the newest, so only old and a remain.
        assertEquals(listOf(old, "http://a.example"), DataSupport.findAll(WebHistory::class.java).map { it.url })
        // After the deletion the list is a, old, so position 1 is the seeded entry.
        tap(screen, 1)
        assertEquals(old, browser.getCurrentWebview().url)

        screen = menu(R.id.history, History::class.java)!!
        screen.findViewById<View>(R.id.history_delete_all).performClick(); confirm()
        assertTrue(screen.isFinishing)
        // With the history empty, the menu row starts no screen and shows a toast instead.
        assertNull(menu(R.id.history, History::class.java))
        assertEquals("没有历史记录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bookmarksAddedFromTheMenuAreListedTappedAndDeleted() {
        controller = launchBrowser()
        assertNull(menu(R.id.bookmark, bookMarkActivity::class.java))
        assertEquals("没有书签", ShadowToast.getTextOfLatestToast())
        Bookmark().apply { date = "2018-03-05-09:30"; title = "old"; url = old }.save()
        // a is bookmarked twice, first unnamed, then named 甲. The list below has a single a row on
        // top, so the second save replaces the first instead of adding a row.
        for ((url, name) in listOf("http://a.example" to "", "http://b.example" to "", "http://a.example" to "甲")) {
            visit(url)
            menu(R.id.addBookmark, Activity::class.java)
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            if (name != "") dialog.inputEditText!!.setText(name)
            dialog.getActionButton(DialogAction.POSITIVE).performClick(); idle()
        }
        var screen = menu(R.id.bookmark, bookMarkActivity::class.java)!!
        checkList(screen, "http://a.example", "http://b.example", old)
        // An unnamed bookmark is listed with its URL as title, as b shows.
        assertEquals(listOf("甲", "http://b.example", "old"), rows(screen).map { text(it.item, R.id.item_title) })
        tap(screen, 2)
        assertEquals(old, browser.getCurrentWebview().url)

        screen = menu(R.id.bookmark, bookMarkActivity::class.java)!!
        longPress(screen, 0)
        assertEquals(listOf(old, "http://b.example"), DataSupport.findAll(Bookmark::class.java).map { it.url })
        // Rows are read again each time: the list is now b, old, so position 1 removes old and
        // position 0 then removes b, leaving the screen empty and finishing.
        longPress(screen, 1)
        longPress(screen, 0)
        assertEquals(0, DataSupport.count("Bookmark"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun historySaveFileReadFileRoundTripUtf8() {
        val history = Robolectric.buildActivity(History::class.java).setup().get()
        history.SaveFile("notes", "历史记录 — a longer first text")
        // The shorter second text replaces the first with no leftover tail, and a file never
        // written reads as an empty string.
        history.SaveFile("notes", "历史记录")
        assertEquals("历史记录", history.ReadFile("notes"))
        assertEquals("", history.ReadFile("missing"))
    }
}
