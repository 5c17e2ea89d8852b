/*
 * Runs the browser screen. Top-level arrays hold a set of windows, each a stack of web-view
 * fragments, and each window's back/forward history is kept as a JSON list of GobackHistory in
 * ACache, with the window's index as the key. multiWindows, multiCurrents and goBackHistoryIndex
 * are parallel arrays indexed by window, and currentWindowIndex picks the one on screen; any code
 * that adds or drops a window must change all three together. loadUrl, goBack and the forward
 * button move through a window by showing, hiding, adding or trimming fragments, and they keep the
 * cached list and goBackHistoryIndex in step. When a "createFragFinish" event arrives,
 * init_webview configures the new fragment's WebView and loads urlNew, so urlNew must be set
 * before the fragment is added; other string MessageEvents become menu and navigation actions in
 * onMessageEvent.
 */
package cn.obmerex.HTBrowser

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.PersistableBundle
import android.os.Process
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import cn.aigestudio.downloader.bizs.DLManager
import cn.obmerex.HTBrowser.activities.QRScanActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.alibaba.fastjson.JSON
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.mylhyl.acp.Acp
import com.mylhyl.acp.AcpOptions
import com.shehabic.droppy.DroppyClickCallbackInterface
import com.shehabic.droppy.DroppyMenuItem
import com.shehabic.droppy.DroppyMenuPopup
import com.shehabic.droppy.animations.DroppyFadeInAnimation

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

/**
 * Selects the window on screen. It indexes multiWindows, multiCurrents and goBackHistoryIndex, and
 * it is also the ACache key of that window's history list.
 */
var currentWindowIndex = 0
/**
 * Filled in onCreate. Entry k is the popup shown when there are k+1 windows; it lists them from
 * newest to oldest, followed by a new-window item.
 */
var windowsMenu: Array<DroppyMenuPopup>? = null
/**
 * Compared against WebView URLs throughout this file to recognise the start page. onCreate swaps
 * in the small variant on narrow screens before any fragment loads it.
 */
var homepage = "file:///android_asset/Homepage/homepage.html"
/**
 * Created with the process, so window 0 of a fresh start reuses this one instance.
 */
val homepageFrag = webViewFragment()
var arrayFrag: Array<Fragment> = arrayOf(homepageFrag)// 当前选项卡列表
/**
 * Read by init_webview when a fragment's WebView is set up. Whoever adds a fragment sets this
 * first to choose the page it loads.
 */
var urlNew = "file:///android_asset/Homepage/homepage.html"

var multiWindows: Array<Array<Fragment>> = arrayOf(arrayFrag)// 选项卡状态
/**
 * For window w, multiWindows[w][multiCurrents[w]] is the fragment on screen.
 */
var multiCurrents = arrayOf(0)// 当前选项卡
/**
 * goBackHistoryIndex[w] points into window w's cached history list. It can run ahead of
 * multiCurrents[w], because a window keeps at most six fragments while the history keeps every
 * entry.
 */
var goBackHistoryIndex = arrayOf(0)// 选项卡在返回历史中的位置
/**
 * Holds an http(s) URL received through onMessageEvent until the next "resume" event loads it. The
 * empty string means nothing is waiting.
 */
var urlBack = ""
/**
 * menuFrag and menuBarFrag are replaced each time the menu opens, and menuHide removes the
 * instances held here.
 */
var menuFrag = MenuFragment()// 初始化菜单
var menuBarFrag = MenuBarFragment()// 初始化菜单


/**
 * Levels DEBUG to ERROR map to debug, info, warn and error, and any other level logs nothing.
 */
fun log(str: String, tag: String = "Obmerex", importance: Int = LogLevel.DEBUG) {
    when (importance) {
        LogLevel.DEBUG -> XLog.tag(tag).d(str)
        LogLevel.INFO -> XLog.tag(tag).i(str)
        LogLevel.WARN -> XLog.tag(tag).w(str)
        LogLevel.ERROR -> XLog.tag(tag).e(str)
        else -> {
        }
    }
}


/**
 * Registers on EventBus in onCreate and unregisters in onDestroy, so onMessageEvent only runs
 * while the activity exists.
 */
class WebViewActivity : AppCompatActivity() {

    /**
     * Set by onShowFileChooser and answered once in onActivityResultAboveL.
     */
    lateinit var uploadMessage: ValueCallback<Array<Uri>>
    /**
     * True while no file-chooser callback is waiting. uploadMessage is lateinit and is used only
     * when this is false.
     */
    var uploadMessageNull = true
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the file chooser's reply.
     */
    val FILECHOOSER_RESULTCODE = 5173
    /**
     * Written by createCameraIntent, which makes a new timestamped path on each call.
     */
    lateinit var mCameraFilePath: String
    /**
     * This class uses two kinds of key: "url" for a pending page, and "0", "1" and so on for each
     * window's history JSON.
     */
    lateinit var acache: ACache

    /**
     * Possible return values of getSystem, which returns the empty string when no group matches.
     */
    val SYS_EMUI = "sys_emui"
    val SYS_MIUI = "sys_miui"
    val SYS_FLYME = "sys_flyme"
    /**
     * Property names that getSystem looks up in build.prop. Only whether a key is present decides
     * the result, not its value.
     */
    private val KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code"
    private val KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name"
    private val KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage"
    private val KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level"
    private val KEY_EMUI_VERSION = "ro.build.version.emui"
    private val KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion"


    /**
     * Picks the homepage, sets up the status bar and permissions, restores or creates window 0,
     * then wires the popups and every bar button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Width is in pixels. A 720 px display gets the small homepage and a 1080 px display gets
        // the regular one.
        val width = windowManager.defaultDisplay.width
        if (width < 780) {
            homepage = "file:///android_asset/Homepage/homepagesmall.html"
        }

        // Status bar colouring uses API 23 calls, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.setStatusBarColor(Color.WHITE)
        }

        StatusBarUtil.StatusBarLightMode(this)

        // Asks for the location and storage permission groups at launch; the outcome goes to
        // PermissionListener.
        Acp.getInstance(this).request(AcpOptions.Builder()
                .setPermissions(Manifest.permission_group.LOCATION, Manifest.permission_group.STORAGE)
                .build(), PermissionListener())
        // The cache must be obtained before the reads and writes below.
        acache = ACache.get(this)

        // A null bundle means a fresh start rather than a recreation.
        if (savedInstanceState == null) {
            XLog.init(7, LogConfiguration.Builder()
                    .b()
                    .build())
            // Only the pending "url" survives the clear. Cached window histories from an earlier
            // run are dropped because the in-memory windows start over.
            val url = acache.getAsString("url")
            acache.clear()
            if (url != null && url != "") {
                acache.put("url", url)
            }
            // Window 0 starts with the one-entry history [homepage] and back index 0, which
            // matches the single fragment about to be added.
            urlNew = homepage
            val goBack = ArrayList<GobackHistory>()
            goBack.add(GobackHistory(homepage))
            acache.put("$currentWindowIndex", JSON.toJSONString(goBack))

            // Here multiWindows[0][0] is homepageFrag, and urlNew already names the homepage for
            // its WebView.
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.webview_fragment_main, multiWindows[0][0])
                    .commit()
        } else {
            // On recreation the windows are rebuilt as one fresh fragment in window 0, and only
            // the history under key "0" is read back.
            multiWindows = emptyArray<Array<Fragment>>()
            multiWindows += arrayOf<Fragment>(webViewFragment())
            multiCurrents = emptyArray<Int>()
            multiCurrents += 0
            currentWindowIndex = 0
            goBackHistoryIndex = emptyArray()
            // Example: a cached list [home, a, b] gives back index 2 and makes b the page the new
            // fragment loads; home and a stay reachable through goBack.
            val historyList: List<GobackHistory> = JSON.parseArray(acache.getAsString("$currentWindowIndex"), GobackHistory::class.java)
            goBackHistoryIndex += historyList.size - 1
            urlNew = historyList[historyList.size - 1].url!!
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.webview_fragment_main, multiWindows[0][0])
                    .commit()
            // The window icon and the arrow states are recomputed for the one-window state just
            // built.
            flashMenuWindowButton()
            updateMenuKey()

        }


        // Needed for onMessageEvent, including the "createFragFinish" event that configures each
        // new WebView.
        EventBus.getDefault().register(this)

        // Caps the download manager at three tasks running at once.
        DLManager.getInstance(this).setMaxTask(3)

        // triggerOnAnchorClick(false) keeps this popup from opening when menu_bar_menu is tapped;
        // that button's own listener opens MenuFragment instead.
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_menu) as ImageView ) //returns the droppyBuilder.
                .fromMenu(R.menu.droppy)
                .triggerOnAnchorClick(false)
                .setOnClick { v: View?, id: Int ->
                    when (id) {
                        R.id.menu_foot_print -> {
                            // Counts rows of the WebHistory table through LitePal. With no rows a
                            // toast is shown instead of opening an empty screen.
                            if (DataSupport.count("WebHistory") == 0) {
                                toast("没有历史记录")
                            }
                            else {
                                startActivity(Intent(this@WebViewActivity , cn.obmerex.HTBrowser.History::class.java))
                            }
                        }
                        R.id.menu_settings -> startActivity(Intent(this@WebViewActivity , SettingsActivity::class.java))
                        R.id.menu_download_manage -> startActivity(Intent(this@WebViewActivity , DownloadManagerActivity::class.java))
                        R.id.menu_bookmark -> {
                            if (DataSupport.count("Bookmark") == 0) {
                                toast("没有书签")
                            }
                            else {
                                startActivity(Intent(this@WebViewActivity , bookMarkActivity::class.java))
                            }
                        }
                        R.id.menu_add_bookmark -> {
                            // The homepage is never bookmarked; the dialog only opens for other
                            // pages.
                            if(getCurrentWebview().getUrl()!=homepage) {
                                var tag=""
                                // tag collects the typed name. It starts empty, so an untouched
                                // field falls back to the page title when the user confirms.
                                MaterialDialog.Builder(this@WebViewActivity)
                                        .title("添加至书签")
                                        .positiveText("确定")
                                        .negativeText("取消")
                                        .inputType(InputType.TYPE_CLASS_TEXT)
                                        .input("", getCurrentWebview().getTitle(), MaterialDialog.InputCallback { dialog, input ->
                                            tag=input.toString()
                                        })
                                        // onPositive runs before a plain input callback, so the name is kept as it is typed.
                                        .alwaysCallInputCallback()
                                        .content("${getCurrentWebview().getTitle()}\n${getCurrentWebview().getUrl()}")
                                        .onPositive(MaterialDialog.SingleButtonCallback {
                                            // Example: confirming with an empty field stores the
                                            // page title as the bookmark name.
                                            dialog, which ->
                                            if(tag==""){tag=getCurrentWebview().getTitle()}
                                            // replace an existing bookmark with the same url
                                            if(DataSupport.where("url = ?" , getCurrentWebview().getUrl()).find(Bookmark::class.java).size!=0){
                                                DataSupport.deleteAll(Bookmark::class.java, "url = ?", getCurrentWebview().getUrl())
                                            }
                                            // The date is stored as text at minute precision,
                                            // using the pattern below.
                                            val bm=Bookmark()
                                            bm.date=SimpleDateFormat("yyyy-MM-dd-HH:mm").format(Date())
                                            bm.title=tag
                                            bm.url=getCurrentWebview().getUrl()
                                            bm.save()
                                            toast("已添加\"${tag}\"到书签")
                                        })
                                        .show()
                            }

                        }

                        // Exit clears every cached key, so the next launch starts with no window
                        // history and no pending URL. It then cancels this app's notifications and
                        // kills the process without the usual lifecycle callbacks.
                        R.id.menu_exit -> {
                            acache.clear()

                            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.cancelAll()
                            Process.killProcess(Process.myPid())

                        }
                        R.id.menu_share -> {
                            // Only pages other than the homepage are shared, and the text carries
                            // the title and the URL.
                            if(getCurrentWebview().getUrl()!=homepage) {
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "text/*"
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Share")
                                intent.putExtra(Intent.EXTRA_TEXT, "我正在使用HT浏览器给你分享网页:\n${getCurrentWebview().getTitle()}:\n${getCurrentWebview().getUrl()}")
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                // title is the activity's own title, used as the chooser heading.
                                startActivity(Intent.createChooser(intent, title))
                            }
                        }
                        R.id.menu_qrcode -> {
                            startActivity(Intent(this@WebViewActivity, QRScanActivity::class.java))
                        }
                        R.id.menu_nightmode -> {
                            // The nightMod image is an overlay whose alpha toggles between 0 (off)
                            // and 0.3 (dimmed).
                            if ((findViewById(R.id.nightMod) as ImageView).getAlpha() > 0f) {
                                (findViewById(R.id.nightMod) as ImageView).setAlpha(0f)
                            } else {
                                (findViewById(R.id.nightMod) as ImageView).setAlpha(0.3f)
                            }
                        }
                        R.id.menu_reload -> {
                            getCurrentWebview().reload()
                        }


                    }
                }
                .setOnDismissCallback(DroppyMenuPopup.OnDismissCallback { })

                .setPopupAnimation(DroppyFadeInAnimation())
                .setXOffset(5)
                .setYOffset(5)
                .build()

        // Entry n (counting from 0) serves n+1 windows. Items 0 to n name windows n+1 down to 1,
        // and item n+1 adds a window. A tap on item id maps to window index n-id: with three
        // windows, id 0 opens index 2, id 2 opens index 0 and id 3 calls addWindow.
        windowsMenu =  arrayOf(
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    // With one window only id 1 does anything, because id 0 names the window
                    // already on screen.
                    override fun call(v: View, id: Int) {
                        if (id == 1) {
                            addWindow()
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==2) {
                            addWindow()
                        }
                        else{
                            // Here n is 1, so id 0 (window 2) opens index 1 and id 1 (window 1)
                            // opens index 0.
                            switchToWindow(1-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==3) {
                            addWindow()
                        }
                        else{
                            switchToWindow(2-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==4) {
                            addWindow()
                        }
                        else{
                            switchToWindow(3-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口5"))
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==5) {
                            addWindow()
                        }
                        else{
                            switchToWindow(4-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口6"))
                .addMenuItem(DroppyMenuItem("窗口5"))
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==6) {
                            addWindow()
                        }
                        else{
                            switchToWindow(5-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口7"))
                .addMenuItem(DroppyMenuItem("窗口6"))
                .addMenuItem(DroppyMenuItem("窗口5"))
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==7) {
                            addWindow()
                        }
                        else{
                            switchToWindow(6-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口8"))
                .addMenuItem(DroppyMenuItem("窗口7"))
                .addMenuItem(DroppyMenuItem("窗口6"))
                .addMenuItem(DroppyMenuItem("窗口5"))
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==8) {
                            addWindow()
                        }
                        else{
                            switchToWindow(7-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口9"))
                .addMenuItem(DroppyMenuItem("窗口8"))
                .addMenuItem(DroppyMenuItem("窗口7"))
                .addMenuItem(DroppyMenuItem("窗口6"))
                .addMenuItem(DroppyMenuItem("窗口5"))
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==9) {
                            addWindow()
                        }
                        else{
                            switchToWindow(8-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口10"))
                .addMenuItem(DroppyMenuItem("窗口9"))
                .addMenuItem(DroppyMenuItem("窗口8"))
                .addMenuItem(DroppyMenuItem("窗口7"))
                .addMenuItem(DroppyMenuItem("窗口6"))
                .addMenuItem(DroppyMenuItem("窗口5"))
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==10) {
                            addWindow()
                        }
                        else{
                            switchToWindow(9-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口11"))
                .addMenuItem(DroppyMenuItem("窗口10"))
                .addMenuItem(DroppyMenuItem("窗口9"))
                .addMenuItem(DroppyMenuItem("窗口8"))
                .addMenuItem(DroppyMenuItem("窗口7"))
                .addMenuItem(DroppyMenuItem("窗口6"))
                .addMenuItem(DroppyMenuItem("窗口5"))
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                         if (id==11) {
                            addWindow()
                        }
                        else{
                            switchToWindow(10-id)
                        }
                    }
                })
                .setYOffset(10)
                .build(),
        DroppyMenuPopup.Builder(this, findViewById(R.id.menu_bar_windows) as ImageView)
                .addMenuItem(DroppyMenuItem("窗口12"))
                .addMenuItem(DroppyMenuItem("窗口11"))
                .addMenuItem(DroppyMenuItem("窗口10"))
                .addMenuItem(DroppyMenuItem("窗口9"))
                .addMenuItem(DroppyMenuItem("窗口8"))
                .addMenuItem(DroppyMenuItem("窗口7"))
                .addMenuItem(DroppyMenuItem("窗口6"))
                .addMenuItem(DroppyMenuItem("窗口5"))
                .addMenuItem(DroppyMenuItem("窗口4"))
                .addMenuItem(DroppyMenuItem("窗口3"))
                .addMenuItem(DroppyMenuItem("窗口2"))
                .addMenuItem(DroppyMenuItem("窗口1"))
                .addMenuItem(DroppyMenuItem("新建窗口"))
                .addSeparator()
                .setOnClick(object : DroppyClickCallbackInterface {
                    override fun call(v: View, id: Int) {
                        // In the last popup the new-window item only shows a toast, so this menu
                        // never opens more than twelve windows.
                        if (id==12) {
                            toast("已达到窗口上限")
                        }
                        else{
                            switchToWindow(11-id)
                        }
                    }
                })
                .setYOffset(10)
                .build()
        )
        (findViewById(R.id.title_text) as TextView).setOnClickListener(UrlBarClickListener(this))
        (findViewById(R.id.url_go) as ImageView).setOnClickListener(object : View.OnClickListener {
            // Loads what was typed, then brings the title bar back and hides the URL bar and the
            // keyboard.
            override fun onClick(v: View?) {
                showTitleBar(true)
                showUrlBar(false)
                hideSoftInput()
                loadUrlFromEditText(findViewById(R.id.url_edit_text) as EditText)
            }
        })
        (findViewById(R.id.title_bar_reload) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getCurrentWebview().reload()
            }
        })
        (findViewById(R.id.url_edit_text) as EditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Go action loads a page; returning true marks every editor action as
                // handled.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loadUrlFromEditText(findViewById(R.id.url_edit_text) as EditText)
                    showTitleBar(true)
                    showUrlBar(false)
                    hideSoftInput()
                }
                return true
            }
        })
        (findViewById(R.id.title_bar_stop) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getCurrentWebview().stopLoading()
            }
        })
        (findViewById(R.id.menu_bar_goBack) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Back moves one history step. At the first entry it closes the current window
                // when other windows exist; with a single window it does nothing.
                if (getCurrentGobackIndex() != 0) {
                    goBack()
                }
                else if(multiCurrents.size!=1){
                    deleteWindow(currentWindowIndex)
                }
            }
        })
        (findViewById(R.id.menu_bar_goForward) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Forward needs a cached entry after the back index. If the window still holds a
                // fragment after the current one, that fragment is shown and both indexes advance
                // by one; otherwise loadUrl rebuilds the page from the cached entry without
                // appending to the history.
                if (getHistoryListFromCache().size > getCurrentGobackIndex() + 1) {
                    if (getCurrentWindow().size > getCurrentWebIndex() + 1) {
                        supportFragmentManager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out)
                                .hide(multiWindows[currentWindowIndex][multiCurrents[currentWindowIndex]])
                                .show(multiWindows[currentWindowIndex][++multiCurrents[currentWindowIndex]])
                                .commit()
                        (findViewById(R.id.title_text) as TextView).setText(getCurrentWebview().getTitle())
                        // Keeps the history index in step with the fragment just shown.
                        goBackHistoryIndex[currentWindowIndex] += 1
                    } else {
                        // A fresh fragment for the next entry; loadUrl moves the back index.
                        loadUrl(getHistoryListFromCache()[getCurrentGobackIndex() + 1].url!!, true, false)
                    }
                    log("看看前进对不对" + "${getCurrentGobackIndex()}" + "这是fragments：${getCurrentWebIndex()}"
                    )
                    // Refreshes the arrow states for the new position.
                    updateMenuKey()
                }

            }
        })
        (findViewById(R.id.menu_bar_menu) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // New instances on every open, so menuHide removes exactly the pair added here.
                menuFrag = MenuFragment()
                menuBarFrag = MenuBarFragment()
                // Two transactions, so the background fades in while the panel slides up. menu_bar
                // is then made INVISIBLE, which onKeyDown reads as the menu being open.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).add(R.id.fragment_acctivity, menuBarFrag).commit()
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).add(R.id.fragment_acctivity, menuFrag).commit()
                (findViewById(R.id.menu_bar) as LinearLayout).setVisibility(View.INVISIBLE)
            }
        })
        (findViewById(R.id.menu_bar_home) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Home loads the homepage as a new history entry, unless the homepage is already
                // shown.
                if (getCurrentWebview().getUrl() != homepage) {
                    loadUrl(homepage, true, true)
                }
            }
        })
        (findViewById(R.id.menu_bar_windows) as ImageView).setOnClickListener(WindowsMenuClickListener)


    }

    /**
     * Removes every fragment after the current one and cuts the cached history to
     * goBackHistoryIndex+1 entries. It does not shorten multiWindows; loadUrl does that. Example:
     * back index 1 with history [home, a, b, c] leaves [home, a]. With one fragment in the window,
     * nothing changes.
     */
    fun removeNextFragment() {
        if (getCurrentWindow().size > 1) {
            val transaction = getSupportFragmentManager().beginTransaction()
            // Example: with current index 2 in a window of five fragments, the fragments at
            // indexes 3 and 4 are removed.
            for (i in getCurrentWebIndex() + 1..getCurrentWindow().size - 1) {
                transaction.remove(getCurrentWindow()[i])
            }
            transaction.commit()
            var goBack = getHistoryListFromCache()
            goBack = goBack.subList(0, getCurrentGobackIndex() + 1)
            // The key is removed, then written again with the shortened list.
            acache.remove("$currentWindowIndex")
            acache.put("$currentWindowIndex", JSON.toJSONString(goBack))
        }
    }
    fun switchToWindow(num:Int){
        // Only a hidden target is shown, so choosing the window already on screen leaves the
        // fragments as they are.
        if (multiWindows[num][multiCurrents[num]].isHidden()) {
            supportFragmentManager
                    .beginTransaction()
                    .hide(getCurrentFragment())
                    .show(multiWindows[num][multiCurrents[num]])
                    .setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out)
                    .commit()
        }
        // The index changes after the transaction is built, because getCurrentFragment above must
        // still name the outgoing fragment.
        currentWindowIndex=num;
        flashWindow()
    }
    /**
     * Opens a new window on the homepage and makes it current. The three parallel arrays and the
     * cache each get a new entry at the last index.
     */
    fun addWindow(){
        val newFragment =arrayOf<Fragment>(webViewFragment())
        // Set before the fragment is added, so its WebView loads the homepage.
        urlNew = homepage
        multiWindows += newFragment
        multiCurrents += 0
        // The new fragment is added and the old window's visible fragment is hidden in the same
        // transaction.
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out)
                .add(R.id.webview_fragment_main, newFragment[0])
                .hide(multiWindows[currentWindowIndex][multiCurrents[currentWindowIndex]])
                .commit()
        // Example: with two windows before the call, the new one gets index 2, which is also its
        // cache key below.
        currentWindowIndex = multiWindows.size - 1
        flashMenuWindowButton()
        // The commit runs later, so the title and buttons are refreshed after a 500 ms delay.
        // Until the new fragment's view exists, getCurrentWebview returns a new WebView that is
        // not on screen.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                flashWindow()
            }
        }, 500)

        // Back index 0 matches the one-entry history written next.
        goBackHistoryIndex += 0
        var goBack = ArrayList<GobackHistory>()
        goBack.add(GobackHistory(homepage))
        acache.put("$currentWindowIndex", JSON.toJSONString(goBack))
        updateMenuKey()

    }
    /**
     * Closes a window: its fragments are removed, the three parallel arrays are rebuilt without
     * it, and later cache keys shift down by one. The first steps act on currentWindowIndex and
     * the filter on windowIndex; every caller in this class passes currentWindowIndex.
     */
    fun deleteWindow(windowIndex:Int){
        // Making fragment 0 current lets removeNextFragment remove all the others. Fragment 0
        // itself is kept in fragment and removed in the last transaction.
        multiCurrents[currentWindowIndex] = 0
        removeNextFragment()
        var fragment = multiWindows[currentWindowIndex][0]
        var currents = emptyArray<Int>()//空数组
        var windows = emptyArray<Array<Fragment>>()
        var backIndexes = emptyArray<Int>()
        // Copies every window except windowIndex, keeping the three arrays aligned.
        for (i in 0..multiWindows.size - 1) {
            if (i != windowIndex) {
                currents += multiCurrents[i]
                windows += multiWindows[i]
                backIndexes += goBackHistoryIndex[i]
                ///加数据
            }


        }
        // The window before the closed one becomes current. Closing window 0 keeps index 0, which
        // now names the next window.
        if (currentWindowIndex != 0) {
            currentWindowIndex--
        }
        multiCurrents = currents
        multiWindows = windows
        goBackHistoryIndex = backIndexes
        // The cached histories of the later windows move down one key with them.
        for (i in windowIndex..multiWindows.size - 1) {
            // Example: with three windows and window 1 closed, key "1" takes the list from key
            // "2".
            acache.put("$i", acache.getAsString("${i + 1}"))
        }
        // After the shift the highest old key holds a duplicate, so it is removed; in the example
        // above that is key "2".
        acache.remove("${multiWindows.size}")
        // Removing the closed window's remaining fragment and showing the new current one happen
        // in the same transaction.
        supportFragmentManager.beginTransaction().remove(fragment)
                .show(multiWindows[currentWindowIndex][multiCurrents[currentWindowIndex]]).commit()
        flashMenuWindowButton()
        Handler().postDelayed(object : Runnable {
            override fun run() {
                flashWindow()
            }
        }, 500)
        updateMenuKey()
    }
    /**
     * Sets the window-count icon. Counts above nine have no case and keep the previous icon.
     */
    fun flashMenuWindowButton() {
        when (multiWindows.size) {
            1 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_1)
            2 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_2)
            3 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_3)
            4 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_4)
            5 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_5)
            6 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_6)
            7 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_7)
            8 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_8)
            9 -> (findViewById(R.id.menu_bar_windows) as ImageView).setImageResource(R.drawable.ic_muti_window_9)
        }
    }
    /**
     * Puts the title bar in its loaded state for the current page: title shown, progress bar and
     * stop hidden, reload visible.
     */
    fun flashWindow() {
        (findViewById(R.id.title_text) as TextView).setText(getCurrentWebview().getTitle())
        (findViewById(R.id.progress_bar) as ProgressBar).setVisibility(View.INVISIBLE)
        (findViewById(R.id.title_bar_stop) as ImageView).setVisibility(View.INVISIBLE)
        (findViewById(R.id.title_bar_reload) as ImageView).setVisibility(View.VISIBLE)
    }
    /**
     * Back is bright when the history index is above 0. At index 0 it is dimmed when there is one
     * window, or shows the stop icon when back would close the window. Forward is bright while
     * cached entries lie after the index: in a list of three, index 1 lights it and index 2 dims
     * it.
     */
    fun updateMenuKey() {
        (findViewById(R.id.menu_bar_goBack) as ImageView).setImageResource(R.drawable.ic_arrow_left)
        if (getCurrentGobackIndex() > 0) {
            (findViewById(R.id.menu_bar_goBack) as ImageView).setAlpha(1f)
        }
        else{
            if(multiCurrents.size==1)
                (findViewById(R.id.menu_bar_goBack) as ImageView).setAlpha(0.2f)
            else {
                (findViewById(R.id.menu_bar_goBack) as ImageView).setAlpha(1f)
                (findViewById(R.id.menu_bar_goBack) as ImageView).setImageResource(R.drawable.ic_stop)
            }
        }
        if (getCurrentGobackIndex() < getHistoryListFromCache().size - 1) {
            (findViewById(R.id.menu_bar_goForward) as ImageView).setAlpha(1f)
        } else {
            (findViewById(R.id.menu_bar_goForward) as ImageView).setAlpha(0.2f)

        }
    }
    /**
     * The fragment's root view is a LinearLayout whose first child is the WebView. Before that
     * view exists, a new WebView that is not on screen is returned, so callers never get null.
     */
    fun getCurrentWebview(): WebView {
        var webView: WebView
        if (getCurrentFragment().getView() != null)
            webView = (getCurrentFragment().getView() as LinearLayout).getChildAt(0) as WebView
        else {
            webView = WebView(this)
        }
        return webView
    }
    /**
     * Callers only use the null test. The WebView returned is a new one, not the page's.
     */
    fun currentWebview(): WebView? {
        if (getCurrentFragment().getView() != null)
            return WebView(this)
        else {
            return null

        }
    }
    fun getCurrentGobackIndex(): Int {
        return goBackHistoryIndex[currentWindowIndex]
    }
    /**
     * Steps back one history entry; both branches lower the back index by one.
     */
    fun goBack() {
        getCurrentWebview().stopLoading()
        // At fragment 0 with history still behind it (because loadUrl dropped older fragments), a
        // new fragment is built from the previous cached URL and put at the front of the stack.
        // multiCurrents stays 0, which now names the new fragment.
        if(getCurrentWebIndex()==0){
            val newFragment = webViewFragment()
            urlNew = getHistoryListFromCache()[getCurrentGobackIndex() - 1].url!!
            supportFragmentManager
                    .beginTransaction()

                    .add(R.id.webview_fragment_main, newFragment)
                    .hide(multiWindows[currentWindowIndex][multiCurrents[currentWindowIndex]])
                    .commit()
            // A window that already holds six fragments drops its last one before the new one goes
            // first, so it still holds six.
            if(getCurrentWindow().size>5){
                supportFragmentManager.beginTransaction().remove(getCurrentWindow()[getCurrentWindow().size - 1]).commit()
                multiWindows[currentWindowIndex] = arrayOf<Fragment>(newFragment)+getCurrentWindow().copyOfRange(0,getCurrentWindow().size-1)

            }
            else{
                multiWindows[currentWindowIndex] = arrayOf<Fragment>(newFragment)+getCurrentWindow()

            }

        }
        else{
            // Otherwise the previous fragment still exists. --multiCurrents is applied before the
            // lookup, so that fragment is the one shown.
            supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out)
                    .hide(getCurrentFragment())
                    .show(multiWindows[currentWindowIndex][--multiCurrents[currentWindowIndex]])
                    .commit()
            if(getCurrentWebview().getUrl()==homepage){
                getCurrentWebview().visibility = View.VISIBLE
            }
            (findViewById(R.id.title_text) as TextView).setText(getCurrentWebview().getTitle())
        }
        (findViewById(R.id.progress_bar) as ProgressBar).setVisibility(View.INVISIBLE)
        // Example: index 3 becomes 2, which matches the cached entry now displayed.
        goBackHistoryIndex[currentWindowIndex] -= 1
        updateMenuKey()
    }
    fun getCurrentFragment(): Fragment {
        return multiWindows[currentWindowIndex][multiCurrents[currentWindowIndex]]
    }
    fun getCurrentWebIndex(): Int {
        return multiCurrents[currentWindowIndex]
    }
    fun getCurrentWindow(): Array<Fragment> {
        return multiWindows[currentWindowIndex]
    }
    /**
     * Parses the current window's cached JSON into a new list on each call, so any change lasts
     * only once it is written back with acache.put.
     */
    fun getHistoryListFromCache(): List<GobackHistory> {
        return JSON.parseArray(acache.getAsString("$currentWindowIndex"), GobackHistory::class.java)
    }
    /**
     * toggleSoftInput would open a closed keyboard, so it only runs when the keyboard is detected
     * as shown.
     */
    fun hideSoftInput() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (isSoftShowing()) {
            imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, 0)

        }
    }
    fun showTitleBar(show: Boolean) {
        if (show) {
            (findViewById(R.id.title_bar) as LinearLayout).setVisibility(View.VISIBLE)
        } else {
            (findViewById(R.id.title_bar) as LinearLayout).setVisibility(View.INVISIBLE)
        }
    }
    fun showUrlBar(show: Boolean) {
        if (show) {
            (findViewById(R.id.url_bar) as LinearLayout).setVisibility(View.VISIBLE)
            (findViewById(R.id.url_background) as ImageView).setVisibility(View.VISIBLE)

        } else {
            (findViewById(R.id.url_bar) as LinearLayout).setVisibility(View.INVISIBLE)
            (findViewById(R.id.url_background) as ImageView).setVisibility(View.INVISIBLE)
        }
    }
    fun loadUrlFromEditText(editText: EditText) {
        var url = editText.text.toString()
        if (url.isNotEmpty()) {
            if (url.indexOf(".") == -1) {
                url = "https://baidu.com/s?wd=${url}"
            } else {

                // contains matches the scheme anywhere in the text, not only at its start.
                if (!url.contains("http://") && !url.contains("https://") && !url.contains("file:///")
                ) {
                    url = "http://${url}"
                }
            }
            loadUrl(url)
        }
    }
    /**
     * Joins the text of every clip item, and returns the empty string when there is no clip.
     */
    fun getClipboardStr(): String {
        var clipboardText = ""
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard?.getPrimaryClip() != null) {
            val clipData = clipboard?.getPrimaryClip()
            // A clip with no items gives the empty range 0..-1, leaving the empty string.
            for (i in 0..clipData!!.getItemCount() - 1) {
                val item = clipData.getItemAt(i)
                val text = item.coerceToText(this)
                clipboardText = clipboardText + text
            }
            log(clipboardText)
        }
        return clipboardText
    }
    /**
     * The keyboard counts as shown when the decor view's height, minus the visible frame's bottom
     * and the navigation bar height, is not zero. Example: height 1920, bottom 1080 and bar 0 give
     * 840, so it counts as shown.
     */
    private fun isSoftShowing(): Boolean {
        //获取当前屏幕的高度
        val screenHeight = getWindow().getDecorView().getHeight()
        //获取当前视图的高度
        val rect = Rect()
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect)

        return screenHeight - rect.bottom - getSoftButtonsBarHeight() != 0
    }
    /**
     * Height of the on-screen navigation bar: real display height minus usable height, for example
     * 1920 - 1794 = 126, and 0 when the two are equal. getRealMetrics needs API 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getSoftButtonsBarHeight(): Int {
        val metrics = DisplayMetrics()
        //这个方法获取可能不是真实屏幕的高度
        windowManager.defaultDisplay.getMetrics(metrics)
        val useableHeight = metrics.heightPixels
        //获取当前屏幕的真实高度
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val realHeight = metrics.heightPixels
        return if (realHeight > useableHeight)
            realHeight - useableHeight
        else
            0
    }
    /**
     * True when the event's x and y fall inside the view's on-screen rectangle, edges included.
     */
    private fun inRangeOfView(view: View, ev: MotionEvent): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        if (ev.getX() < x || ev.getX() > x + view.getWidth() || ev.getY() < y || ev.getY() > y + view.getHeight()) {
            return false
        }
        return true
    }
    /**
     * stopLoading is skipped on the homepage. Only with flashCache is url appended to the cached
     * history here; the back index advances either way. Only the forward button passes false, as
     * it revisits an entry already cached.
     */
    fun loadUrl(url: String, stop: Boolean = true, flashCache: Boolean = true) {
        if (getCurrentWebview().getUrl() != homepage) {
            if (stop) {
                getCurrentWebview().stopLoading()
            }
        }
        // A window keeps at most six fragments. When the current one is the sixth, the oldest is
        // removed and the current index is shifted down by one, so it still points at the same
        // fragment. Earlier pages stay reachable only through the cached history.
        if (getCurrentWebIndex() > 4) {
            supportFragmentManager
                    .beginTransaction()
                    .remove(getCurrentWindow()[0])
                    .commit()
            // Example: six fragments [A, B, C, D, E, F] with index 5 become [B, C, D, E, F] with
            // index 4.
            multiWindows[currentWindowIndex] = getCurrentWindow().copyOfRange(1, getCurrentWindow().size)
            multiCurrents[currentWindowIndex] = multiCurrents[currentWindowIndex] - 1
        }
        // urlNew is set before the add, so init_webview loads url into this fragment.
        val newFragment = webViewFragment()
        urlNew = url

        // Hides the fragment at multiCurrents; the trim above may have moved that index down, but
        // it still names the page being left.
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out)
                .add(R.id.webview_fragment_main, newFragment)
                .hide(multiWindows[currentWindowIndex][multiCurrents[currentWindowIndex]])
                .commit()
        (findViewById(R.id.title_bar_reload) as ImageView).setVisibility(View.INVISIBLE)
        (findViewById(R.id.title_bar_stop) as ImageView).setVisibility(View.VISIBLE)

        if (flashCache) removeNextFragment()//先移除后续Fragment再添加新的Fragment
        // Keeps the fragments up to the current one, moves the index up and appends the new
        // fragment. Example: [A, B, C] with index 1 becomes [A, B, new] with index 2.
        multiWindows[currentWindowIndex] = multiWindows[currentWindowIndex].copyOfRange(0, ++multiCurrents[currentWindowIndex])
        multiWindows[currentWindowIndex] += newFragment

        // Appends url to the cached history after removeNextFragment has cut it at the back index,
        // so the new entry lands right after the current one.
        if(flashCache){
            var goBack: List<GobackHistory> = JSON.parseArray(acache.getAsString("$currentWindowIndex"), GobackHistory::class.java)
            goBack += GobackHistory(url)
            acache.remove("$currentWindowIndex")
            acache.put("$currentWindowIndex", JSON.toJSONString(goBack))
        }
        // Example: index 2 becomes 3, the position of the entry just appended or revisited.
        goBackHistoryIndex[currentWindowIndex] += 1
        updateMenuKey()
    }
    /**
     * With now=true both menu fragments are removed at once without animation, which is used when
     * another activity is starting; otherwise each leaves with its own animation. Either way
     * menu_bar becomes visible again, which ends the menu-open state that onKeyDown checks.
     */
    fun menuHide(now: Boolean = false){


        if(now){
            getSupportFragmentManager().beginTransaction().remove(menuFrag).remove(menuBarFrag).commit()
            (findViewById(R.id.menu_bar) as LinearLayout).setVisibility(View.VISIBLE)

        }
        else{
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out).remove(menuBarFrag).commit()
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                    .remove(menuFrag).commit()
            (findViewById(R.id.menu_bar) as LinearLayout).setVisibility(View.VISIBLE)
        }

    }
    /**
     * Applies the user's preferences, loads urlNew and installs the clients and listeners. It runs
     * once for each new fragment, on the "createFragFinish" event.
     */
    fun init_webview(webView: WebView) {
        val webSettings = webView.getSettings()

        // Preferences are read once per WebView, so a changed setting applies only to pages opened
        // afterwards.
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // JavaScript is only switched on here, never off; the preference defaults to true.
        if (settings.getBoolean("WebViewJS", true)) {
            webSettings.javaScriptEnabled = true
        }
        // 用户代理
        var userAgentConfig = settings.getString("WebViewUAS", "default")
        // "default" keeps the WebView's own user agent, PC and IOS use string resources, and
        // custom applies WebViewUA only when it is not empty.
        if (userAgentConfig != null) {
            when (userAgentConfig) {
                "default" -> {
                }
                "PC" -> webSettings.setUserAgentString(getString(R.string.ua_pc))
                "IOS" -> webSettings.setUserAgentString(getString(R.string.ua_ios))
                "custom" -> if (settings.getString("WebViewUA", "") != "") {
                    webSettings.setUserAgentString(settings.getString("WebViewUA", ""))
                }
            }
        }
        // The size is stored as a string. A value of 16 is skipped, and a non-numeric value makes
        // parseInt throw NumberFormatException.
        if (settings.getString("WebViewFontSize", "16") != "16") {
            webSettings.setDefaultFontSize(Integer.parseInt(settings.getString("WebViewFontSize", "16")!!))
        }
        //设置可以支持缩放
        webSettings.setSupportZoom(true)
        webSettings.setBuiltInZoomControls(true)
        // Pinch zoom works without the on-screen zoom buttons.
        webSettings.setDisplayZoomControls(false)
        //设置默认为可以通过javascript open window
        webSettings.javaScriptCanOpenWindowsAutomatically = true


        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.allowFileAccess = true
        webSettings.loadWithOverviewMode = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.setAppCacheEnabled(true)
        // LOAD_NO_CACHE sends every load to the network rather than the HTTP cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        webSettings.setGeolocationEnabled(true) //允许使用地理位置(gps)，但是否使用要询问用户

        webSettings.domStorageEnabled = true
        // Loads the shared urlNew, so the value the last caller set before adding the fragment
        // decides the page.
        webView.loadUrl(urlNew)
        // Downloads started by pages go to WebViewDownloadListener.
        webView.setDownloadListener(WebViewDownloadListener(this))

        // WebViewADBlock, on by default, selects WebViewOverrideClient and passes it the homepage;
        // otherwise WebViewActivityWebViewClient is used.
        if (settings.getBoolean("WebViewADBlock", true)) {
            webView.webViewClient = WebViewOverrideClient(this, webView, this, homepage)
        } else {
            webView.webViewClient = WebViewActivityWebViewClient(this, webView)
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // currentWebview() is non-null only once the current fragment has a view. Only the
                // WebView on screen drives the title text, the progress bar and the stop/reload
                // buttons.
                if (currentWebview() != null && getCurrentWebview().hashCode() == webView.hashCode()) {
                    // The title text is left alone for the homepage and for empty titles.
                    if(view?.getUrl()!=homepage&&view?.getTitle()!="")
                        (findViewById(R.id.title_text) as TextView).setText(webView.getTitle())
                    // At 100 the bar switches to its loaded state. Below 100 the progress bar
                    // shows the value, and stop replaces reload.
                    if (newProgress == 100) {
                        (findViewById(R.id.progress_bar) as ProgressBar).setVisibility(View.INVISIBLE)
                        (findViewById(R.id.title_bar_stop) as ImageView).setVisibility(View.INVISIBLE)
                        (findViewById(R.id.title_bar_reload) as ImageView).setVisibility(View.VISIBLE)
                    }
                    else {
                        if (View.INVISIBLE==(findViewById(R.id.progress_bar) as ProgressBar).getVisibility()) {
                            (findViewById(R.id.progress_bar) as ProgressBar).setVisibility(View.VISIBLE)
                        }
                        (findViewById(R.id.progress_bar) as ProgressBar).setProgress(newProgress)
                        (findViewById(R.id.title_bar_stop) as ImageView).setVisibility(View.VISIBLE)
                        (findViewById(R.id.title_bar_reload) as ImageView).setVisibility(View.INVISIBLE)
                    }
                }
            }
            override fun onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt()
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback)
                // The dialog cannot be dismissed with Back, so the user must press one of its two
                // buttons.
                var dialogBuilder = AlertDialog.Builder(this@WebViewActivity)
                dialogBuilder.setMessage("允许该网页获取您的地理位置吗")
                // One listener, built with the callback and the origin, serves both buttons.
                var dialogButtonOnClickListener = GeolocationPromptClickListener(callback, origin)
                dialogBuilder.setPositiveButton("允许", dialogButtonOnClickListener).
                        setCancelable(false)//该方法使该dialog不能用Back键关闭
                dialogBuilder.setNegativeButton("拒绝", dialogButtonOnClickListener)
                dialogBuilder.show();
                Log.i("", "onGeolocationPermissionsShowPrompt")
            }
            // A page that asks for a new window opens a new window on the homepage. The result is
            // whatever the default implementation returns, and resultMsg is not used here.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {

                addWindow()
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            // Returning true means this activity will answer filePathCallback. uploadMessageNull
            // = false marks that a reply is owed.
            override fun onShowFileChooser(webView:WebView, filePathCallback:ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams?):Boolean {
                uploadMessage = filePathCallback
                uploadMessageNull = false

                startActivityForResult(createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE)
                return true
            }


        }

        // Long presses go to WebViewLongClickListener, which is given this WebView.
        webView.setOnLongClickListener(WebViewLongClickListener(webView));


    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * While the URL bar is shown, a touch that starts outside it closes the bar and the keyboard
     * and is consumed, so it never reaches the page. All other touches pass on normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 点击其他地方时收起软键盘
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            val v = findViewById(R.id.url_bar) as LinearLayout
            if ((findViewById(R.id.url_bar) as LinearLayout).getVisibility() == View.VISIBLE) {
                if (!inRangeOfView(v, ev)) {
                    log("点击到view外")
                    hideSoftInput()
                    showTitleBar(true)
                    showUrlBar(false)
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
    /**
     * Back is handled in this order: close the open menu, step back in history, close the current
     * window when others exist, or else move the task to the background. Other keys get the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val flag: Boolean
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // menu_bar is made INVISIBLE when the menu opens and visible again by menuHide.
            if ((findViewById(R.id.menu_bar) as LinearLayout).getVisibility() == View.INVISIBLE) {
                menuHide()
            }
            else if (getCurrentGobackIndex() > 0) {
                goBack()
            }
            else if (multiCurrents.size!=1){
                deleteWindow(currentWindowIndex)
            }
            else{
                // The activity is not finished, so its windows remain if the task is brought back.
                moveTaskToBack(true)
            }
            flag = true
        } else {
            flag = super.onKeyDown(keyCode, event)
        }
        return flag
    }

    /**
     * Each return to this screen posts "resume", which loads any urlBack. It then loads a pending
     * URL stored under "url" once and removes that key.
     */
    override fun onResume() {
        super.onResume()
        log("onResume")
        // With ThreadMode.MAIN and a post from the main thread, onMessageEvent handles this event
        // before the next line runs.
        EventBus.getDefault().post(MessageEvent("resume"))
        val url = acache.getAsString("url")
        if (url != null) {
            loadUrl(url)
            acache.remove("url")
        }

    }

    /**
     * Unregisters before the rest of destruction, so no event reaches a finished activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, message, duration).show()
    }

    /**
     * Dispatches on the event's string. Known command names trigger menu, download or lifecycle
     * actions. Any other string that starts with http, in any letter case, is kept in urlBack
     * until the next "resume".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // These three branches report download start, finish and error with a toast.
        if (event.url == "DLStart") {
            toast("开始下载")
        } else if (event.url == "DLFinish") {
            toast("下载完成")
        } else if (event.url == "DLError") {
            toast("下载出错")
        } else if (event.url == "MenuBarBack") {
            menuHide()
        } else if (event.url == "menuSettings") {
            startActivity(Intent(this@WebViewActivity , SettingsActivity::class.java))
            // The menu is removed at once because another activity is starting.
            menuHide(true)
        } else if (event.url == "menuShare") {
            menuHide()
            // The checkbox decides whether the title line goes before the URL; it starts ticked.
            if (getCurrentWebview().getUrl() != homepage) {
                var msg = "${getCurrentWebview().getTitle()}:\n"
                MaterialDialog.Builder(this@WebViewActivity)
                        .title("分享网页")
                        .checkBoxPrompt("分享标题",true, CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                            if (isChecked) {
                                    msg = "${getCurrentWebview().getTitle()}:\n"
                            } else {
                                    msg = ""
                            }
                        })
                        .positiveText("分享")
                        .negativeText("取消")
                        .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "text/*"
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Share")
                            intent.putExtra(Intent.EXTRA_TEXT, msg+"${getCurrentWebview().getUrl()}")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(Intent.createChooser(intent, title))
                        })
                        .show()
            }

        } else if (event.url == "createFragFinish") {
            // Sets up the WebView of whichever fragment is current when the event arrives, so the
            // fragment that posts it must already be the current one.
            val wv = (multiWindows[currentWindowIndex][multiCurrents[currentWindowIndex]].getView() as LinearLayout).getChildAt(0) as WebView
                init_webview(wv)

        } else if (event.url == "resume") {
            // The empty string marks that no URL is waiting.
            if (urlBack != "") {
                loadUrl(urlBack)
                urlBack = ""
            }
        } else if (event.url == "menuAddBookmark") {
            // Same flow as the popup's add-bookmark item, after the menu is closed.
            menuHide()
            if(getCurrentWebview().getUrl()!=homepage) {
                var tag=""
                MaterialDialog.Builder(this@WebViewActivity)
                        .title("添加至书签")
                        .positiveText("确定")
                        .negativeText("取消")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("", getCurrentWebview().getTitle(), MaterialDialog.InputCallback { dialog, input ->
                            tag=input.toString()
                        })
                        // onPositive runs before a plain input callback, so the name is kept as it is typed.
                        .alwaysCallInputCallback()
                        .content("${getCurrentWebview().getTitle()}\n${getCurrentWebview().getUrl()}")
                        .onPositive(MaterialDialog.SingleButtonCallback {
                            dialog, which ->
                            if(tag==""){tag=getCurrentWebview().getTitle()}
                            // replace an existing bookmark with the same url
                            if(DataSupport.where("url = ?" , getCurrentWebview().getUrl()).find(Bookmark::class.java).size!=0){
                                DataSupport.deleteAll(Bookmark::class.java, "url = ?", getCurrentWebview().getUrl())
                            }
                            val bm=Bookmark()
                            bm.date=SimpleDateFormat("yyyy-MM-dd-HH:mm").format(Date())
                            bm.title=tag
                            bm.url=getCurrentWebview().getUrl()
                            bm.save()
                            toast("已添加\"${tag}\"到书签")
                        })
                        .show()
            }

        } else if (event.url == "menuBookmark") {
            if (DataSupport.count("Bookmark") == 0) {
                toast("没有书签")
            }
            else {
                startActivity(Intent(this@WebViewActivity , bookMarkActivity::class.java))
            }
            // With no bookmarks only the toast is shown, and the menu is closed either way.
            menuHide(true)
        } else if (event.url == "menuHistory") {
            if (DataSupport.count("WebHistory") == 0) {
                toast("没有历史记录")
            }
            else {
                startActivity(Intent(this@WebViewActivity , cn.obmerex.HTBrowser.History::class.java))
            }
            menuHide(true)
        } else if (event.url == "menuFullScreen") {
            menuHide()
            toast("正在开发中")
        } else if (event.url == "menuDownload") {
            startActivity(Intent(this@WebViewActivity , DownloadManagerActivity::class.java))
            menuHide(true)
        } else if (event.url == "menuNoFootPrintMod") {
            menuHide(true)

            toast("正在开发中")

        } else if (event.url == "menuQRCode") {
            menuHide(true)

            startActivity(Intent(this@WebViewActivity, QRScanActivity::class.java))

        } else if (event.url == "menuNightMod") {
            // Same night-mode toggle as the popup, after the menu is closed.
            menuHide()
            if ((findViewById(R.id.nightMod) as ImageView).getAlpha() > 0f) {
                (findViewById(R.id.nightMod) as ImageView).setAlpha(0f)
            } else {
                (findViewById(R.id.nightMod) as ImageView).setAlpha(0.3f)
            }
        }
        else if (event.url == "menuShare") {
            if(getCurrentWebview().getUrl()!=homepage) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/*"
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share")
                intent.putExtra(Intent.EXTRA_TEXT, "我正在使用HT浏览器给你分享网页:\n${getCurrentWebview().getTitle()}:\n${getCurrentWebview().getUrl()}")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(Intent.createChooser(intent, title))
            }

        } else if (event.url == "menuReload") {
            menuHide()
            getCurrentWebview().reload()

        } else if (event.url == "menuExit") {
            // Same exit path as the popup's exit item.
            menuHide()
            acache.clear()
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            Process.killProcess(Process.myPid())
        }
        else {

            // startsWith with ignoreCase true accepts http, https and HTTPS alike. Other unknown
            // strings are dropped.
            if (event.url?.startsWith("http", true) == true)
                urlBack = event.url!!
        }
    }

    /**
     * Reads build.prop from the system root directory and returns SYS_MIUI, SYS_EMUI or SYS_FLYME
     * depending on which keys are present; SYS_FLYME instead depends on the display id. An
     * IOException while reading leaves the empty string.
     */
    fun getSystem(): String {
        var SYS = ""
        try {
            val prop = Properties()
            prop.load(FileInputStream(File(Environment.getRootDirectory(), "build.prop")))
            // The KEY_MIUI_ group is tested first, so a file holding keys of both groups gives
            // SYS_MIUI.
            if (prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null) {
                SYS = SYS_MIUI
            } else if (prop.getProperty(KEY_EMUI_API_LEVEL, null) != null || prop.getProperty(KEY_EMUI_VERSION, null) != null || prop.getProperty(KEY_EMUI_CONFIG_HW_SYS_VERSION, null) != null) {
                SYS = SYS_EMUI
            } else {
                val meizuFlymeOSFlag = getMeizuFlymeOSFlag()
                // The display id is lower-cased before matching, so any letter case of flyme
                // counts.
                if (meizuFlymeOSFlag.toLowerCase().contains("flyme")) {
                    SYS = SYS_FLYME
                } else {
                    SYS = ""
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return SYS
    }
    fun getMeizuFlymeOSFlag(): String {
        return getSystemProperty("ro.build.display.id", "")
    }

    /**
     * Calls the hidden static android.os.SystemProperties.get(key, default) through reflection.
     * Any exception, such as a missing class or method, returns defaultValue.
     */
    private fun getSystemProperty(key: String, defaultValue: String): String {
        try {
            val clz = Class.forName("android.os.SystemProperties")
            val get = clz.getMethod("get", String::class.java, String::class.java)
            return get.invoke(clz, key, defaultValue) as String
        } catch (e: Exception) {
        }

        return defaultValue
    }
    /**
     * The camera intent goes in as an initial choice and the GET_CONTENT intent as EXTRA_INTENT.
     * Each call also picks a new camera file path.
     */
    fun createDefaultOpenableIntent(): Intent {
        // Chooser offering the camera next to picking any openable file.
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*")
        val chooser = createChooserIntent(createCameraIntent())
        chooser.putExtra(Intent.EXTRA_INTENT, i)
        return chooser
    }
    /**
     * Creates DCIM/upload if it is missing and asks the camera to write the photo to a file named
     * by the current time in milliseconds.
     */
    fun createCameraIntent(): Intent {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val cameraDateDir = File(externalDataDir.getAbsolutePath() + File.separator + "upload")
        cameraDateDir.mkdirs()
        mCameraFilePath = cameraDateDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg"
        cameraIntent.putExtra("orientation", 0)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(mCameraFilePath)))
        return cameraIntent
    }
    /**
     * The vararg arrives as an array, which is passed whole as EXTRA_INITIAL_INTENTS.
     */
    fun createChooserIntent(vararg intents: Intent): Intent {
        val chooser = Intent(Intent.ACTION_CHOOSER)
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
        chooser.putExtra(Intent.EXTRA_TITLE, "选择图片")
        return chooser
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only replies to the file chooser, and only while a callback is waiting.
        if (requestCode == FILECHOOSER_RESULTCODE && !uploadMessageNull) {
            onActivityResultAboveL(requestCode, resultCode, intent)
        }

    }
    /**
     * Builds the Uri array for uploadMessage. Several picked files give every clipData item, and a
     * set dataString replaces that with its single URI. A cancelled or empty result sends null.
     * The callback is answered once and the flag is reset, so the next chooser can store its own
     * callback.
     */
    fun onActivityResultAboveL(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILECHOOSER_RESULTCODE && !uploadMessageNull) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && data != null) {
                val dataString = data.dataString
                val clipData = data.clipData
                // Example: three picked files give three URIs, taken from items 0, 1 and 2.
                if (clipData != null) {
                    results =  arrayOf(clipData.getItemAt(0).uri)
                    for (i in 1..clipData.itemCount-1) {
                        if (results != null) {
                            results += clipData.getItemAt(i).uri

                        } else {
                            results = null
                        }
                    }
                }
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
            // Null is sent too, which tells the WebView the request was cancelled.
            uploadMessage.onReceiveValue(results)
            uploadMessageNull = true
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {


        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
