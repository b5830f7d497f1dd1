/*
 * Binds a list of Navigation.Menu entries to tab items in a RecyclerView and keeps track of one
 * selected tab. onBindViewHolder sizes and spaces each item by orientation, sets its title and two
 * icon URLs, and resets it to the off look. For landscape sizing it uses the parent height
 * captured in onCreateViewHolder. The adapter remembers both the selected position and the holder
 * that shows it. setSelectedItemHolder turns the previous holder off before turning the new one
 * on, whether the change comes from binding or from a click, and a click then reaches the
 * registered OnItemClickListener.
 */
package com.galvivo.ui.promotion.news

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.Configuration
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

/**
 * index is the position shown as selected until a click changes selectedPosition.
 */
internal class NewsV2TabRecyclerViewAdapter(private val mContext: Context,
                                            private val mItemList: ArrayList<Navigation.Menu>,
                                            private val index: Int) :
    RecyclerView.Adapter<NewsV2TabRecyclerViewAdapter.TabItemHolder>() {

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    private var itemClickListener: OnItemClickListener? = null
    /**
     * Height of the RecyclerView, kept once it is non-zero; zero means not measured yet and
     * selects the fallback in getHolderHeightInLandScape.
     */
    private var parentHeight: Int = 0
    /**
     * Holder currently drawn in the on state; only this holder gets offItem when the selection
     * moves.
     */
    private var selectedItemHolder: TabItemHolder? = null
    private var selectedPosition: Int = index

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsV2TabRecyclerViewAdapter.TabItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.promotion_news_tab_item, parent, false)
        // Holders can be created before the parent is laid out, so the height is kept from the
        // first call where it is non-zero and never updated after that.
        if (parentHeight == 0) {
            if (parent.height != 0) {
                parentHeight = parent.height
            }
        }
        return TabItemHolder(view)
    }

    /**
     * Space taken from the parent height before it is shared among items; a parent height of 1000
     * gives 31 on a tablet (31.5 truncated) and 35 on a phone.
     */
    private fun getTabListMargin(): Int {
        return if (Util.isTablet(mContext)) {
            (parentHeight * 0.0315).toInt()
        } else {
            (parentHeight * 0.0352).toInt()
        }
    }
    
    private fun getHolderHeightInLandScape(holder: TabItemHolder): Int {
        return when {
            // Fits 6.5 items on a tablet and 5.5 on a phone into the space left after the margin;
            // with parentHeight 1000 that is (1000 - 31) / 6.5 = 149 and (1000 - 35) / 5.5 = 175.
            parentHeight != 0 -> {
                if (Util.isTablet(mContext)) {
                    ((parentHeight - getTabListMargin()) / 6.5).toInt()
                } else {
                    ((parentHeight - getTabListMargin()) / 5.5).toInt()
                }
            }
            else -> {
                // Parent not measured yet: fall back to a share of the screen height
                val screenSize = Util.getScreenSize(mContext)
                val heightPercent = Util.getFloat(mContext, "promotion_news_tab_item_height_percent")
                (screenSize.y * heightPercent).toInt()
            }
        }
    }

    override fun onBindViewHolder(holder: NewsV2TabRecyclerViewAdapter.TabItemHolder, position: Int) {
        val screenSize = Util.getScreenSize(mContext)
        val params = holder.layout.layoutParams as ViewGroup.MarginLayoutParams
        // Height is set only in landscape; in portrait the item keeps the height its params
        // already have.
        if (!Util.isPortrait(mContext)) {
            params.height = getHolderHeightInLandScape(holder)
        }

        // The on icon uses onLightDark for both themes, while the off icon follows the current
        // theme; a missing icon gives an empty URL.
        holder.onIconUrl = mItemList[position].icon?.onLightDark ?: ""
        holder.offIconUrl = if (Configuration.getHiveTheme() == Configuration.HiveTheme.hiveLight) {
            mItemList[position].icon?.offLight ?: ""
        } else {
            mItemList[position].icon?.offDark ?: ""
        }
        holder.name.text = mItemList[position].title

        // Every bind starts from the off state because a recycled holder may still show an earlier
        // selection; the check at the end turns the selected position back on.
        holder.offItem()

        if (Util.isPortrait(mContext)) {
            val textSize = Util.getFloat(mContext, "promotion_news_tab_item_text_size_percent")
            // The width share is turned into sp for the textSize setter, e.g. 0.03 of a 1080 px
            // width with scaledDensity 3 gives 10.8 sp.
            val scaledDensityTextSize = (textSize * screenSize.x) / mContext.resources.displayMetrics.scaledDensity
            holder.name.textSize = scaledDensityTextSize

            val lastPosition = mItemList.size - 1
            val margin = (screenSize.x * Util.getFloat(mContext, "promotion_news_tab_list_margin")).toInt()
            // Only the first and last items get an outer margin; a recycled holder in between loses
            // its old one. With a single item, only the leading margin is applied, because position
            // 0 is matched first.
            if (position == 0) {
                params.setMargins(margin, 0, 0, 0)
            } else if (position == lastPosition) {
                params.setMargins(0, 0, margin, 0)
            } else {
                params.setMargins(0, 0, 0, 0)
            }
        } else {
            val textSize = Util.getFloat(mContext, "promotion_news_tab_item_text_size_percent")
            val scaledDensityTextSize = (textSize * screenSize.y) / mContext.resources.displayMetrics.scaledDensity
            val minTextSize = Util.getFloat(mContext, "promotion_news_tab_item_text_min_size_percent")
            val scaledDensityMinTextSize = (minTextSize * screenSize.y) / mContext.resources.displayMetrics.scaledDensity
            // In landscape the text auto-sizes between two height-based bounds in 1 sp steps; both
            // bounds are truncated to Int for this call.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.name, scaledDensityMinTextSize.toInt(), scaledDensityTextSize.toInt(), 1, TypedValue.COMPLEX_UNIT_SP)

            holder.name.setLineSpacing(0f, Util.getFloat(mContext, "promotion_news_tab_item_text_spacing_percent"))

            val lastPosition = mItemList.size - 1
            val margin = (screenSize.y * Util.getFloat(mContext, "promotion_news_tab_list_margin")).toInt()
            // The outer margin goes above the first item and below the last; as in portrait, a
            // single item gets only the first-item margin.
            if (position == 0) {
                params.setMargins(0, margin, 0, 0)
            } else if (position == lastPosition) {
                params.setMargins(0, 0, 0, margin)
            } else {
                params.setMargins(0, 0, 0, 0)
            }
        }

        // Runs even when this holder is already the selected one; it is then switched off and
        // straight back on.
        if (selectedPosition == position) {
            setSelectedItemHolder(holder)
        }
    }

    override fun getItemCount(): Int = mItemList.size

    /**
     * textViewLayout is looked up only in portrait, so in landscape it stays null and the
     * visibility changes in onItem and offItem are skipped.
     */
    inner class TabItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val layout: ConstraintLayout = view.findViewById(R.id.tabItem_layout)
        internal val background: AppCompatImageView = view.findViewById(R.id.tabItem_background)
        internal val icon: AppCompatImageView = view.findViewById(R.id.tabItem_icon)
        internal val badge: AppCompatImageView = view.findViewById(R.id.tabItem_badge)
        internal val name: AppCompatTextView = view.findViewById(R.id.tabItem_textView)
        internal var textViewLayout: ConstraintLayout? = null

        internal var onIconUrl = ""
        internal var offIconUrl = ""
        
        init {
            if (Util.isPortrait(mContext)) {
                textViewLayout = view.findViewById(R.id.tabItem_textView_layout)
            }

            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // absoluteAdapterPosition is NO_POSITION while the holder has no bound
                    // position, for example during removal; such clicks are ignored.
                    val pos = absoluteAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        val listener = itemClickListener
                        // Without a registered listener, a click does not change the selection at
                        // all.
                        if (listener != null) {
                            selectedPosition = pos
                            setSelectedItemHolder(this@TabItemHolder)

                            listener.onItemClick(v, pos)
                        }
                    }
                }
            })
        }

        /**
         * Selected look: the background is shown, the text turns white, and onIconUrl goes to
         * Resource.displayImage; an exception is printed and the steps after it are skipped.
         */
        fun onItem() {
            try {
                background.visibility = View.VISIBLE

                name.setTextColor(mContext.resources.getColor(R.color.colorWhite))
                Resource.displayImage(onIconUrl, icon)

                if (Util.isPortrait(mContext)) {
                    textViewLayout?.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun offItem() {
            try {
                background.visibility = View.INVISIBLE
                // The off text colour comes from the theme's newsOffColor attribute, or black if
                // the theme does not set it; the TypedArray is recycled right after reading.
                val styleArray = mContext.theme.obtainStyledAttributes(R.styleable.NewsColorSytle)
                val newsOffColor = styleArray.getColor(R.styleable.NewsColorSytle_newsOffColor, Color.BLACK)
                styleArray.recycle()

                name.setTextColor(newsOffColor)
                Resource.displayImage(offIconUrl, icon)

                if (Util.isPortrait(mContext)) {
                    textViewLayout?.visibility = View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Switches the old holder off before storing and switching on the new one; passing null leaves
     * nothing selected.
     */
    private fun setSelectedItemHolder(holder: TabItemHolder?) {
        if (selectedItemHolder != null) {
            selectedItemHolder!!.offItem()
        }
        selectedItemHolder = holder
        selectedItemHolder?.onItem()
    }
}
