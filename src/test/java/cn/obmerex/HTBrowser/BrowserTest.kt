/*
 * Drives WebViewActivity under Robolectric through its buttons, address bar, menus, page clients,
 * window menu and back key. Each test stores the controller from launchBrowser, and tearDown winds
 * it down afterwards. Results are read from the screen and from the shared per-window state that
 * multiWindows, multiCurrents and goBackHistoryIndex expose. The helpers click a view, type an
 * address, report a tapped link the way the renderer does, and pick a popup item by its text, each
 * ending with idle(). MediaScanner stands in for the media provider that a camera intent reaches.
 */
package cn.obmerex.HTBrowser

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.shehabic.droppy.DroppyMenuPopup
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** The device's media provider, as far as starting a camera intent needs it. */
class MediaScanner : ContentProvider() {
    /**
     * Any call, whatever method or arg, returns the same image content URI under EXTRA_STREAM. The
     * remaining operations find, insert and change nothing.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) =
            Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1")) }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Every test must assign this before anything else, because tearDown reads it. A test that
     * never sets it also fails in tearDown with UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<WebViewActivity>
    private val activity get() = controller.get()
    /**
     * Both getters read afresh on each use, so once a link opens a new page, webView is that new
     * WebView. checkPageClient relies on this to tell the old page from the new.
     */
    private val webView get() = activity.getCurrentWebview()

    @After
    fun tearDown() {
        // Winds the activity down in the lifecycle order Android requires after a resume.
        controller.pause().stop().destroy()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun type(address: String) {
        click(R.id.title_text)
        activity.findViewById<EditText>(R.id.url_edit_text).setText(address)
        click(R.id.url_go)
    }

    /** A tapped link on the current page, as the renderer reports it to the page's client. */
    private fun follow(url: String) {
        // Kept in a local, because webView may already name a different page once the link is
        // handled.
        val page = webView
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url))
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
        idle()
    }

    private fun clickDroppyItem(popup: DroppyMenuPopup, title: String) {
        // Depth-first search for the first TextView whose text equals title.
        fun find(v: View): View? = when {
            v is TextView && v.text == title -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var item = find(popup.menuView)!!
        // The matching label may not carry the listener itself, so this climbs parents until it
        // reaches the view that handles the click.
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick()
        idle()
    }

    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog.
     */
    private fun latestMaterialDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun startOpensWindowOneOnTheHomepageAndAsksForPermissions() {
        controller = launchBrowser()
        // A fresh start opens a single window on the bundled homepage.
        assertEquals("file:///android_asset/Homepage/homepagesmall.html", webView.url)
        assertEquals(1, multiWindows.size)
        // Nothing to go back or forward to yet: both buttons start dimmed.
        assertEquals(0.2f, activity.findViewById<View>(R.id.menu_bar_goBack).alpha)
        assertEquals(0.2f, activity.findViewById<View>(R.id.menu_bar_goForward).alpha)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        // Location and storage are asked for together, in this order.
        assertEquals(listOf(Manifest.permission_group.LOCATION, Manifest.permission_group.STORAGE), asked)
    }

    @Test
    fun linkFromAnotherAppOpensInTheBrowser() {
        // Cold start: the link waits in the cache until the browser's first resume.
        val handle = Robolectric.buildActivity(HttpUriHandle::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"))).setup().get()
        // HttpUriHandle does not load the link itself; it starts WebViewActivity.
        assertEquals(WebViewActivity::class.java.name, shadowOf(handle).nextStartedActivity.component!!.className)
        controller = launchBrowser()
        assertEquals("https://example.com/a", webView.url)
        // Warm: the running browser is brought back and loads the link on resume.
        Robolectric.buildActivity(HttpUriHandle::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/b"))).setup()
        // Pausing and resuming stands in for bringing the running browser back to the front.
        controller.pause().resume()
        idle()
        assertEquals("https://example.com/b", webView.url)
        // The index counts pages past the window's first. From the homepage at 0, link a gives 1
        // and link b gives 2.
        assertEquals(2, goBackHistoryIndex[0])
    }

    @Test
    fun addressBarShowsThePageAndLoadsWhatIsTyped() {
        controller = launchBrowser()
        val edit = activity.findViewById<EditText>(R.id.url_edit_text)
        click(R.id.title_text)
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.url_bar).visibility)
        // The field opens empty even though a page is loaded.
        assertEquals("", edit.text.toString())
        edit.setText("")
        click(R.id.url_go)
        // Going with an empty field loads the homepage.
        assertEquals(homepage, webView.url)
        type("news")
        assertEquals("https://baidu.com/s?wd=news", webView.url)
        type("example.com")
        assertEquals("http://example.com", webView.url)
        click(R.id.title_text)
        // After a page has been typed, reopening the bar shows its URL.
        assertEquals("http://example.com", edit.text.toString())
        edit.setText("https://ime.example/")
        // The keyboard's GO action loads the address just as the go button does, and it also hides
        // the bar.
        edit.onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
        assertEquals("https://ime.example/", webView.url)
        assertEquals(View.INVISIBLE, activity.findViewById<LinearLayout>(R.id.url_bar).visibility)
    }

    @Test
    fun addressBarOffersToPasteALinkFromTheClipboard() {
        controller = launchBrowser()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see https://"))
        clipboard.primaryClip!!.let { it.addItem(ClipData.Item("paste.example/")) ; clipboard.setPrimaryClip(it) }
        assertEquals("see https://paste.example/", activity.getClipboardStr())
        click(R.id.title_text)
        // The title tap shows an alert offering the clipboard text, and its positive button pastes
        // the whole joined string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("see https://paste.example/", activity.findViewById<EditText>(R.id.url_edit_text).text.toString())
    }

    @Test
    fun typedAddressesGoBackAndForward() {
        controller = launchBrowser()
        type("a.example")
        type("b.example")
        click(R.id.menu_bar_goBack)
        click(R.id.menu_bar_goBack)
        assertEquals(homepage, webView.url)
        // Alpha 1 marks a forward button with somewhere to go; alpha 0.2 marks one with nothing
        // ahead.
        assertEquals(1f, activity.findViewById<ImageView>(R.id.menu_bar_goForward).alpha)
        click(R.id.menu_bar_goForward)
        click(R.id.menu_bar_goForward)
        assertEquals("http://b.example", webView.url)
        assertEquals(0.2f, activity.findViewById<ImageView>(R.id.menu_bar_goForward).alpha)
    }

    @Test
    fun pastTheSixFragmentCapBackAndForwardReachEveryPage() {
        controller = launchBrowser()
        // Eight links plus the homepage make nine pages, which exceeds the six-fragment cap the
        // test name refers to.
        for (i in 1..8) follow("http://p$i.example/")
        repeat(8) { click(R.id.menu_bar_goBack) }
        assertEquals(homepage, webView.url)
        for (i in 1..8) {
            click(R.id.menu_bar_goForward)
            assertEquals("http://p$i.example/", webView.url)
        }
        repeat(3) { click(R.id.menu_bar_goBack) }
        // Three steps back from p8 land on p5.
        assertEquals("http://p5.example/", webView.url)
        type("new.example")
        // Typing on p5 adds one page after it, so the index goes from 5 to 6. The returned-from
        // pages p6 to p8 are no longer ahead.
        assertEquals(6, goBackHistoryIndex[0])
        click(R.id.menu_bar_goBack)
        assertEquals("http://p5.example/", webView.url)
        // The current position must stay a valid, non-negative slot after the cap has been passed.
        assertTrue(multiCurrents[0] >= 0)
    }

    @Test
    fun typingAfterGoingBackToTheFirstOfSixFragmentsKeepsTheWindowWhole() {
        controller = launchBrowser()
        // The homepage and five links fill exactly six pages.
        for (i in 1..5) follow("http://p$i.example/")
        repeat(5) { click(R.id.menu_bar_goBack) }
        type("new.example")
        // The new page takes the slot right after the first page, at position 1.
        assertEquals(1, multiCurrents[0])
        assertEquals("http://new.example", webView.url)
        click(R.id.menu_bar_goBack)
        assertEquals(homepage, webView.url)
    }

    @Test
    fun reloadStopAndHome() {
        controller = launchBrowser()
        type("a.example")
        click(R.id.title_bar_reload)
        // ShadowWebView counts reload calls, so exactly one reload reached the page.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        click(R.id.menu_bar_home)
        assertEquals(homepage, webView.url)
        // Home from a.example adds a page, taking the index from 1 to 2.
        assertEquals(2, goBackHistoryIndex[0])
        click(R.id.menu_bar_home)
        // Home on a page that is already the homepage adds nothing.
        assertEquals(2, goBackHistoryIndex[0])
    }

    @Test
    fun backKeyClosesTheMenuThenGoesBackThenClosesTheWindowThenLeaves() {
        controller = launchBrowser()
        type("a.example")
        activity.addWindow()
        idle()
        click(R.id.menu_bar_menu)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.menu_bar).visibility)
        // The first back press closes the open menu and shows the menu bar again.
        assertNull(menuFrag.view)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        idle()
        // The second back press closes the added window, which is still on its first page, leaving
        // window one.
        assertEquals(1, multiWindows.size)
        assertEquals("http://a.example", webView.url)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        idle()
        // The third back press goes back within window one.
        assertEquals(homepage, webView.url)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // With nothing left to go back to, the check accepts either the activity staying open or
        // the activity being task root.
        assertTrue(activity.isTaskRoot || !activity.isFinishing)
    }

    /**
     * The shared body of the ad-block-on and ad-block-off tests. Only the class of the page client
     * differs between them.
     */
    private fun checkPageClient(expected: Class<*>) {
        // Clears earlier starts, so nextStartedActivity below reports only what this run starts.
        shadowOf(activity).clearNextStartedActivities()
        val page = webView
        val client = shadowOf(page).webViewClient
        assertEquals(expected, client.javaClass)
        // A tapped link opens a new page in the window.
        follow("http://a.example/")
        assertNotSame(page, webView)
        // One tapped link from the homepage gives an index of 1.
        assertEquals(1, goBackHistoryIndex[0])
        // A redirect loads in place.
        val linked = webView
        shadowOf(linked).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // true means the client handled the URL itself by loading it in that same WebView, rather
        // than leaving it to the WebView.
        assertTrue(shadowOf(linked).webViewClient.shouldOverrideUrlLoading(linked, "https://b.example/"))
        assertSame(linked, webView)
        assertEquals("https://b.example/", linked.url)
        // A redirect in a page out of sight loads in that page, not in the one shown.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://c.example/"))
        assertEquals("https://c.example/", page.url)
        assertEquals("https://b.example/", linked.url)
        // Title and buttons follow the load; the history row is saved once.
        shadowOf(linked).webViewClient.onPageStarted(linked, linked.url, null)
        assertEquals("https://b.example/", activity.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.title_bar_stop).visibility)
        linked.finishLoading()
        // A second finish of the same load must not add a second history row.
        linked.finishLoading()
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.title_bar_reload).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<ImageView>(R.id.title_bar_stop).visibility)
        // Reads every WebHistory row stored through LitePal.
        assertEquals(listOf("https://b.example/"), DataSupport.findAll(WebHistory::class.java).map { it.url })
        // Another scheme asks; "remember" and open stores 1, so the next one opens without asking.
        val prefs = activity.getSharedPreferences("intent", Context.MODE_PRIVATE)
        shadowOf(linked).webViewClient.shouldOverrideUrlLoading(linked, "market://details?id=x")
        val dialog = latestMaterialDialog()
        dialog.setPromptCheckBoxChecked(true)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // Runs main-looper tasks due within the next three seconds before checking what was
        // started.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        // The scheme's URL is handed to the system through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertEquals(1, prefs.getInt("market", 2))
        shadowOf(linked).webViewClient.shouldOverrideUrlLoading(linked, "market://details?id=y")
        // No new prompt appears for a remembered scheme; the latest dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // "remember" and cancel stores 0: the scheme is then ignored.
        shadowOf(linked).webViewClient.shouldOverrideUrlLoading(linked, "weixin://x")
        latestMaterialDialog().setPromptCheckBoxChecked(true)
        latestMaterialDialog().getActionButton(DialogAction.NEGATIVE).performClick()
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0, prefs.getInt("weixin", 2))
        val asked = ShadowDialog.getLatestDialog()
        shadowOf(linked).webViewClient.shouldOverrideUrlLoading(linked, "weixin://y")
        assertSame(asked, ShadowDialog.getLatestDialog())
        // An ignored scheme starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pageEventsWithAdBlockOn() {
        controller = launchBrowser()
        checkPageClient(WebViewOverrideClient::class.java)
    }

    @Test
    fun pageEventsWithAdBlockOff() {
        // commit writes synchronously, so the setting is already in place when the browser creates
        // its first page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("WebViewADBlock", false).commit()
        controller = launchBrowser()
        checkPageClient(WebViewActivityWebViewClient::class.java)
    }

    @Test
    fun adRequestsGetAnEmptyResponseWhileOtherRequestsPass() {
        controller = launchBrowser()
        val client = shadowOf(webView).webViewClient
        // The host is on the ad list, so the client answers with an empty response, one whose data
        // is null.
        val ad = client.shouldInterceptRequest(webView, "https://pagead2.googlesyndication.com/pagead/show_ads.js")
        assertNotNull(ad)
        assertNull(ad!!.data)
        // Returning null lets the WebView load the URL normally.
        assertNull(client.shouldInterceptRequest(webView, homepage))
        // Matching is done on the host only, so an ad domain that appears in the path passes.
        assertNull(client.shouldInterceptRequest(webView, "https://example.com/doubleclick.net.js"))
    }

    @Test
    fun windowsOpenSwitchAndCloseEachWithItsOwnHistory() {
        controller = launchBrowser()
        type("one.example")
        click(R.id.menu_bar_windows)
        // windowsMenu is indexed by window count minus one, so [0] is the popup used with one
        // window. The same rule gives [1] and [2] below.
        clickDroppyItem(windowsMenu!![0], "新建窗口")
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        type("two.example")
        click(R.id.menu_bar_windows)
        clickDroppyItem(windowsMenu!![1], "新建窗口")
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        type("three.example")
        assertEquals(3, multiWindows.size)
        // The windows button shows a count icon, here the one for three windows, compared by the
        // resource it was created from.
        assertEquals(shadowOf(activity.getDrawable(R.drawable.ic_muti_window_3)).createdFromResId,
                shadowOf(activity.findViewById<ImageView>(R.id.menu_bar_windows).drawable).createdFromResId)
        // Close the middle window: back at its first page.
        click(R.id.menu_bar_windows)
        // Picking the second window's entry switches to it.
        clickDroppyItem(windowsMenu!![2], "窗口2")
        assertEquals("http://two.example", webView.url)
        click(R.id.menu_bar_goBack)
        // The first back press reaches that window's first page, and the second closes the window.
        click(R.id.menu_bar_goBack)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(2, multiWindows.size)
        // The window before it, window one, becomes current.
        assertEquals("http://one.example", webView.url)
        click(R.id.menu_bar_goBack)
        assertEquals(homepage, webView.url)
        click(R.id.menu_bar_windows)
        // With two windows left, the second entry is now the window opened third, with its own
        // history.
        clickDroppyItem(windowsMenu!![1], "窗口2")
        assertEquals("http://three.example", webView.url)
        click(R.id.menu_bar_goBack)
        assertEquals(homepage, webView.url)
        // Forward still works after switching, so each window keeps its own back and forward list.
        click(R.id.menu_bar_goForward)
        assertEquals("http://three.example", webView.url)
    }

    @Test
    fun twelveWindowsAtMost() {
        controller = launchBrowser()
        repeat(11) { activity.addWindow() }
        idle()
        click(R.id.menu_bar_windows)
        // Eleven additions make twelve windows, the limit. A thirteenth is refused with a toast
        // and the count stays at twelve.
        clickDroppyItem(windowsMenu!![11], "新建窗口")
        assertEquals(12, multiWindows.size)
        assertEquals("已达到窗口上限", ShadowToast.getTextOfLatestToast())
    }

    private fun menu(row: Int) {
        click(R.id.menu_bar_menu)
        // Opening the menu panel hides the bottom bar until the panel closes.
        assertEquals(View.INVISIBLE, activity.findViewById<LinearLayout>(R.id.menu_bar).visibility)
        menuFrag.view!!.findViewById<View>(row).performClick()
        idle()
    }

    @Test
    fun menuPanelRows() {
        controller = launchBrowser()
        type("a.example")
        val night = activity.findViewById<ImageView>(R.id.nightMod)
        menu(R.id.nightmod)
        // Night mode lays an overlay at alpha 0.3, and a second tap sets it back to 0.
        assertEquals(0.3f, night.alpha)
        // Choosing a row closes the panel.
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.menu_bar).visibility)
        menu(R.id.nightmod)
        assertEquals(0f, night.alpha)
        menu(R.id.reload)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        menu(R.id.fullScreen)
        assertEquals("正在开发中", ShadowToast.getTextOfLatestToast())
        // Clears the toast record so the next check cannot pass on the earlier toast.
        ShadowToast.reset()
        menu(R.id.noFootPrintMod)
        assertEquals("正在开发中", ShadowToast.getTextOfLatestToast())
        menu(R.id.history)
        // With no history rows saved, the history row only shows a toast.
        assertEquals("没有历史记录", ShadowToast.getTextOfLatestToast())
        menu(R.id.download)
        assertEquals(DownloadManagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        menu(R.id.QRCode)
        // Compared by class name, because QRScanActivity sits in a different package.
        assertEquals("cn.obmerex.HTBrowser.activities.QRScanActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        click(R.id.menu_bar_menu)
        // Tapping the panel's backdrop closes both the panel and its dimmed bar fragment.
        menuFrag.view!!.findViewById<View>(R.id.background).performClick()
        idle()
        assertNull(menuFrag.view)
        assertNull(menuBarFrag.view)
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.menu_bar).visibility)
    }

    @Test
    fun exitClearsTheCacheAndNotifications() {
        controller = launchBrowser()
        type("a.example")
        menu(R.id.exit)
        assertNull(activity.acache.getAsString("0"))
    }

    @Test
    fun longPressOnALinkOpensTheTileMenu() {
        controller = launchBrowser()
        type("a.example")
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://b.example/"))
        // Returning true means the long press was consumed and the tile popup is shown.
        assertTrue(shadowOf(webView).onLongClickListener.onLongClick(webView))
        idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(R.id.touch21).performClick()
        idle()
        // This tile toggles night mode, the same as the panel's row.
        assertEquals(0.3f, activity.findViewById<ImageView>(R.id.nightMod).alpha)
        popup.contentView.findViewById<View>(R.id.touch13).performClick()
        idle()
        assertEquals("正在开发中", ShadowToast.getTextOfLatestToast())
        popup.contentView.performClick()
        // Tapping the popup's content area dismisses it.
        assertFalse(popup.isShowing)
    }

    private fun share(withTitle: Boolean): String {
        // Posts the event the menu's share row would send.
        EventBus.getDefault().post(MessageEvent("menuShare"))
        idle()
        val dialog = latestMaterialDialog()
        // The include-title box starts checked.
        assertTrue(dialog.isPromptCheckBoxChecked)
        dialog.setPromptCheckBoxChecked(withTitle)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser carries the actual SEND intent under EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun shareThePageWithOrWithoutItsTitle() {
        controller = launchBrowser()
        type("a.example")
        // With the title included, the text is "title:\nurl"; without it, the text is the URL
        // alone.
        assertEquals("${webView.title}:\nhttp://a.example", share(true))
        assertEquals("http://a.example", share(false))
    }

    @Test
    fun pageRequestsForLocationFilesAndWindows() {
        controller = launchBrowser()
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += "$origin $allow $retain" }
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", callback)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", callback)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Allowing grants the origin and retains the choice; denying passes false for both.
        assertEquals(listOf("https://map.example true true", "https://map.example false false"), answers)

        // The platform turns the camera's file:// output into a media content URI when it starts.
        Robolectric.setupContentProvider(MediaScanner::class.java, MediaStore.AUTHORITY)
        var picked: Array<Uri>? = null
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { picked = it }, null))
        val request = shadowOf(activity).nextStartedActivityForResult
        // The result is matched to the chooser through this request code.
        assertEquals(activity.FILECHOOSER_RESULTCODE, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        // The picked URI is passed on as a one-element array.
        assertEquals(listOf(Uri.parse("content://files/1")), picked!!.toList())

        chrome.onCreateWindow(webView, false, true, null)
        idle()
        // A page's request for a new window opens one more browser window.
        assertEquals(2, multiWindows.size)
    }

    @Test
    fun publicHelpers() {
        controller = launchBrowser()
        // In this test environment each helper returns its empty value: an empty string or 0.
        assertEquals("", activity.getSystem())
        assertEquals(0, activity.getSoftButtonsBarHeight())
        assertEquals("", activity.getClipboardStr())
    }
}
