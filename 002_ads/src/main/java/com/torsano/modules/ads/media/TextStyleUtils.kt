/*
 * Extension helpers that style ad views: rounded-corner clipping for buttons, a typeface resolved
 * from a theme font, and a first-line indent that leaves room for a badge beside a title.
 * applyFont resolves the font at regular weight, then reapplies the TextView's current weight and
 * italic flag, or its style on older APIs. applyLeadingIndent rebuilds the text with a margin
 * span, but only when the wanted indent is not already there.
 */
package com.torsano.modules.ads.media

import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.TypefaceCompat
import com.torsano.domain.entities.theme.builders.ThemeBuilder.StorytellerResource.StorytellerFont
import com.torsano.modules.ads.R
import com.torsano.modules.ads.utils.RoundCornersOutlineProvider
import com.torsano.ui.compose.typefaceFromFile

fun AppCompatButton.setRoundedCorners(cornerRadius: Float?) {
    outlineProvider = RoundCornersOutlineProvider(cornerRadius)
    // clipToOutline makes the button's drawing clip to the outline set above, not just shape its
    // shadow.
    clipToOutline = true
}

fun TextView.applyFont(font: StorytellerFont?) {
    val defaultTypeface = Typeface.DEFAULT
    // Used only when no font is given.
    val default = Typeface.create(defaultTypeface, Typeface.NORMAL)

    val resolvedTypeface = when (font) {
        is StorytellerFont.FontResource -> {
            // A resource id of 0 counts as no font; a null from getFont also falls through to the
            // fallback below.
            val typeface =
                font.resource.takeUnless { it == 0 }?.let { resId ->
                    ResourcesCompat.getFont(context, resId)
                }?.let { base ->
                    val weight = StorytellerFont.StorytellerFontWeight.REGULAR.weight
                    // Below API 28 a weight can't be passed directly, so weights of 600 and above
                    // become bold and lower ones normal.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Typeface.create(base, weight, false)
                    } else {
                        Typeface.create(base, if (weight > 599) Typeface.BOLD else Typeface.NORMAL)
                    }
                }

            // This fallback applies when the resource is 0 or fails to load.
            typeface ?: Typeface.create(
                defaultTypeface,
                StorytellerFont.StorytellerFontWeight.REGULAR.weight
            )
        }

        is StorytellerFont.FontFile -> {
            // A null from typefaceFromFile falls back in the same way as the resource branch.
            typefaceFromFile(
                context,
                font.path,
                font.fonts,
                StorytellerFont.StorytellerFontWeight.REGULAR,
            ) ?: Typeface.create(
                defaultTypeface,
                StorytellerFont.StorytellerFontWeight.REGULAR.weight
            )
        }

        null -> default
    }

    // The TextView's existing weight and italic flag are carried onto the resolved typeface, so an
    // earlier bold or italic setting survives the font change.
    val currentTypeface = typeface ?: defaultTypeface
    val finalTypeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(
            resolvedTypeface,
            currentTypeface.weight,
            currentTypeface.isItalic
        )
    } else {
        // Before API 28 only the style bits, bold and italic, are kept.
        TypefaceCompat.create(context, resolvedTypeface, currentTypeface.style)
    }

    typeface = finalTypeface
}

/**
 * Indents only the first line, by the badge width plus spacing, while wrapped lines start at the
 * edge; for example a 48 px badge with 8 px spacing gives 56 px.
 */
fun TextView.applyLeadingIndent(
    label: String?,
    badgeView: View,
) {
    val spacingPx = context.resources.getDimensionPixelSize(
        R.dimen.storyteller_ads_title_badge_spacing
    )

    // Falls back to measuredWidth before layout. With neither known, the call returns without
    // changing anything, so it has no effect until the badge has been measured.
    val badgeWidth = badgeView.width.takeIf { it > 0 } ?: badgeView.measuredWidth
    val leadingMarginPx = if (badgeWidth > 0) {
        badgeWidth + spacingPx
    } else {
        return
    }

    // label takes priority over the current text, and when both are null the method returns.
    val titleText = label ?: text?.toString() ?: return
    if (titleText.isNullOrEmpty()) return

    // If the text is already this title as a Spanned with a matching first-line margin and zero
    // rest margin, the method returns early, so repeated calls don't replace the text.
    val existingSpannable = text as? Spanned
    if (
        existingSpannable != null &&
        existingSpannable.toString() == titleText
    ) {
        val hasMatchingIndent = existingSpannable
            .getSpans(0, existingSpannable.length, LeadingMarginSpan::class.java)
            .any { span ->
                span.getLeadingMargin(true) == leadingMarginPx &&
                    span.getLeadingMargin(false) == 0
            }

        if (hasMatchingIndent) {
            return
        }
    }

    // Copying the existing Spanned keeps its other spans; plain text is used when the content
    // differs.
    val spannable = when {
        existingSpannable != null &&
            existingSpannable.toString() == titleText -> SpannableString(existingSpannable)
        else -> SpannableString(titleText)
    }

    // Old leading margins are removed so indents don't stack.
    for (span in spannable.getSpans(0, spannable.length, LeadingMarginSpan::class.java)) {
        spannable.removeSpan(span)
    }

    spannable.setSpan(
        LeadingMarginSpan.Standard(leadingMarginPx, 0),
        0,
        spannable.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
    )

    text = spannable
}
