/*
 * Builds the app's Android views in code: rounded color drawables, linear layouts, text, buttons,
 * input fields, icon buttons, cards, spacers and layout params. Every size passes through dp(),
 * which scales by the context's display density. Buttons and icon buttons get state-list
 * backgrounds that show focus and press. They are also wired through remoteNavigation, so once
 * tvRemoteEnabled is set, D-pad keys move focus along the nextFocus ids that callers assign.
 * Callers add the returned views to their own parents and set those ids and the flag themselves.
 */
package com.evvolin.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

class UiKit(val context: Context) {
    /**
     * This flag is read on every key press, not when the listener is attached, so changing it
     * later also affects views already built.
     */
    var tvRemoteEnabled: Boolean = false

    val ink = Color.rgb(26, 53, 46)
    val muted = Color.rgb(111, 130, 123)
    val brand = Color.rgb(19, 124, 112)
    val pale = Color.rgb(232, 244, 240)
    val background = Color.rgb(244, 247, 246)
    val line = Color.rgb(222, 232, 228)
    val danger = Color.rgb(179, 62, 55)

    /**
     * The result truncates toward zero; at density 2.75, dp(1) gives 2 and dp(16) gives 44.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun shape(color: Int, radius: Int = 16, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            // The border is always 1dp wide, and a null stroke color leaves the shape with no
            // border.
            stroke?.let { setStroke(dp(1), it) }
        }

    fun column(padding: Int = 0) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun text(value: String = "", size: Float = 14f, bold: Boolean = false, color: Int = ink) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
        }

    /**
     * A StateListDrawable uses the first state set that matches, in insertion order. Focused
     * therefore wins over pressed, and the empty set must be added last as the catch-all. Focus
     * draws a 2dp brand border and press a 1dp one, both on the pale fill.
     */
    fun focusBackground(normal: Int, radius: Int = 12, stroke: Int? = line) =
        StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
                shape(pale, radius).apply { setStroke(dp(2), brand) }
            )
            addState(
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
                shape(pale, radius).apply { setStroke(dp(1), brand) }
            )
            addState(intArrayOf(), shape(normal, radius, stroke))
        }

    // With a TV remote, D-pad keys follow the view's explicit nextFocus ids.
    fun remoteNavigation(view: View) {
        view.setOnKeyListener { current, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || !tvRemoteEnabled) return@setOnKeyListener false
            val (target, direction) = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> current.nextFocusUpId to View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> current.nextFocusDownId to View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> current.nextFocusLeftId to View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> current.nextFocusRightId to View.FOCUS_RIGHT
                else -> return@setOnKeyListener false
            }
            // A direction with no nextFocus id set falls back to default navigation.
            if (target == View.NO_ID) return@setOnKeyListener false
            // The search starts at the root view, so the target can be anywhere in the window, not
            // only among siblings.
            val next = current.rootView.findViewById<View>(target) ?: return@setOnKeyListener false
            // A hidden, disabled or unfocusable target is not skipped past to a further view. The
            // key falls through to default handling instead.
            if (!next.isEnabled || !next.isShown || !next.isFocusable) return@setOnKeyListener false
            if (!next.requestFocus(direction)) return@setOnKeyListener false
            // This asks scrolling parents to bring the whole newly focused view into sight at
            // once, since the immediate flag is true.
            next.requestRectangleOnScreen(Rect(0, 0, next.width, next.height), true)
            // Consuming the key stops the default focus search from moving focus a second time.
            true
        }
    }

    fun button(value: String, primary: Boolean = false, action: () -> Unit) =
        Button(context).apply {
            text = value
            textSize = 14f
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            // Both the TextView and View minimums are cleared, so padding and layout params alone
            // decide the button's size.
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            // Clearing the tint and the state animator keeps the theme from tinting or raising the
            // button over the custom background.
            backgroundTintList = null
            stateListAnimator = null
            // Order matters here just as in focusBackground. The pressed state does not require
            // enabled, and it shows the darker fill without a border.
            background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
                    shape(if (primary) Color.rgb(13, 102, 91) else pale, 12).apply {
                        setStroke(dp(2), brand)
                    }
                )
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    shape(if (primary) Color.rgb(13, 102, 91) else pale, 12)
                )
                // At rest, a primary button has a brand fill and no border; any other button is
                // white with a 1dp line border.
                addState(intArrayOf(), shape(if (primary) brand else Color.WHITE, 12, if (primary) null else line))
            }
            setTextColor(if (primary) Color.WHITE else ink)
            setPadding(dp(16), 0, dp(16), 0)
            gravity = Gravity.CENTER
            setOnClickListener { action() }
            remoteNavigation(this)
        }

    fun field(hintText: String, password: Boolean = false) =
        EditText(context).apply {
            hint = hintText
            textSize = 15f
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or
                // Both variations are OR'd onto the text class, so the field stays single-line
                // text that is either masked or email-styled.
                if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setTextColor(ink)
            setHintTextColor(muted)
            background = shape(Color.rgb(248, 250, 249), 12, line)
            setPadding(dp(16), 0, dp(16), 0)
            if (password) {
                // Password fields are kept out of saved instance state and are excluded from
                // autofill.
                isSaveEnabled = false
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }

    fun icon(resource: Int, description: String, action: () -> Unit) =
        ImageButton(context).apply {
            setImageResource(resource)
            contentDescription = description
            // The transparent fill with no border means only focus and press draw anything, using
            // a 24dp radius.
            background = focusBackground(Color.TRANSPARENT, 24, null)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setOnClickListener { action() }
            remoteNavigation(this)
        }

    fun card(padding: Int = 16) = column(padding).apply {
        background = shape(Color.WHITE, 20, line)
    }

    /**
     * The spacer is 1px wide; only its height is converted from dp.
     */
    fun space(parent: LinearLayout, height: Int) =
        parent.addView(View(context), LinearLayout.LayoutParams(1, dp(height)))

    /**
     * Negative values pass through unchanged as MATCH_PARENT (-1) or WRAP_CONTENT (-2), while
     * others are treated as dp, so full(48) gives a 48dp height.
     */
    fun full(height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (height >= 0) dp(height) else height
        )

    /**
     * Zero width with weight 1 makes sibling views in a horizontal row share the free space
     * equally.
     */
    fun weighted() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    /**
     * A ColorStateList uses the first matching state set, so the checked color is listed before
     * the empty default.
     */
    fun switchColors(view: Switch) {
        view.trackTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Color.rgb(142, 201, 188), Color.rgb(207, 218, 213))
        )
        view.thumbTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(brand, Color.WHITE)
        )
    }
}
