/*
 * Builds SpannableStrings with ToggleColorSpan click spans. Each span takes its colors from the
 * given source, and a click sets the source's title to the exact text the span covers.
 * makeClickable spans the whole string, while makeClickableRanges adds one span per pair.
 */
package io.landaria.player.Helpers;

import android.text.SpannableString;
import android.view.View;

import java.util.List;

import kotlin.Pair;

public final class ClickSpans {
    public static final SpannableString applyClickSpan(SpannableString spannableString, int start, int end, ToggleColorSpan.Companion.SpanColorSource source) {
        // The covered text is captured before the span is set, so a click reports the substring as
        // it was when the span was created.
        String text = spannableString.subSequence(start, end).toString();
        spannableString.setSpan(new ToggleColorSpan(source.getNormalColor(), source.getPressedColor()) {
            @Override
            public void onClick(View view) {
                source.setTitle(text);
            }
        }, start, end, 17);
        return spannableString;
    }

    public static final SpannableString makeClickable(String str, ToggleColorSpan.Companion.SpanColorSource source) {
        SpannableString spannableString = new SpannableString(str);
        applyClickSpan(spannableString, 0, str.length(), source);
        return spannableString;
    }

    public static final CharSequence makeClickableRanges(String str, ToggleColorSpan.Companion.SpanColorSource source, List<Pair<Integer, Integer>> ranges) {
        SpannableString spannableString = new SpannableString(str);
        // Each pair is a start (inclusive) and an end (exclusive); overlapping pairs get separate
        // spans.
        for (Pair<Integer, Integer> pair : ranges) {
            applyClickSpan(spannableString, pair.getFirst(), pair.getSecond(), source);
        }
        return spannableString;
    }
}
