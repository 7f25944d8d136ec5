/*
 * Sets a row to horizontal and full width, and styles its buttons to share the width equally and
 * keep text on one line without ellipsis. reveal calls restart only when the button is a
 * MarqueeButton and leaves other buttons unchanged.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

/** Layout helpers for a row of single-line, horizontally scrolling navigation buttons. */
final class ScrollingNavigation {
    static void reveal(Button button) {
        if (button instanceof MarqueeButton) ((MarqueeButton) button).restart();
    }

    static LinearLayout wrap(Context context, LinearLayout row) {
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    static void style(Button button) {
        button.setSingleLine(true);
        button.setHorizontallyScrolling(true);
        // Clearing ellipsis together with horizontal scrolling keeps long labels whole instead of
        // truncating them.
        button.setEllipsize(null);
        button.setMinWidth(0);
        // Both the TextView and the View minimum widths are zeroed, so weight alone sizes buttons
        // that have a base width of 0.
        button.setMinimumWidth(0);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Converts 3 dp to pixels; at density 2.0 the margin becomes 6 px on each side.
        int pad = Math.round(3 * button.getResources().getDisplayMetrics().density);
        parameters.setMargins(pad, pad, pad, pad);
        button.setLayoutParams(parameters);
    }
}
