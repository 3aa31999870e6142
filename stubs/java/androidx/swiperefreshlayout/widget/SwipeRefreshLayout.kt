// Stand-in for AndroidX SwipeRefreshLayout, which no registry reachable here serves: a small
// working replacement with only the members this app calls. It draws no spinner.
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup

open class SwipeRefreshLayout(context: Context) : ViewGroup(context) {

    fun interface OnRefreshListener { fun onRefresh() }

    private var listener: OnRefreshListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    // Distance a taken gesture must be pulled down before its release refreshes.
    private val pullDistance = 64 * resources.displayMetrics.density
    private var downY = 0f
    private var dragging = false
    private var seenDown = false

    var isRefreshing = false

    fun setOnRefreshListener(l: OnRefreshListener?) { listener = l }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val h = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) getChildAt(i).layout(0, 0, r - l, b - t)
    }

    private fun childCanScrollUp(): Boolean = getChildAt(0)?.canScrollVertically(-1) == true

    // ACTION_DOWN reaches onInterceptTouchEvent first; only a gesture whose ACTION_DOWN it saw may
    // refresh, whether later events come to it or, when the child takes no touch, to onTouchEvent.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) { downY = ev.y; seenDown = true; dragging = false }
        return track(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean { track(ev); return true }

    private fun track(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE ->
                if (seenDown && !isRefreshing && !childCanScrollUp() && ev.y - downY > touchSlop) dragging = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging && ev.actionMasked == MotionEvent.ACTION_UP && ev.y - downY > pullDistance) {
                    isRefreshing = true
                    listener?.onRefresh()
                }
                dragging = false
                seenDown = false
            }
        }
        return dragging
    }
}
