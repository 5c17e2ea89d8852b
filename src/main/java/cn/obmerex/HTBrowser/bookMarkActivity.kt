/*
 * Lists saved bookmarks newest first in a sticky-header list and lets the user open or delete
 * them. listViewInit reads every Bookmark row through LitePal, reverses the rows into parallel
 * date, title and url arrays for the adapter, and wires the click handlers; it runs again after
 * each deletion. Tapping a row posts its URL on EventBus and closes the screen. The inner
 * AnimationExecutor animates height when a header's group is collapsed or expanded.
 */
package cn.obmerex.HTBrowser

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import java.util.WeakHashMap
import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal
import org.litepal.crud.DataSupport
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView

class bookMarkActivity : Activity() {
    /**
     * Remembers each animated view's full height. Weak keys let entries for discarded views be
     * dropped.
     */
    internal var mOriginalViewHeightPool: WeakHashMap<View, Int> = WeakHashMap<View, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_mark)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.WHITE
        }
        StatusBarUtil.StatusBarLightMode(this)
        // LitePal is initialised before the first query in listViewInit.
        LitePal.initialize(this)
        LitePal.getDatabase()
        listViewInit()
        findViewById<ImageView>(R.id.bookmark_back).setOnClickListener {
            finish()
        }

    }

    /**
     * Rebuilds the whole list from the database, so after a delete it shows the rows that remain.
     */
    fun listViewInit() {
        val bookmarks = DataSupport.findAll(Bookmark::class.java)
        //找到并加载布局
        val mListView = findViewById<ExpandableStickyListHeadersListView>(R.id.list)
        //设置展开和收缩动画
        mListView.setAnimExecutor(AnimationExecutor())
        // 书签按时间倒序排列
        var date: Array<String?> = arrayOfNulls(bookmarks.size)
        var title: Array<String?> = arrayOfNulls(bookmarks.size)
        var url: Array<String?> = arrayOfNulls(bookmarks.size)
        // The arrays are filled reversed: with 3 rows, date[0] comes from bookmarks[2]. With no
        // rows the range 0..-1 is empty.
        for (i in 0..((bookmarks.size) - 1)) {
            date[i] = bookmarks[(bookmarks.size) - 1 - i].date
            title[i] = bookmarks[(bookmarks.size) - 1 - i].title
            url[i] = bookmarks[(bookmarks.size) - 1 - i].url
        }
        //设置适配器
        val adapter = TestBasedAdapter(this, date)
        // The adapter receives the reversed arrays, so list position i shows bookmarks[size - 1 -
        // i].
        adapter.title = title
        adapter.url = url
        mListView.setAdapter(adapter)

        //设置Header点击事件监听,收缩和展开
        mListView.setOnHeaderClickListener { l, header, itemPosition, headerId, currentlySticky ->
            if (mListView.isHeaderCollapsed(headerId)) {
                //展开
                mListView.expand(headerId)
            } else {
                //收缩
                mListView.collapse(headerId)
            }
        }


        mListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, itemIndex: Int, id: Long) {

                // The URL goes out as a MessageEvent. WebViewActivity keeps strings that start
                // with http and loads them when it resumes after this screen finishes.
                EventBus.getDefault().post(MessageEvent(url[itemIndex]))
                finish()
            }

        })

        mListView.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ): Boolean {
                val builder = AlertDialog.Builder(this@bookMarkActivity)
// 标题
                builder.setTitle("HT浏览器")
// 信息
                builder.setMessage("删除该条书签？")
// 正面按钮
                builder.setNegativeButton("取消") { dialog, which -> }.setPositiveButton("确定",
                    DialogInterface.OnClickListener { dialog, which ->
                        // 列表为倒序显示，换算回原始下标
                        bookmarks[DataSupport.count("Bookmark") - 1 - position].delete()
                        // Deleting the last bookmark closes the screen because nothing is left to
                        // list; otherwise the list is rebuilt.
                        if (DataSupport.count("Bookmark") == 0) {
                            finish()
                        } else {
                            listViewInit()
                        }

                    })

// 显示对话框
                builder.create().show()
                // Returning true consumes the long press, so the item click does not also fire.
                return true
            }

        })

    }

    /**
     * Animates a group's height between 0 and its original height over 200 ms. It does nothing
     * when the view is already in the target state.
     */
    inner class AnimationExecutor : ExpandableStickyListHeadersListView.IAnimationExecutor {

        override fun executeAnim(target: View, animType: Int) {
            // Expanding a visible view or collapsing a hidden one leaves nothing to animate.
            if (ExpandableStickyListHeadersListView.ANIMATION_EXPAND == animType && target.visibility == VISIBLE) {
                return
            }
            if (ExpandableStickyListHeadersListView.ANIMATION_COLLAPSE == animType && target.visibility != VISIBLE) {
                return
            }
            // The first height seen is kept, so a view caught mid-animation later does not
            // overwrite its full height.
            if (mOriginalViewHeightPool[target] == null) {
                mOriginalViewHeightPool[target] = target.getHeight()
            }
            val viewHeight: Int? = mOriginalViewHeightPool[target]
            var animStartY: Float? = null
            // Example: with a stored height of 120, expanding runs from 0 to 120 and collapsing
            // runs from 120 to 0.
            if (animType == ExpandableStickyListHeadersListView.ANIMATION_EXPAND) {
                animStartY = 0f
            } else if (viewHeight != null) {
                animStartY = viewHeight.toFloat()
            }
            var animEndY: Float? = null
            if (animType == ExpandableStickyListHeadersListView.ANIMATION_EXPAND) {
                if (viewHeight != null) {
                    animEndY = viewHeight.toFloat()
                }
            } else {
                animEndY = 0f
            }

            val valueAnimator = ValueAnimator.ofFloat(animStartY!!, animEndY!!)
            valueAnimator.duration = 200
            // The view is visible during the animation in both directions, so the changing height
            // can be seen.
            target.visibility = VISIBLE
            val lp = target.layoutParams
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    target.visibility =
                        if (animType == ExpandableStickyListHeadersListView.ANIMATION_EXPAND)
                            VISIBLE
                        else
                            GONE
                    // The full height is restored after a collapse as well. The view is GONE by
                    // then, and a later expand starts again from 0.
                    target.layoutParams.height = viewHeight!!
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // Each frame writes the animated height into the layout params and requests a
                    // new layout.
                    lp.height = (animation.animatedValue as Float).toInt()
                    target.layoutParams = lp
                    target.requestLayout()
                }
            })
            valueAnimator.start()
        }

    }
}
