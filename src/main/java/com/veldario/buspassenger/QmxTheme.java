/*
 * Derives one palette, night or day, from the configuration's UI mode and applies it to windows,
 * dialogs and whole view trees. A screen calls before() ahead of super.onCreate to pick the
 * platform theme, then builds a QmxTheme, calls window(), and passes its views to style(). style()
 * walks the tree and picks colours by view class and string tag. Button backgrounds are state
 * lists of outlined rounded shapes. readable() falls back to black or white where a colour would
 * be too faint on its background, judged by a relative-luminance contrast ratio.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Day and night colours of the app, chosen from the configuration's UI mode, and the styling of
 * view trees by the string tags the screens set: page, surface, card, heading, muted, primary and
 * listing-card.
 */
final class QmxTheme {
    /**
     * Fixed at construction, so a theme built before a UI-mode change keeps its old palette.
     */
    public final boolean night;
    /** Page background, the toolbar-like bars and raised cards. Surface and card differ, so own and
     *  other chat bubbles can be told apart. */
    public final int bg, surface, card;
    public final int text, muted, accent, border;

    QmxTheme(Context context) {
        night = night(context);
        // Every colour is opaque ARGB, and each field takes its day or night value from night.
        bg = night ? 0xFF0F171C : 0xFFF3F5F7;
        surface = night ? 0xFF22343D : 0xFFE2ECEF;
        card = night ? 0xFF1A252D : 0xFFFFFFFF;
        text = night ? 0xFFE7EEF2 : 0xFF17232B;
        muted = night ? 0xFFA9BAC4 : 0xFF52616B;
        accent = night ? 0xFF5CC8D0 : 0xFF0B6B73;
        border = night ? 0xFF3A4D57 : 0xFFC6D1D8;
    }

    private static boolean night(Context context) {
        // Only the night bits of uiMode are compared, so the other mode bits don't affect the
        // result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Runs before super.onCreate: a plain Material theme, day or night, without an action bar. */
    static void before(Activity activity) {
        activity.setTheme(night(activity) ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
    }

    /** Window background and system bar colours; safe to call again, e.g. from onResume. */
    void window(Activity activity) {
        Window window = activity.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(bg));
        window.setStatusBarColor(surface);
        window.setNavigationBarColor(surface);
        View decor = window.getDecorView();
        // System UI flags that are already set are kept; only the light-bar bits are toggled.
        int flags = decor.getSystemUiVisibility();
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26, so older devices change only the
        // status bar icons.
        if (Build.VERSION.SDK_INT >= 26) light |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // Dark bar icons on the light day bars, light icons at night.
        decor.setSystemUiVisibility(night ? flags & ~light : flags | light);
    }

    /** Styles the view and, for a group, every view below it, by each view's string tag. */
    void style(View view) {
        Context context = view.getContext();
        // A missing or non-String tag becomes the empty string, which takes each view kind's
        // default branch.
        String tag = view.getTag() instanceof String ? (String) view.getTag() : "";
        // Branch order matters: CompoundButton extends Button and EditText extends TextView, so
        // these must be tested before Button and TextView or checkboxes would get button
        // backgrounds.
        if (view instanceof ViewGroup) {
            if ("page".equals(tag)) view.setBackgroundColor(bg);
            else if ("surface".equals(tag)) view.setBackgroundColor(surface);
            else if ("card".equals(tag)) view.setBackground(outlined(context, card, border, 14));
            ViewGroup group = (ViewGroup) view;
            // Children are styled whatever the group's own tag, so an untagged container still
            // passes styling down.
            for (int i = 0; i < group.getChildCount(); i++) style(group.getChildAt(i));
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            box.setTextColor(states(text, muted));
            // The first matching state set wins, so a disabled checked box shows border, not
            // accent; the empty set is the fallback.
            box.setButtonTintList(new ColorStateList(new int[][]{
                    {-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                    new int[]{border, accent, muted}));
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            field.setTextColor(states(text, muted));
            field.setHintTextColor(muted);
            field.setBackgroundTintList(new ColorStateList(new int[][]{
                    {android.R.attr.state_focused}, {}}, new int[]{accent, muted}));
        } else if (view instanceof Button) {
            Button button = (Button) view;
            if ("primary".equals(tag)) {
                // label is white when white reaches 4.5:1 on the accent, else black; the pressed
                // fill moves a quarter of the way from accent towards that label colour.
                int label = readable(Color.WHITE, accent);
                button.setTextColor(states(label, muted));
                button.setBackground(button(context, accent, accent, mix(accent, label, .25f), 12));
            } else if ("listing-card".equals(tag)) {
                button.setTextColor(states(text, muted));
                button.setBackground(button(context, card, border, mix(card, accent, .18f), 14));
            } else {
                button.setTextColor(states(text, muted));
                button.setBackground(button(context, surface, border, mix(surface, accent, .2f), 12));
            }
        } else if (view instanceof TextView) {
            TextView label = (TextView) view;
            // Links use the accent only where it reads on the page background.
            label.setLinkTextColor(readable(accent, bg));
            if ("heading".equals(tag)) {
                label.setTextColor(text);
                label.setTypeface(label.getTypeface(), Typeface.BOLD);
            } else if ("muted".equals(tag)) {
                label.setTextColor(muted);
            } else if ("surface".equals(tag)) {
                label.setTextColor(text);
                // Surface-tagged labels get a filled rounded background without an outline, unlike
                // card.
                label.setBackground(shape(context, surface, 12));
            } else if ("card".equals(tag)) {
                label.setTextColor(text);
                label.setBackground(outlined(context, card, border, 14));
            } else {
                label.setTextColor(text);
            }
        }
    }

    /** A filled rounded rectangle; the radius is in dp. */
    GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius goes from dp to pixels: 12 dp at density 2.0 gives 24 px.
        drawable.setCornerRadius(radius * context.getResources().getDisplayMetrics().density);
        return drawable;
    }

    private GradientDrawable outlined(Context context, int color, int stroke, int radius) {
        GradientDrawable drawable = shape(context, color, radius);
        // The stroke is one dp, rounded, and at least one pixel: density 0.75 gives 1 px and 2.625
        // gives 3 px.
        drawable.setStroke(Math.max(1, Math.round(context.getResources().getDisplayMetrics().density)), stroke);
        return drawable;
    }

    /** Pressed and disabled look different from the resting state; selection shows through the
     *  primary tag, which callers set before style(). */
    private Drawable button(Context context, int fill, int stroke, int pressed, int radius) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so disabled must precede pressed and
        // focused, and the empty set, added last, catches everything else.
        states.addState(new int[]{-android.R.attr.state_enabled}, outlined(context, bg, border, radius));
        states.addState(new int[]{android.R.attr.state_pressed}, outlined(context, pressed, accent, radius));
        states.addState(new int[]{android.R.attr.state_focused}, outlined(context, fill, accent, radius));
        states.addState(new int[]{}, outlined(context, fill, stroke, radius));
        return states;
    }

    /**
     * The disabled entry comes first so that the empty fallback applies only to enabled views.
     */
    private static ColorStateList states(int enabled, int disabled) {
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{disabled, enabled});
    }

    /**
     * Linear interpolation per channel, always returning an opaque colour: mix(0xFF000000,
     * 0xFFFFFFFF, .25f) gives 63.75, rounded to 64, in each channel.
     */
    private static int mix(int from, int to, float amount) {
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }

    /** The context dialogs are built with, so their own theme follows day or night. */
    static Context dialogContext(Context context) {
        return new ContextThemeWrapper(context, night(context)
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    static AlertDialog.Builder dialog(Context context) {
        return new AlertDialog.Builder(dialogContext(context));
    }

    /** Called after show(): card background and readable accent buttons. */
    static void decorate(Dialog dialog) {
        Context context = dialog.getContext();
        // A fresh theme is built from the dialog's own context so its colours follow that
        // context's day or night mode.
        QmxTheme theme = new QmxTheme(context);
        Window window = dialog.getWindow();
        if (window != null) {
            // A 16 dp inset leaves a margin around the rounded card; at density 3 that is 48 px.
            int inset = Math.round(16 * context.getResources().getDisplayMetrics().density);
            window.setBackgroundDrawable(new InsetDrawable(theme.shape(context, theme.card, 20), inset));
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(theme.text);
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL}) {
                // Buttons the dialog has not made come back null and are skipped.
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null) button.setTextColor(states(readable(theme.accent, theme.card), theme.muted));
            }
        }
    }

    /**
     * The foreground when it has at least 4.5:1 contrast on the background, else black or white,
     * whichever contrasts more.
     */
    static int readable(int foreground, int background) {
        // Example: white on the day accent 0xFF0B6B73 reaches about 6.2:1 and is kept; on the
        // night accent 0xFF5CC8D0 it reaches only about 2.0:1, and black, about 10.6:1, is
        // returned.
        if (contrast(foreground, background) >= 4.5) return foreground;
        return contrast(Color.BLACK, background) >= contrast(Color.WHITE, background)
                ? Color.BLACK : Color.WHITE;
    }

    private static double contrast(int a, int b) {
        // Adding .05 to both luminances bounds the ratio from 1 for equal colours to 21 for black
        // on white.
        double first = luminance(a) + .05, second = luminance(b) + .05;
        return Math.max(first, second) / Math.min(first, second);
    }

    private static double luminance(int color) {
        // Green weighs most and blue least in the weighted sum of linear channels that gives
        // relative luminance.
        return .2126 * channel(Color.red(color)) + .7152 * channel(Color.green(color))
                + .0722 * channel(Color.blue(color));
    }

    private static double channel(int value) {
        double c = value / 255.0;
        // Converts an 8-bit sRGB channel to linear light: a small linear segment below .03928, a
        // 2.4 power curve above it.
        return c <= .03928 ? c / 12.92 : Math.pow((c + .055) / 1.055, 2.4);
    }
}
