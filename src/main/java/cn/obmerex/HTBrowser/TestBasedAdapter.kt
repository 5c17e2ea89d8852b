package cn.obmerex.HTBrowser

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

/**
 * Rows of title and url under one sticky header per day. Dates are "yyyy-MM-dd-HH:mm", so the day
 * is their first 10 characters; a null date counts as an empty day.
 */
class TestBasedAdapter(private val context: Context, private val dates: Array<String?>) : BaseAdapter(),
    StickyListHeadersAdapter {
    var title: Array<String?> = arrayOfNulls(dates.size)
    var url: Array<String?> = arrayOfNulls(dates.size)

    override fun getCount(): Int = dates.size

    override fun getItem(position: Int): Any? = url[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item, parent, false)
        view.findViewById<TextView>(R.id.item_title).text = title[position]
        view.findViewById<TextView>(R.id.item_url).text = url[position]
        return view
    }

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView ?: LayoutInflater.from(context).inflate(R.layout.list_header, parent, false)) as TextView
        view.text = day(position)
        return view
    }

    // The day's digits, so "2018-03-05" gives 20180305: equal days share a header, and the id
    // still fits the int the expandable list keys its rows by. An empty day gives 0.
    override fun getHeaderId(position: Int): Long = day(position).replace("-", "").toLongOrNull() ?: 0L

    private fun day(position: Int): String = (dates[position] ?: "").take(10)
}
