/*
 * Shows a full-screen dialog that previews a server translation of a set of text fields before
 * they are used. The user picks source and target languages, and generate() asks the server for
 * availability and consent, prompting for consent when needed, then fetch() requests and checks
 * the translation on a background thread. A TranslationPreviewState generation number ties each
 * request to its attempt, so results that arrive after a language change, dismissal or
 * session-token change are dropped. In editable mode the caller gets a confirmed copy of the
 * translation or null for the original; read-only mode only displays it.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

final class TranslationPreview {
    /**
     * Sent with the consent and preview requests; the server's policyVersion must equal it, or
     * translation is treated as unavailable.
     */
    static final String POLICY = "bus-translation-20260921-v1";
    /**
     * Parallel to NAMES: a spinner position indexes both the label shown and the code sent.
     */
    private static final String[] LANGUAGES = {"zh", "vi", "en"};
    private static final String[] NAMES = {"中文", "Tiếng Việt", "English"};

    /**
     * The no-op callback is never reached in read-only mode, because the primary button
     * regenerates instead of confirming and the original-only button is not added.
     */
    static void read(Activity activity, BusApi api, String scope, JSONObject fields) {
        new Preview(activity, api, scope, fields, translation -> { }, true).show();
    }

    /**
     * The callback gets the translation with "confirmed" set to true, or null when the user
     * chooses the original text.
     */
    static void open(final Activity activity, final BusApi api, final String scope,
                     JSONObject fields, Confirm callback) {
        new Preview(activity, api, scope, fields, callback, false).show();
    }

    interface Confirm {
        void done(JSONObject translation);
    }

    /**
     * LinkedHashMap keeps keys in the order data.keys() yields them, so rendering follows the
     * JSON's key order.
     */
    private static Map<String, String> displayFields(JSONObject data) {
        Map<String, String> out = new LinkedHashMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            out.put(key, data.optString(key));
        }
        return out;
    }

    private static final class Preview {
        final Activity activity;
        final BusApi api;
        final String scope;
        final JSONObject fields;
        final Confirm confirm;
        final boolean readOnly;

        /**
         * Captured once; every request sends it, and active() compares it with the live session
         * token so work started under another session is abandoned.
         */
        final String token;
        /**
         * A string taken at open time; fetch rebuilds the request fields from it.
         */
        final String snapshot;
        final TranslationPreviewState state = new TranslationPreviewState();
        final QmxTheme theme;
        final Dialog dialog;
        final LinearLayout panel, content;
        final ScrollView scroll;

        final Spinner source, target;
        /**
         * These mirror the spinner positions so selection callbacks that repeat the current
         * position can be ignored.
         */
        int sourceIndex;
        int targetIndex;
        JSONObject translation;
        final TextView result, status;
        final Button primary, original;
        /**
         * Set while the source listener moves the target spinner, so that nested selection event
         * returns early.
         */
        boolean updating;

        Preview(Activity context, BusApi service, String type, JSONObject data,
                Confirm completion, boolean viewOnly) {
            activity = context;
            api = service;
            scope = type;
            fields = data;
            confirm = completion;
            readOnly = viewOnly;
            token = service.session.token();
            snapshot = data.toString();
            theme = new QmxTheme(activity);

            dialog = new Dialog(QmxTheme.dialogContext(activity));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setTag("page");
            panel.setPadding(dp(16), dp(12), dp(16), dp(12));
            TextView title = text(t("原文与译文确认"), 20);
            panel.addView(title);
            scroll = new ScrollView(activity);
            content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(content);
            panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1));

            content.addView(text(t("原文语言"), 14));
            source = new Spinner(activity);
            source.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, NAMES));
            content.addView(source, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48)));
            content.addView(text(t("译文语言"), 14));
            target = new Spinner(activity);
            target.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, NAMES));
            content.addView(target, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48)));
            final String app = AppLanguage.current(activity);
            // App language "vi" gives source 1 and target 0; "en" gives source 2 and target 0;
            // anything else gives source 0 and target 1.
            sourceIndex = "vi".equals(app) ? 1 : "en".equals(app) ? 2 : 0;
            targetIndex = sourceIndex == 0 ? 1 : 0;
            source.setSelection(sourceIndex);
            target.setSelection(targetIndex);
            content.addView(text(t("原文"), 14));
            // render takes the fields to show and the original fields; for the original text both
            // are the same map.
            content.addView(text(TranslationPreviewText.render(scope, displayFields(fields),
                    displayFields(fields)), 16));
            content.addView(text(t("译文"), 14));
            result = text(t("点击生成译文，核对后再确认。"), 16);
            content.addView(result);
            status = text(t(readOnly ? "预览不会修改原文，发布前可统一确认译文"
                    : "翻译可选，也可以直接使用原文继续"), 13);
            panel.addView(status);

            primary = button("生成译文");
            primary.setTag("primary");
            panel.addView(primary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            original = button("仅使用原文");
            // The button is always created so its listener can be set, but it is added only in
            // editable mode.
            if (!readOnly)
                panel.addView(original, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            Button cancel = button(readOnly ? "关闭" : "返回修改");
            panel.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            theme.style(panel);
            // The getParent check skips the unattached original button in read-only mode, which
            // has no LinearLayout params to adjust.
            for (Button button : new Button[]{primary, original, cancel})
                if (button.getParent() != null) {
                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)
                            button.getLayoutParams();
                    layout.topMargin = dp(8);
                    button.setLayoutParams(layout);
                }
            dialog.setContentView(panel, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Closing the state on any dismissal makes later thread callbacks fail state.current
            // and leave the UI alone.
            dialog.setOnDismissListener(value -> state.close());
            source.setOnItemSelectedListener(listener(true));
            target.setOnItemSelectedListener(listener(false));

            primary.setOnClickListener(view -> {
                if (!active() || state.busy()) return;
                // Only in editable mode with a finished translation does the button confirm;
                // otherwise, including read-only "retranslate", it starts generate().
                if (state.ready() && !readOnly) {
                    try {
                        // The string round-trip gives a separate object, so adding "confirmed"
                        // leaves translation untouched; the dialog is dismissed before the
                        // callback runs.
                        JSONObject confirmed = new JSONObject(translation.toString());
                        confirmed.put("confirmed", true);
                        dialog.dismiss();
                        completion.done(confirmed);
                    } catch (Exception error) {
                        status.setText(t("翻译不可用，可仅使用原文。"));
                    }
                    return;
                }
                generate();
            });
            original.setOnClickListener(view -> {
                // Dismissing first closes the state, so an in-flight translation cannot update the
                // dialog after null is delivered.
                if (!active()) return;
                dialog.dismiss();
                completion.done(null);
            });
            cancel.setOnClickListener(view -> dialog.dismiss());
            refresh();
        }

        private AdapterView.OnItemSelectedListener listener(final boolean forSource) {
            return new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long identifier) {
                    // Spinners also report programmatic setSelection calls; returning when the
                    // position is already recorded stops those from resetting the translation.
                    if (updating || (forSource ? position == sourceIndex : position == targetIndex))
                        return;
                    updating = true;
                    if (forSource) {
                        sourceIndex = position;
                        // Picking a source resets the target to the first other language: source 0
                        // gives target 1, and source 1 or 2 gives target 0.
                        targetIndex = position == 0 ? 1 : 0;
                        target.setSelection(targetIndex);
                    } else {
                        targetIndex = position;
                    }
                    updating = false;
                    // change() bumps the generation so any running request is discarded, and the
                    // old translation is cleared because it no longer matches the languages.
                    state.change();
                    translation = null;
                    result.setText(t("点击生成译文，核对后再确认。"));
                    status.setText("");
                    refresh();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            };
        }

        void show() {
            dialog.show();
            Window window = dialog.getWindow();
            if (window == null) return;
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // An empty visible frame falls back to the full display size.
            int width = frame.width() > 0 ? frame.width()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            int height = frame.height() > 0 ? frame.height()
                    : activity.getResources().getDisplayMetrics().heightPixels;
            window.setBackgroundDrawable(theme.shape(activity, theme.card, 20));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Width is the screen minus 16dp, capped at 640dp; on a 400dp-wide screen the dialog
            // is 384dp wide.
            window.setLayout(Math.min(width - dp(16), dp(640)), height - dp(16));
        }

        /**
         * Each callback from a background thread checks this before touching the UI: the dialog is
         * showing, the activity is alive and the session token is unchanged.
         */
        boolean active() {
            return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()
                    && Objects.equals(token, api.session.token());
        }

        void refresh() {
            boolean busy = state.busy();
            source.setEnabled(!busy);
            target.setEnabled(!busy);
            primary.setEnabled(!busy);
            primary.setAlpha(busy ? .45f : 1f);
            // Busy shows progress; a ready translation offers retranslation in read-only mode or
            // confirmation in editable mode; otherwise it offers to generate.
            primary.setText(t(busy ? "正在翻译…"
                    : state.ready() ? (readOnly ? "重新翻译" : "确认使用译文")
                    : "生成译文"));
        }

        void generate() {
            // Equal indexes arise only when the user sets the target to the source language.
            if (sourceIndex == targetIndex) {
                status.setText(t("请选择不同的译文语言"));
                return;
            }
            // begin() returns -1 while a request is running or after close; otherwise the number
            // identifies this attempt for current, complete and fail.
            final int request = state.begin();
            if (request < 0) return;
            translation = null;
            result.setText(t("正在翻译…"));
            status.setText("");
            refresh();
            // Codes are read before the thread starts, so later spinner changes cannot alter this
            // request.
            final String from = LANGUAGES[sourceIndex];
            final String to = LANGUAGES[targetIndex];
            new Thread(() -> {
                try {
                    // The first call, with no body, reports availability, policy version and
                    // consent state; any mismatch throws so the catch below shows the failure.
                    JSONObject consent = api.requestForSession("/v1/translation", null, token);
                    if (!consent.optBoolean("available") ||
                            !POLICY.equals(consent.optString("policyVersion")))
                        throw new Exception();
                    // Without active consent, the user is asked on the UI thread; agreeing posts
                    // the consent on a new thread and then fetches, while declining, cancelling or
                    // an error marks the attempt failed.
                    if (consent.optJSONObject("consent") == null ||
                            !consent.getJSONObject("consent").optBoolean("active")) {
                        activity.runOnUiThread(() -> {
                            if (active() && state.current(request)) {
                                AlertDialog ask = QmxTheme.dialog(activity)
                                        .setMessage(t("翻译仅处理本次选定文字，不发送位置、金额或聊天历史。是否同意？"))
                                        .setNegativeButton(t("取消"),
                                                (d, i) -> failed(request))
                                        .setPositiveButton(t("同意"), (d, i) -> {
                                            if (!active() || !state.current(request)) return;
                                            new Thread(() -> {
                                                try {
                                                    api.requestForSession("/v1/translation/consent",
                                                            NativeScreen.data("choice", "agree",
                                                                    "policyVersion", POLICY), token);
                                                    fetch(request, from, to);
                                                } catch (Exception error) {
                                                    activity.runOnUiThread(
                                                            () -> failed(request));
                                                }
                                            }).start();
                                        }).create();
                                ask.setOnCancelListener(d -> failed(request));
                                ask.show();
                                QmxTheme.decorate(ask);
                            }
                        });
                        // This path ends here; fetch runs only after consent is recorded.
                        return;
                    }
                    fetch(request, from, to);
                } catch (Exception error) {
                    activity.runOnUiThread(() -> failed(request));
                }
            }).start();
        }

        /**
         * Runs on a background thread; exceptions propagate to the caller's catch, which calls
         * failed for this request.
         */
        void fetch(int request, String from, String to) throws Exception {
            if (!Objects.equals(token, api.session.token()))
                return;
            JSONObject response = api.requestForSession("/v1/translation/preview", NativeScreen.data(
                    "policyVersion", POLICY, "scope", scope, "source", from, "target", to,
                    "fields", new JSONObject(snapshot)), token).getJSONObject("translation");
            // Only schema version 1 with the requested source language is accepted;
            // TranslationReceipt.validate then checks the response against scope, original fields
            // and target.
            if (response.optInt("schemaVersion") != 1 ||
                    !from.equals(response.optString("sourceLanguage")))
                throw new Exception();
            TranslationReceipt.validate(response, scope, fields, to);
            activity.runOnUiThread(() -> {
                // complete() succeeds only for the current request, so a response after a language
                // change or dismissal is dropped.
                if (!active() || !state.complete(request)) return;
                translation = response;
                result.setText(TranslationPreviewText.render(scope,
                        displayFields(response.optJSONObject("fields")), displayFields(fields)));
                status.setText(t(readOnly ? "预览不会修改原文，发布前可统一确认译文"
                        : "请核对译文，再点击确认使用译文。"));
                refresh();
                // Posted so the scroll runs after layout, when result.getTop() reflects the new
                // text.
                scroll.post(() -> {
                    if (active()) scroll.smoothScrollTo(0, result.getTop());
                });
            });
        }

        /**
         * Acts only for the current request; fail() clears busy so the controls re-enable and the
         * user can retry.
         */
        void failed(int request) {
            if (active() && state.fail(request)) {
                translation = null;
                result.setText(t("翻译不可用，可仅使用原文。"));
                status.setText(t("可重试翻译，或返回继续编辑。"));
                refresh();
            }
        }

        TextView text(String value, int size) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(size);
            view.setPadding(0, dp(6), 0, dp(6));
            return view;
        }

        Button button(String key) {
            Button view = new Button(activity);
            view.setAllCaps(false);
            view.setSingleLine(false);
            view.setText(t(key));
            view.setTextSize(14);
            view.setMinHeight(dp(48));
            return view;
        }

        /**
         * Converts dp to pixels with the activity's display density.
         */
        int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        /**
         * Looks up display text for a key through NativeText.get.
         */
        String t(String value) {
            return NativeText.get(activity, value);
        }
    }
}
