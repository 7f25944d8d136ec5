/*
 * Base activity for the native pages. It builds a fixed toolbar above a scrolling body and offers
 * helpers that append labels, buttons, inputs, spinners and checkboxes to that body. Network work
 * runs on one background thread. A revision counter, bumped by page() and onDestroy, is checked
 * together with the session token captured when a task starts, and results from a replaced page or
 * a changed session are dropped. Subclasses must call page() before reporting errors, because
 * error() writes into the notice that page() creates.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NativeScreen extends Activity {
    protected QmxTheme theme; protected BusApi api; protected LinearLayout root, body;
    protected final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * notice is recreated by each page() and stays visible only while it holds text. revision
     * identifies the current page for pending tasks.
     */
    protected TextView notice; protected int revision;

    /**
     * Work runs on the worker thread, while Done always runs on the UI thread.
     */
    interface Work { JSONObject run() throws Exception; }
    interface Done { void run(JSONObject data) throws Exception; }
    protected String t(String key) { return NativeText.get(this, key); }
    /**
     * Converts dp to pixels; for example, at density 2.0, dp(16) returns 32.
     */
    protected int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle saved) {
        // QmxTheme.before is called before super.onCreate, and the theme and api objects are
        // created before any view is built.
        QmxTheme.before(this); super.onCreate(saved); theme = new QmxTheme(this); api = new BusApi(this);
        theme.window(this); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFitsSystemWindows(true); root.setTag("page");
        Button back = new Button(this); back.setAllCaps(false); back.setText(t("返回")); back.setOnClickListener(v -> onBackPressed());
        LinearLayout toolbar = new LinearLayout(this); toolbar.setPadding(dp(16), dp(8), dp(16), dp(8)); toolbar.setTag("surface");
        toolbar.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48))); root.addView(toolbar);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // The side margin is at least 18dp and otherwise centres a 700dp column. For example, at
        // density 1 and 1000 px width, the margin is (1000 - 700) / 2 = 150 px.
        int margin = Math.max(dp(18), (getResources().getDisplayMetrics().widthPixels - dp(700)) / 2); body.setPadding(margin, dp(12), margin, dp(36));
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); setContentView(root); theme.style(root);
    }
    protected void page(String title) {
        // Incrementing revision here makes every task started for the previous page fail valid(),
        // so its results never reach the new views.
        revision++; body.removeAllViews(); TextView heading = label(title, 24); heading.setTag("heading"); theme.style(heading);
        notice = label("", 14); notice.setTag("surface"); notice.setPadding(dp(14), dp(12), dp(14), dp(12)); theme.style(notice); notice.setVisibility(View.GONE);
        notice.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Visibility follows the text, so setText("") hides the notice again.
            public void onTextChanged(CharSequence s, int start, int before, int count) { notice.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE); }
            public void afterTextChanged(Editable s) {}
        });
    }
    /**
     * Text passes through t(), so callers pass catalog keys rather than display text. Sizes of 14
     * or less are tagged muted for the theme.
     */
    protected TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(t(text)); view.setTextSize(size); view.setLineSpacing(dp(2), 1.08f);
        if (size <= 14) view.setTag("muted"); view.setPadding(0, dp(8), 0, dp(8)); body.addView(view); theme.style(view); return view;
    }
    protected Button button(String text, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(t(text)); button.setMinHeight(dp(48)); button.setTextSize(15); button.setSingleLine(false);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); parameters.topMargin = dp(6); parameters.bottomMargin = dp(6);
        // The keyboard is hidden before the action runs.
        body.addView(button, parameters); theme.style(button); button.setOnClickListener(view -> { hideKeyboard(); action.run(); }); return button;
    }
    protected EditText input(String labelText, String value, int type) {
        label(labelText, 14); EditText field = new EditText(this); field.setText(value); field.setInputType(type); field.setMinHeight(dp(48)); field.setSelectAllOnFocus(false);
        // Only single-line fields get a Done key. Pressing it just hides the keyboard and consumes
        // the event.
        if ((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
            field.setSingleLine(true); field.setImeOptions(EditorInfo.IME_ACTION_DONE); field.setOnEditorActionListener((view, actionId, event) -> { hideKeyboard(); return true; });
        }
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); parameters.bottomMargin = dp(8);
        body.addView(field, parameters); theme.style(field); return field;
    }
    protected Spinner select(String labelText, String[] values) {
        label(labelText, 14); Spinner spinner = new Spinner(this); String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = t(values[i]);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // Labels are translated in order, so the spinner's positions match indices into values.
        body.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))); return spinner;
    }
    protected CheckBox check(String text) { CheckBox box = new CheckBox(this); box.setText(t(text)); box.setMinHeight(dp(48)); body.addView(box); theme.style(box); return box; }
    protected void task(Button button, Work work, Done done) {
        // The button stays disabled until a result arrives that still passes valid(). If the check
        // fails, nothing re-enables it.
        int generation = revision; String session = api.session.token(); if (button != null) button.setEnabled(false);
        worker.execute(() -> {
            // If the session changed while the job was queued, the work is skipped entirely, and
            // neither done nor error runs.
            if (!Objects.equals(session, api.session.token())) return;
            // An exception thrown inside done is reported through error(), the same way as a
            // failure of work.
            try { JSONObject data = work.run(); runOnUiThread(() -> { if (!valid(generation, session)) return; if (button != null) button.setEnabled(true); try { done.run(data); } catch (Exception e) { error(e); } }); }
            catch (Exception e) { runOnUiThread(() -> { if (valid(generation, session)) { if (button != null) button.setEnabled(true); error(e); } }); }
        });
    }
    /**
     * All four conditions must hold: the activity is not finishing or destroyed, the page has not
     * been rebuilt, and the session token is unchanged.
     */
    protected boolean valid(int generation, String session) {
        return !isFinishing() && !isDestroyed() && revision == generation && Objects.equals(session, api.session.token());
    }
    /**
     * No button is passed, so no control is disabled while the request runs.
     */
    protected void call(String path, JSONObject request, Done done) { task(null, () -> api.request(path, request), done); }
    protected void error(Exception exception) {
        String code = exception instanceof BusApi.ApiException ? ((BusApi.ApiException) exception).code : "";
        // An ApiException code is appended on its own line. BUS_REWARDS_SETTLEMENT_PENDING selects
        // a different message key from all other failures.
        notice.setText(t("BUS_REWARDS_SETTLEMENT_PENDING".equals(code)
                ? "积分结算尚在确认，请稍后再申请注销。" : "操作未完成，输入已保留，请重试。") + (code.isEmpty() ? "" : "\n" + code));
        // Every error whose code starts with BUS_MEMBERSHIP appends another button to the body,
        // and that button opens MembershipActivity.
        if (code.startsWith("BUS_MEMBERSHIP")) button("查看出行业务状态", () -> startActivity(new Intent(this, MembershipActivity.class)));
    }
    protected void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0); focused.clearFocus();
        }
    }
    /**
     * Surrounding whitespace is trimmed, so input made only of spaces reads as empty.
     */
    protected String val(EditText edit) { return edit.getText().toString().trim(); }
    /**
     * Arguments alternate key and value; for example, data("a", 1, "b", null) gives
     * {"a":1,"b":null}. A null value becomes JSONObject.NULL, so its key is kept. An odd count or
     * a non-String key throws inside the try block and is rethrown as IllegalArgumentException.
     */
    static JSONObject data(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1] == null ? JSONObject.NULL : values[i + 1]);
            return result;
        } catch (Exception exception) { throw new IllegalArgumentException(exception); }
    }
    /**
     * Bumping revision drops any pending results, and shutdownNow interrupts the running job.
     */
    @Override protected void onDestroy() { revision++; worker.shutdownNow(); super.onDestroy(); }
}
