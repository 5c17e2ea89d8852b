/*
 * Drives the browser's download path end to end against a local HTTP server. A page's download
 * request raises a dialog, and accepting it records a service intent that the test then runs
 * itself. A worker thread fetches the file while the test polls the main looper for the toasts and
 * notifications it posts. Each test gets a new server on a free port, a new browser and an emptied
 * FileProvider cache. tearDown destroys the download screen, then the browser, then stops the
 * server.
 */
package cn.obmerex.HTBrowser

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private lateinit var controller: ActivityController<WebViewActivity>
    /**
     * Null unless a test opens the download screen; tearDown only destroys it when set.
     */
    private var screen: ActivityController<DownloadManagerActivity>? = null
    private lateinit var server: HttpServer
    private val activity get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    // A name with '+', a space and non-ASCII letters, as pages escape it; 1.5 MB, shown as 1.50MB.
    private val NAMED = "/files/C++%20DLL%E5%85%A5%E9%97%A8.pdf"
    /**
     * 3 × 512 × 1024 = 1,572,864 bytes, which is 1.50 in units of 1,048,576. The values change
     * with position, so a shifted or repeated block fails the byte comparison.
     */
    private val body = ByteArray(3 * 512 * 1024) { (it * 7).toByte() }

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which url() reads back from server.address;
        // backlog 0 takes the default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            when (ex.requestURI.rawPath) {
                NAMED -> {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.write(body)
                }
                // Sends its first part, then breaks off.
                "/files/cut.zip" -> {
                    // Length 0 sends a chunked body, so after the exception the client is left
                    // with a stream that has no final chunk: an I/O failure, not a short finished
                    // file.
                    ex.sendResponseHeaders(200, 0)
                    ex.responseBody.write(body, 0, 8192)
                    ex.responseBody.flush()
                    throw IOException("cut")
                }
                else -> ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        server.start()
        // FileProvider keeps the roots it read once per process; each test here has new dirs.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        controller = launchBrowser()
    }

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        controller.pause().stop().destroy()
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** The page asks for a download; returns the browser's dialog about it. */
    private fun offer(path: String): MaterialDialog {
        shadowOf(activity.getCurrentWebview()).downloadListener
            .onDownloadStart(url(path), "UA", null, "application/octet-stream", -1)
        idle()
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /** Accepts the dialog and runs the service it starts, as the system would; returns its intent. */
    private fun accept(dialog: MaterialDialog): Intent {
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        // Robolectric only records started services, so the test builds DLService from the
        // recorded intent and calls startCommand with flags 0 and start id 1.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(DLService::class.java, intent).create().startCommand(0, 1)
        return intent
    }

    /** Waits for the worker thread, running the main looper; then delivers what it posted. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s. Each idle runs what the worker has posted to the main
        // thread so far, and a timeout fails with the latest toast to show how far the download
        // got.
        while (!done()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
        idle()
    }

    @Test
    fun acceptedDownloadIsSavedNotifiedAndShownOnTheDownloadScreen() {
        val dir = activity.getExternalFilesDir(null)!!
        val dialog = offer(NAMED)
        // The escaped path decodes to this file name. The text names the external files dir as the
        // target, the same path the service intent carries.
        assertEquals("C++ DLL入门.pdf\n将下载到\n" + dir.path, dialog.contentView!!.text.toString())
        // Built before accepting, so the screen exists while the download runs.
        screen = Robolectric.buildActivity(DownloadManagerActivity::class.java).setup()
        val intent = accept(dialog)
        assertEquals(dir.path, intent.getStringExtra("path"))

        // The finish toast and the notification are posted separately, so the wait needs both.
        waitFor { ShadowToast.showedToast("下载完成") && nm.getNotification(1) != null }
        assertTrue(ShadowToast.showedToast("开始下载"))
        assertArrayEquals(body, File(dir, "C++ DLL入门.pdf").readBytes())
        val done = nm.getNotification(1)
        assertEquals("C++ DLL入门.pdf", done.extras.getCharSequence("android.text")!!.toString())
        // The content URI escapes the name again: '+' as %2B and the space as %20.
        assertEquals(
            "content://cn.obmerex.HTBrowser.fileProvider/downloads/C%2B%2B%20DLL%E5%85%A5%E9%97%A8.pdf",
            shadowOf(done.contentIntent).savedIntent.data!!.toString()
        )
        // The progress notice, posted under the id the service intent carries, is gone once the
        // download ends.
        assertNull(nm.getNotification(intent.getIntExtra("id", -1)))
        val s = screen!!.get()
        assertEquals("C++ DLL入门.pdf", s.findViewById<TextView>(R.id.download_filename)!!.text.toString())
        // 1,572,864 / 1,048,576 gives 1.50 on both sides of the slash.
        assertEquals("1.50MB/1.50MB | 下载中", s.findViewById<TextView>(R.id.download_size)!!.text.toString())
        assertEquals(View.INVISIBLE, s.findViewById<View>(R.id.downloaditem1)!!.visibility)
    }

    @Test
    fun missingFileEndsInTheErrorToastWithNothingSaved() {
        val dir = activity.getExternalFilesDir(null)!!
        accept(offer("/files/gone.apk"))
        waitFor { ShadowToast.showedToast("下载出错") }
        assertFalse(ShadowToast.showedToast("开始下载"))
        assertFalse(File(dir, "gone.apk").exists())
        assertEquals(0, nm.size())
        // A download broken off after its first part also takes its progress notice away.
        ShadowToast.reset()
        accept(offer("/files/cut.zip"))
        waitFor { ShadowToast.showedToast("下载出错") }
        assertTrue(ShadowToast.showedToast("开始下载"))
        assertEquals(0, nm.size())
        // A restart by the system after the process died brings no intent, and no download.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(DLService::class.java).create().get().onStartCommand(null, 0, 1))
    }

    @Test
    fun otherAppDownloadHandsTheUrlOnAndCancelStartsNothing() {
        offer(NAMED).getActionButton(DialogAction.NEGATIVE).performClick()
        idle()
        assertNull(shadowOf(app).nextStartedService)
        offer(NAMED).getActionButton(DialogAction.NEUTRAL).performClick()
        idle()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url(NAMED), view.dataString)
        assertNull(shadowOf(app).nextStartedService)
    }
}
