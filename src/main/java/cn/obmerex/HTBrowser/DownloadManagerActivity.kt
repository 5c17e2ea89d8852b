/*
 * Shows the progress of one download, driven by prefixed string messages from the simple EventBus.
 * Registration in onStart and removal in onStop mean that messages posted while the screen is
 * stopped never reach it. Each progress message divides by the stored size, so a size message has
 * to arrive first. A name message sets the title, and DLFinish hides the item.
 */
package cn.obmerex.HTBrowser

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.liulishuo.magicprogresswidget.MagicProgressCircle
import java.text.DecimalFormat
import org.simple.eventbus.EventBus
import org.simple.eventbus.Subscriber

class DownloadManagerActivity : AppCompatActivity() {
    var filename = ""
    /**
     * Byte counts parsed from message text; both start at 0 until the first DLL or DLP message.
     */
    var filesize=0f
    var fileprogress=0f
    @SuppressLint("ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_manager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.WHITE
        }
        StatusBarUtil.StatusBarLightMode(this)
        findViewById<ImageView>(R.id.download_back).setOnClickListener {
            this.finish()
        }

    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
    // Messages carry a 3-character prefix: DLL = total size, DLN = file name, DLP = downloaded bytes.
    // Only the prefix is matched, so a file name holding "DLL" is still a name.
    @Subscriber
    @SuppressLint("SetTextI18n")
    private fun onDownloadEvent(event: MessageEvent) {
        if(event.url?.startsWith("DLL")==true){
            // removeRange(0,3) strips the prefix. If the rest is not a number, toFloat throws
            // NumberFormatException.
            filesize=event.url?.removeRange(0,3).toString().toFloat()
        }
        else if(event.url?.startsWith("DLN")==true){
            filename=event.url?.removeRange(0,3).toString()
            // Names longer than 30 characters keep their first 15 and last 15 characters around
            // "...", so a 40-character name is shown as 33 characters.
            findViewById<TextView>(R.id.download_filename).text=if(filename.length>30)filename.replaceRange(15,filename.length-15,"...") else filename
        }
        else if(event.url?.startsWith("DLP")== true){
            findViewById<RelativeLayout>(R.id.downloaditem1).visibility=View.VISIBLE
            fileprogress=event.url?.removeRange(0,3).toString().toFloat()
            // 5242880 of 10485760 bytes gives 0.5. While filesize is still 0, the result is
            // infinite or NaN.
            val progress=fileprogress/filesize
            findViewById<MagicProgressCircle>(R.id.download_progress_bar).setPercent(progress)
            // The ".00" pattern drops the leading zero, so 524288 bytes prints as .50MB.
            val df= DecimalFormat(".00")
            findViewById<TextView>(R.id.download_size).text=df.format(fileprogress/1024/1024)+"MB"+"/"+df.format(filesize/1024/1024)+"MB | 下载中"
        }
        else if(event.url=="DLFinish"){
            findViewById<RelativeLayout>(R.id.downloaditem1).visibility=View.INVISIBLE
        }
    }
}
