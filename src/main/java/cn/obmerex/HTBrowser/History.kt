/*
 * Lists the saved WebHistory rows, newest first, in a sticky-header list whose groups collapse and
 * expand. Tapping a row posts its URL on the greenrobot EventBus and closes the screen. A long
 * press deletes that row after confirmation and rebuilds the list. Delete all clears the table and
 * closes. AnimationExecutor animates a group's height using a per-view cache of original heights.
 * SaveFile and ReadFile move UTF-8 text in and out of app-private files.
 */
package cn.obmerex.HTBrowser

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import java.nio.charset.Charset
import java.util.WeakHashMap
import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal
import org.litepal.crud.DataSupport
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView.ANIMATION_COLLAPSE
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView.ANIMATION_EXPAND
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class History : Activity() {
    /**
     * Holds the height each view had when it was first animated, so collapse and expand always use
     * the full height. Weak keys let discarded views drop out of the map.
     */
    internal var mOriginalViewHeightPool: WeakHashMap<View, Int> = WeakHashMap()
    @SuppressLint("ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.WHITE
        }
        StatusBarUtil.StatusBarLightMode(this)
        // LitePal has to be initialized before listViewInit runs its DataSupport queries.
        LitePal.initialize(this)
        LitePal.getDatabase()
        listViewInit()

        findViewById<ImageView>(R.id.history_back).setOnClickListener {
            this.finish()
        }

        findViewById<TextView>(R.id.history_delete_all).setOnClickListener {
            val builder= AlertDialog.Builder(this)
            builder.setMessage("确定要删除所有历史记录吗")
            builder.setNegativeButton("取消"
            ) { dialogInterface, i -> }
            builder.setPositiveButton("确定"
            ) { dialogInterface, i ->
                DataSupport.deleteAll(WebHistory::class.java)
                this.finish()
            }
            val dialog =builder.create()
            dialog.show()
        }
    }
    /**
     * Runs from onCreate and again after each single delete. Every run reloads all rows and
     * installs a fresh adapter and listeners.
     */
    fun listViewInit(){
        var historylist = DataSupport.findAll(WebHistory::class.java)
        val mListView: ExpandableStickyListHeadersListView  = findViewById<ExpandableStickyListHeadersListView >(R.id.list)
        mListView.setAnimExecutor(AnimationExecutor())
        // Three parallel arrays share each index. The dates go to the adapter's constructor, and
        // titles and URLs are assigned afterwards.
        val mData = arrayOfNulls<String>(historylist.size)
        var  mTitleData = arrayOfNulls<String>(historylist.size)
        var  mUrlData = arrayOfNulls<String>(historylist.size)
        // Newest entries first
        for(i in 0..historylist.size-1){
            // With 3 rows, i=0 reads row 2 and i=2 reads row 0. With no rows, 0..-1 is an empty
            // range and the arrays stay empty.
            mData[i]=historylist[historylist.size-1-i].date
            mTitleData[i]=historylist[historylist.size-1-i].title
            mUrlData[i]=historylist[historylist.size-1-i].url

        }
        val adapter = TestBasedAdapter(this, mData)
        adapter.title = mTitleData
        adapter.url = mUrlData
        mListView.setAdapter(adapter)
        mListView.setOnHeaderClickListener(object : StickyListHeadersListView.OnHeaderClickListener {
            override fun onHeaderClick(l: StickyListHeadersListView, header: View, itemPosition: Int, headerId: Long, currentlySticky: Boolean) {
                // The tapped header's id picks the group, and each click flips it between
                // collapsed and expanded.
                if (mListView.isHeaderCollapsed(headerId)) {
                    mListView.expand(headerId)
                } else {
                    mListView.collapse(headerId)
                }
            }
        })

        mListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The position indexes the reversed arrays, so the URL matches the row the user
                // tapped.
                EventBus.getDefault().post(MessageEvent( mUrlData[position]))
                this@History.finish()
            }
        })

        mListView.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
                val builder= AlertDialog.Builder(this@History)
                builder.setTitle("HT浏览器")
                builder.setMessage("删除该条记录？")
                builder.setNegativeButton("取消"
                ) { dialogInterface, i -> }
                builder.setPositiveButton("确定"
                ) { dialogInterface, i ->
                    historylist[DataSupport.count("WebHistory")-1-position].delete()
                    if (DataSupport.count("WebHistory")==0){finish()}else listViewInit()
                }
                val dialog =builder.create()
                dialog.show()

                // Returning true consumes the long press.
                return true
            }
        })

    }

    internal inner class AnimationExecutor : ExpandableStickyListHeadersListView.IAnimationExecutor {
        override fun executeAnim(target: View, animType: Int) {
            // 处于动画中，不触发新动画
            if (ANIMATION_EXPAND == animType && target.visibility == View.VISIBLE) {
                return
            }
            // 正处于关闭动画时，不触发展开动画，反之亦然
            if (ANIMATION_COLLAPSE == animType && target.visibility != View.VISIBLE) {
                return
            }

            // The height is recorded only on a view's first animation. Later calls reuse it,
            // because after a collapse the view's own height no longer reflects its full size.
            if (mOriginalViewHeightPool.get(target) == null) {
                mOriginalViewHeightPool.put(target, target.height)
            }
            val viewHeight = mOriginalViewHeightPool.get(target)

            // For a stored height of 120, an expand runs 0f to 120f over 200 ms and a collapse
            // runs 120f to 0f.
            var animStartY = if (animType == ANIMATION_EXPAND) 0f else viewHeight!!.toFloat()
            var animEndY = if (animType == ANIMATION_EXPAND) viewHeight!!.toFloat() else 0f

            val lp = target.layoutParams

            val animator = ValueAnimator.ofFloat(animStartY, animEndY)
            animator.duration = 200
            // The view is made visible before the animator starts, so an expand grows from zero
            // height in view.
            target.visibility = View.VISIBLE
            animator.addListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    if (animType == ANIMATION_EXPAND) {
                        target.visibility = View.VISIBLE
                    } else {
                        // A collapsed view ends GONE, which is the state the collapse guard above
                        // checks.
                        target.visibility = View.GONE
                    }
                    // The full height is put back after each animation, so a GONE view keeps its
                    // original size for the next expand.
                    target.layoutParams.height = viewHeight!!
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })

            animator.addUpdateListener { valueAnimator ->
                lp.height = (valueAnimator.animatedValue as Float).toInt()
                target.layoutParams = lp
                target.requestLayout()
            }
            animator.start()
        }

    }
    /**
     * Any exception is only printed, so the caller cannot tell whether the write happened.
     */
    fun SaveFile(filename: String, message: String) {
        try {
            // MODE_PRIVATE overwrites any existing file with the UTF-8 bytes.
            val fout = openFileOutput(filename, MODE_PRIVATE)
            val bytes = message.toByteArray(Charsets.UTF_8)
            fout.write(bytes)
            fout.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the available() byte count in a single read and decodes it as UTF-8. A missing file or
     * any other exception leaves the result as an empty string.
     */
    fun ReadFile(fileName: String): String {
        var result = ""
        try {
            val fin = openFileInput(fileName)
            val length = fin.available()
            val buffer = ByteArray(length)
            fin.read(buffer)
            fin.close()
            result = String(buffer, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
