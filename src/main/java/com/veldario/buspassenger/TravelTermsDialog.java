/*
 * Builds and runs a modal agreement dialog whose publish button stays gated by a shared consent
 * object. The layout is a heading row with a close button, a weighted scrolling terms body, a
 * separately scrolling controls area (read-again button, status text, translate button, agreement
 * checkbox) and a publish button. The checkbox stays disabled until checkReading sees the end of
 * the terms, or until reuseReading skips the reading. Toggling it feeds the consent object, and
 * refresh enables publish from it. Publishing locks the form through busy, and failed unlocks it.
 * show() must run to size the window and cap the controls area.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Owns the modal agreement surface and reading-gated publishing state.
 */
final class TravelTermsDialog {
    /**
     * Shared state across the listeners: the checkbox writes into it, refresh reads canSubmit,
     * publish runs only when begin returns true, and any dismissal closes it.
     */
    final TravelPublishConsent consent = new TravelPublishConsent();
    final Dialog dialog;
    final ScrollView terms;
    final CheckBox agreement;
    final Button publish;
    final Button cancel;
    final Button preview;
    private final Activity activity;
    private final LinearLayout headingRow;
    private final ScrollView controls;
    private final LinearLayout controlBody;
    private final Button readAgain;
    private final TextView status;
    /**
     * Set only when the end of the terms is reached or by reuseReading, and cleared only by the
     * read-again button; busy(false) re-enables the checkbox only while this is true.
     */
    private boolean readComplete;

    TravelTermsDialog(Activity activity, String copy, String publishLabel, Runnable submit, Runnable translate) {
        this.activity = activity;
        QmxTheme theme = new QmxTheme(activity);
        dialog = new Dialog(QmxTheme.dialogContext(activity)); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(12)); content.setTag("page");
        TextView title = new TextView(activity); title.setText(t("出行供需平台说明")); title.setTextSize(20);
        headingRow = new LinearLayout(activity); headingRow.setGravity(Gravity.CENTER_VERTICAL);
        headingRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Built through actionButton for its 48dp sizing; the visible text becomes a cross, and
        // the translated label is kept as the content description.
        cancel = actionButton("取消"); cancel.setText("×"); cancel.setContentDescription(t("取消"));
        headingRow.addView(cancel, new LinearLayout.LayoutParams(dp(48), dp(48)));
        content.addView(headingRow, new LinearLayout.LayoutParams(-1, -2));
        terms = new ScrollView(activity); TextView body = new TextView(activity);
        body.setText(copy); body.setTextSize(15); body.setPadding(0, dp(12), 0, dp(16));
        // Height 0 with weight 1 lets the terms take all height left after the heading, the
        // controls and the publish button.
        terms.addView(body); content.addView(terms, new LinearLayout.LayoutParams(-1, 0, 1));
        controls = new ScrollView(activity);
        controlBody = new LinearLayout(activity); controlBody.setOrientation(LinearLayout.VERTICAL);
        controls.addView(controlBody);
        content.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        readAgain = actionButton("重新阅读条款"); readAgain.setVisibility(View.GONE);
        controlBody.addView(readAgain, new LinearLayout.LayoutParams(-1, -2));
        status = new TextView(activity); status.setTextSize(13); status.setVisibility(View.GONE);
        controlBody.addView(status, new LinearLayout.LayoutParams(-1, -2));
        preview = actionButton("翻译并确认（选填）");
        controlBody.addView(preview, new LinearLayout.LayoutParams(-1, -2));
        agreement = new CheckBox(activity); agreement.setText(t("我已阅读并同意上述条款")); agreement.setTextSize(14); agreement.setChecked(false);
        controlBody.addView(agreement, new LinearLayout.LayoutParams(-1, -2));
        // Only checkReading or reuseReading enables the checkbox.
        agreement.setEnabled(false);
        // Unchecking fires the checked listener when the box was checked, which updates the
        // consent and publish state. show() runs again to restore the full-height window after
        // reuseReading shrank it to wrap content.
        readAgain.setOnClickListener(v -> {
            readAgain.setVisibility(View.GONE);
            terms.setVisibility(View.VISIBLE);
            agreement.setChecked(false); readComplete = false; agreement.setEnabled(false);
            terms.scrollTo(0, 0); show();
        });
        publish = actionButton(publishLabel); publish.setTag("primary"); content.addView(publish, new LinearLayout.LayoutParams(-1, -2));
        theme.style(content);
        // Both buttons already sit in LinearLayouts, so addView gave them
        // LinearLayout.LayoutParams and the cast holds.
        for (Button action : new Button[]{preview, publish}) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) action.getLayoutParams();
            p.topMargin = dp(8); action.setLayoutParams(p);
        }
        agreement.setOnCheckedChangeListener((view, checked) -> { consent.agree(checked); refresh(); });
        publish.setOnClickListener(v -> {
            // When begin() refuses, nothing happens. Otherwise the form locks, and failed() is the
            // way back to an editable state.
            if (consent.begin()) { busy(true); submit.run(); }
        });
        preview.setOnClickListener(v -> translate.run()); cancel.setOnClickListener(v -> dialog.dismiss());
        // Covers every dismissal, including the close button.
        dialog.setOnDismissListener(v -> consent.close());
        dialog.setContentView(content, new ViewGroup.LayoutParams(-1, -1));
        dialog.setCanceledOnTouchOutside(false);
        // Scrolling down to the end is the required reading confirmation.
        terms.setOnScrollChangeListener((view, x, y, old_x, old_y) -> checkReading());
        // When the terms are shorter than the viewport no scroll event ever fires, so each layout
        // pass also checks whether the end is already visible.
        terms.getViewTreeObserver().addOnGlobalLayoutListener(this::checkReading);
        refresh();
    }

    void show() {
        dialog.show();
        // Without a window the dialog stays shown but unsized.
        Window window = dialog.getWindow(); if (window == null) return;
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // An empty visible frame falls back to the full display size.
        int frameWidth = frame.width() > 0 ? frame.width()
                : activity.getResources().getDisplayMetrics().widthPixels;
        int frameHeight = frame.height() > 0 ? frame.height()
                : activity.getResources().getDisplayMetrics().heightPixels;
        window.setBackgroundDrawable(new ColorDrawable(
                new QmxTheme(activity).bg));
        // Leaves 8dp on each side and caps the width at 640dp; at density 2 with a 1080px frame
        // that gives min(1048, 1280) = 1048px.
        window.setLayout(Math.min(frameWidth - dp(16), dp(640)), frameHeight - dp(16));
        // Takes away the 16dp left and right padding of the content, so the measured children get
        // the width they will really have, never less than 100dp.
        int width = Math.min(frameWidth - dp(16), dp(640)) - dp(32);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(dp(100), width), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        controlBody.measure(widthSpec, heightSpec);
        headingRow.measure(widthSpec, heightSpec);
        publish.measure(widthSpec, heightSpec);
        // At density 2 with a 1600px frame and 96px heading and publish rows, reserved is 288 and
        // available is 1312. A control body measuring 800px is then capped at 656px and scrolls.
        int reserved = dp(48) + headingRow.getMeasuredHeight() + publish.getMeasuredHeight();
        int available = frameHeight - reserved;
        controls.setLayoutParams(new LinearLayout.LayoutParams(-1,
                Math.min(controlBody.getMeasuredHeight(), Math.max(dp(48), available / 2))));
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Posted so the check runs after the new layout has given the terms a real height.
        terms.post(this::checkReading);
    }

    private void checkReading() {
        // The body counts as read once its bottom is within 4dp of the visible bottom. At density
        // 2, with body bottom 2000, height 800 and scrollY 1195, 1195 + 800 + 8 = 2003 ≥ 2000, so
        // reading completes.
        if (!readComplete && terms.getHeight() > 0
                && terms.getChildAt(0).getBottom()
                <= terms.getScrollY() + terms.getHeight() + dp(4)) {
            readComplete = true;
            agreement.setEnabled(true);
        }
    }

    /**
     * Skips the reading requirement: the terms are hidden, and checking the box goes through the
     * listener into the consent.
     */
    void reuseReading() {
        readComplete = true;
        terms.setVisibility(View.GONE);
        readAgain.setVisibility(View.VISIBLE);
        agreement.setEnabled(true);
        agreement.setChecked(true);
        show();
        // With the terms hidden, let the dialog wrap its remaining controls.
        if (dialog.getWindow() != null) {
            // Keeps the width show() computed and swaps the full height for wrap-content.
            dialog.getWindow().setLayout(dialog.getWindow().getAttributes().width, -2);
        }
    }

    void busy(boolean busy) {
        // Publish is not disabled here directly; refresh decides it from the consent object.
        agreement.setEnabled(!busy && readComplete);
        readAgain.setEnabled(!busy);
        preview.setEnabled(!busy);
        refresh();
    }

    void failed(String text) {
        // consent.failed() runs before busy(false) so the refresh inside busy sees the updated
        // consent state.
        consent.failed(); busy(false); status(text);
    }

    void status(String text) { status.setText(text); status.setVisibility(View.VISIBLE); }

    private void refresh() {
        publish.setEnabled(consent.canSubmit());
        // A disabled publish button is dimmed to 45% opacity.
        publish.setAlpha(publish.isEnabled() ? 1f : .45f);
    }

    private Button actionButton(String text) {
        Button button = new Button(activity); button.setText(t(text)); button.setTextSize(14);
        button.setSingleLine(false); button.setAllCaps(false); button.setMinHeight(dp(48)); return button;
    }
    private String t(String text) { return NativeText.get(activity, text); }
    /**
     * Rounds to the nearest pixel, so 16dp at density 2.625 becomes 42px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
