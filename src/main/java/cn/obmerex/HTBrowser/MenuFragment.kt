/*
 * Shows the slide-up menu panel and turns each tap into an EventBus message. Every row, and the
 * background image, posts a fixed command string wrapped in a MessageEvent.
 * WebViewActivity.onMessageEvent matches these strings and also removes this fragment, so both
 * sides must spell each command the same way.
 */
package cn.obmerex.HTBrowser

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import org.greenrobot.eventbus.EventBus

class MenuFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching (false), because the fragment manager adds the returned view
        // to the container itself.
        return inflater!!.inflate(R.layout.menu_fragment, container, false)
    }


    override fun onStart() {
        super.onStart()

    }

    override fun onResume() {
        super.onResume()
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners are set here rather than in onCreateView because getView() is only
        // non-null once onCreateView has returned.
        getView()!!.findViewById<RelativeLayout>(R.id.addBookmark).setOnClickListener {
            post("menuAddBookmark")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.nightmod).setOnClickListener {
            post("menuNightMod")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.reload).setOnClickListener {
            post("menuReload")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.fullScreen).setOnClickListener {
            post("menuFullScreen")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.exit).setOnClickListener {
            post("menuExit")
        }
        getView()!!.findViewById<ImageView>(R.id.background).setOnClickListener {
            post("MenuBarBack")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.history).setOnClickListener {
            post("menuHistory")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.bookmark).setOnClickListener {
            post("menuBookmark")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.download).setOnClickListener {
            post("menuDownload")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.noFootPrintMod).setOnClickListener {
            post("menuNoFootPrintMod")
        }
        getView()!!.findViewById<RelativeLayout>(R.id.QRCode).setOnClickListener {
            post("menuQRCode")
        }


    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * Each tap posts a new MessageEvent on the default bus, and only subscribers registered at
     * that moment receive it.
     */
    fun post(string: String) {
        EventBus.getDefault().post(MessageEvent(string))
    }

}
