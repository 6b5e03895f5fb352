/*
 * Feeds a list widget with one card row per Node: a protocol badge, the name, the upper-cased
 * protocol and a radio mark for the selected index. Callers push all state through submit, which
 * stores the list, the selection and a lock flag and requests a redraw. getView then reuses or
 * builds a Row holder and binds it from that state, dimming unselected cards while locked.
 */
package com.evvolin.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import com.evvolin.core.Node

class NodeListAdapter(context: Context) : BaseAdapter() {
    private val ui = UiKit(context)
    private var nodes: List<Node> = emptyList()
    private var selected = 0
    private var locked = false

    fun submit(value: List<Node>, selection: Int, disabled: Boolean) {
        // The list is compared by identity, so a new list with equal contents still redraws, while
        // resubmitting the same instance with unchanged selection and lock does nothing.
        if (nodes === value && selected == selection && locked == disabled) return
        nodes = value
        selected = selection
        locked = disabled
        notifyDataSetChanged()
    }

    override fun getCount() = nodes.size
    override fun getItem(position: Int) = nodes[position]
    override fun getItemId(position: Int) = position.toLong()
    /**
     * Reported false so the widget asks isEnabled per row, which blocks taps on every row while
     * locked.
     */
    override fun areAllItemsEnabled() = false
    override fun isEnabled(position: Int) = !locked

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled views carry their Row in the tag set by Row's init; anything else gets a fresh
        // Row. A selection index outside the list highlights no row.
        val row = convertView?.tag as? Row ?: Row(ui)
        row.bind(nodes[position], position == selected, locked)
        return row.outer
    }

    private class Row(private val ui: UiKit) {
        val outer = FrameLayout(ui.context)
        private val card = ui.row()
        private val badge = ui.text(size = 12f, bold = true, color = ui.brand)
        private val title = ui.text(size = 15f, bold = true)
        private val subtitle = ui.text(size = 12f, color = ui.muted)
        /**
         * The radio only displays state: taps and focus go to the row, and the outer view's
         * content description already announces whether it is selected.
         */
        private val chosen = RadioButton(ui.context).apply {
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            buttonTintList = ColorStateList.valueOf(ui.brand)
        }

        init {
            outer.tag = this
            outer.addView(
                card,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4)) },
            )
            card.setPadding(ui.dp(14), ui.dp(13), ui.dp(12), ui.dp(13))
            badge.gravity = Gravity.CENTER
            badge.background = ui.shape(ui.pale, 12)
            card.addView(badge, LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)))
            val text = ui.column().apply { setPadding(ui.dp(12), 0, ui.dp(8), 0) }
            title.maxLines = 1
            title.ellipsize = TextUtils.TruncateAt.END
            text.addView(title)
            ui.space(text, 5)
            text.addView(subtitle)
            // Zero width with weight 1 gives the text column whatever is left between the 40dp
            // badge and the 34dp radio, so long titles ellipsize instead of pushing the radio off.
            card.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(chosen, LinearLayout.LayoutParams(ui.dp(34), ui.dp(40)))
        }

        fun bind(node: Node, selected: Boolean, disabled: Boolean) {
            title.text = node.name
            subtitle.text = node.protocol.uppercase()
            // Any protocol other than the two listed gets the same fallback badge.
            badge.text = when (node.protocol) {
                "vless" -> "VL"
                "hysteria2" -> "HY"
                else -> "AT"
            }
            chosen.isChecked = selected
            chosen.isEnabled = !disabled
            card.background = ui.shape(if (selected) ui.pale else Color.WHITE, 16, if (selected) ui.brand else ui.line)
            // Only unselected cards dim when locked, so the current choice stays fully visible.
            card.alpha = if (disabled && !selected) 0.65f else 1f
            outer.contentDescription = "${node.name}，${node.protocol.uppercase()}，${if (selected) "已选择" else "未选择"}"
        }
    }
}
