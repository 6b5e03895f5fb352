/*
 * Turns an Announcement into styled, clickable text. When the markdown is blank, the HTML content
 * is parsed and each URL span is replaced by a ClickableSpan that hands its checked target to the
 * open callback. Otherwise the markdown is scanned for bold and link syntax. Both paths substitute
 * emoji codes and share the local link helper.
 */
package com.evvolin.android

import android.graphics.Typeface
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import com.evvolin.core.Announcement
import com.evvolin.core.httpsUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

object AnnouncementText {
    /**
     * Group 1 is bold text; groups 2 and 3 are link label and target. The lazy match makes "**a**
     * and **b**" two separate bolds.
     */
    private val inline = Regex("""\*\*(.+?)\*\*|\[([^\]\n]+)]\(([^\s)]+)\)""")
    /**
     * Matching ignores case, and emoji lowercases the code before lookup.
     */
    private val emojiCode = Regex(":([a-z0-9_+\\-]{1,64}):", RegexOption.IGNORE_CASE)
    private val emojiAliases = mapOf(
        "fa-check" to "\u2713",
        "soon" to "\uD83D\uDD1C",
        "star2" to "\uD83C\uDF1F",
    )

    // Codes like :tw-1f600: are decoded from their hex code points; anything else stays as written.
    private fun emoji(match: MatchResult): String = match.groupValues[1].lowercase(Locale.ROOT).let { code ->
        emojiAliases[code] ?: if (!code.startsWith("tw-")) return match.value
        else code.removePrefix("tw-").split('-')
            .map { it.toIntOrNull(16) ?: return match.value }
            .let { parts -> if (parts.first().isEmoji() && parts.all { it.isEmoji() || it in modifiers || it in 0xE0020..0xE007F }) String(parts.toIntArray(), 0, parts.size) else return match.value }
    }

    private val modifiers = setOf(0x200D, 0xFE0F, 0x20E3)
    /**
     * Only the first code point must pass this test. For example, ":tw-1f600:" parses to 0x1F600,
     * which is in the first range, so it converts, while ":tw-zz:" fails toIntOrNull and stays
     * unchanged.
     */
    private fun Int.isEmoji() = this in 0x1F000..0x1FAFF || this in 0x2190..0x2BFF || this == 0x23 || this == 0x2A || this in 0x30..0x39

    fun render(announcement: Announcement, website: String, open: (String) -> Unit): CharSequence {
        val base = website.toHttpUrlOrNull()
        fun link(value: String): ClickableSpan? {
            val target = runCatching {
                // Only a single leading slash resolves against the website. With no valid base,
                // the link is dropped. Failures in httpsUrl are caught, so that link gets no span.
                val resolved = if (value.startsWith('/') && !value.startsWith("//")) base?.resolve(value)?.toString() ?: return null else value
                httpsUrl(resolved)
            }.getOrNull() ?: return null
            return object : ClickableSpan() {
                override fun onClick(widget: View) = open(target)
            }
        }
        if (announcement.markdown.isBlank()) {
            val text = SpannableStringBuilder(Html.fromHtml(announcement.content, Html.FROM_HTML_MODE_LEGACY))
            text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
                val start = text.getSpanStart(span)
                val end = text.getSpanEnd(span)
                // The old span is removed first, so a rejected URL leaves plain text.
                text.removeSpan(span)
                link(span.url)?.let { text.setSpan(it, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            }
            // Replacing from the end keeps the ranges of earlier matches valid when lengths
            // change.
            emojiCode.findAll(text.toString()).toList().asReversed().forEach {
                val emoji = emoji(it)
                if (emoji != it.value) text.replace(it.range.first, it.range.last + 1, emoji)
            }
            return text.trim()
        }
        val text = SpannableStringBuilder()
        fun append(source: String) {
            var cursor = 0
            inline.findAll(source).forEach { match ->
                text.append(emojiCode.replace(source.substring(cursor, match.range.first), ::emoji))
                val start = text.length
                val bold = match.groups[1]?.value
                if (bold != null) {
                    // Recursing lets the bold text contain links and emoji, and the bold span
                    // covers everything appended.
                    append(bold)
                    text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    text.append(emojiCode.replace(match.groupValues[2], ::emoji))
                    // If the target is rejected, the label stays as unlinked text.
                    link(match.groupValues[3])?.let { text.setSpan(it, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                }
                cursor = match.range.last + 1
            }
            text.append(emojiCode.replace(source.substring(cursor), ::emoji))
        }
        // Only the input is trimmed here; the built text is returned as is.
        append(announcement.markdown.trim())
        return text
    }
}
