/*
 * Builds a home-screen panel that previews up to three travel listings from the backend, filtered
 * by two spinners for listing kind and vehicle category, and a button that opens the full travel
 * screen with the same filters. Each spinner change or window attach calls load(), which snapshots
 * the session token and filters on the UI thread and fetches the account and then the listings on
 * a worker thread. Results are posted back with runOnUiThread and applied only while valid() still
 * matches the revision counter and token that the request started with.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeTravelHome extends LinearLayout {
    private final Activity activity;
    private final QmxTheme theme;
    private final BusApi api;
    private final Spinner kinds;
    private final Spinner categories;
    private final LinearLayout rows;
    /**
     * Generation counter shared by load(), valid() and onDetachedFromWindow; any result carrying
     * an older value is discarded.
     */
    private int revision;

    NativeTravelHome(Activity activity) { super(activity); this.activity = activity; api = new BusApi(activity); theme = new QmxTheme(activity); setOrientation(VERTICAL); setPadding(14,12,14,12);
        TextView heading = new TextView(activity); heading.setText(t("出行服务")); heading.setTextSize(22); addView(heading);
        // Spinner labels are translated through t(), but their positions line up with the fixed
        // keys in kind() and category(), so adding or reordering a label must be mirrored there.
        kinds = select(new String[]{"提供服务","寻找服务"}); categories = select(new String[]{"全部","摩托车","出租车","私人汽车"}); rows = new LinearLayout(activity); rows.setOrientation(VERTICAL); addView(rows);
        Button open = new Button(activity); open.setAllCaps(false); open.setText(t("查看全部与发布")); open.setOnClickListener(view -> activity.startActivity(intent())); addView(open); theme.style(this);
        // One listener serves both spinners, so any selection change reloads the preview rows.
        AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { load(); } public void onNothingSelected(AdapterView<?> parent) {} };
        kinds.setOnItemSelectedListener(changed); categories.setOnItemSelectedListener(changed);
    }
    /**
     * Math.max guards against getSelectedItemPosition returning -1 when nothing is selected, which
     * falls back to the empty "all" key; position 2 maps to "taxi".
     */
    private String category() { return new String[]{"", "motorcycle", "taxi", "private_car"}[Math.max(0, categories.getSelectedItemPosition())]; }
    /**
     * Any position other than 1, including -1, yields "offer".
     */
    private String kind() { return kinds.getSelectedItemPosition() == 1 ? "request" : "offer"; }
    private String t(String text) { return NativeText.get(activity, text); }
    private Intent intent() { return new Intent(activity, TravelActivity.class).putExtra("kind", kind()).putExtra("category", category()); }
    /**
     * The height is 48 density-independent pixels converted to pixels, for example 96 px at
     * density 2.0; width -1 is MATCH_PARENT.
     */
    private Spinner select(String[] values) { Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, Arrays.stream(values).map(this::t).toArray(String[]::new))); addView(spinner, new LayoutParams(-1, Math.round(48 * getResources().getDisplayMetrics().density))); return spinner; }
    private void note(String text) { TextView label = new TextView(activity); label.setText(t(text)); label.setPadding(8,12,8,12); rows.addView(label); theme.style(label); }
    private void load() {
        // Taking a new revision here makes any request still in flight stale, so only the latest
        // filter choice can fill the rows.
        final int id = ++revision;
        String startedToken = api.session.token();
        // Filters are read now on the UI thread because the worker thread must not touch the
        // spinners.
        String currentKind = kind(), currentCategory = category();
        rows.removeAllViews();
        // Without a session no request is sent and only a sign-in hint is shown.
        if (startedToken == null) { note("登录后查看出行信息"); return; }
        new Thread(() -> {
            try {
                JSONObject account = api.requestForSession("/v1/account", null, startedToken);
                JSONObject membership = account.optJSONObject("membership");
                // Listings are fetched only when the account's membership status is exactly
                // "active"; a missing membership object takes the same branch.
                if (membership == null || !"active".equals(membership.optString("status"))) { activity.runOnUiThread(() -> { if (valid(id, startedToken)) note("启用出行业务后查看"); }); return; }
                // For example, kind "offer" and category "taxi" give
                // "/v1/travel/listings?limit=3&kind=offer&category=taxi"; the "all" choice omits
                // the category parameter.
                String path = "/v1/travel/listings?limit=3&kind=" + currentKind + (currentCategory.isEmpty() ? "" : "&category=" + currentCategory);
                JSONObject result = api.requestForSession(path, null, startedToken);
                // Rows are cleared again because another load may have run since; each row shows
                // the title and either the amount with currency or a negotiable-price label when
                // priceAmount is JSON null, and tapping it opens the travel screen with that
                // listing id.
                activity.runOnUiThread(() -> { if (!valid(id, startedToken)) return; rows.removeAllViews(); JSONArray items = result.optJSONArray("items"); if(items==null||items.length()==0){note("暂无符合条件的信息");return;} for(int index=0;index<Math.min(3,items.length());index++){JSONObject item=items.optJSONObject(index);Button row=new Button(activity);row.setAllCaps(false);row.setText(item.optString("title")+"\n"+(item.isNull("priceAmount")?t("费用协商"):item.optString("priceAmount")+" "+item.optString("currency")));row.setOnClickListener(view->activity.startActivity(intent().putExtra("listingId",item.optString("id")).putExtra("isMine",item.optBoolean("isMine"))));rows.addView(row);theme.style(row);} });
            } catch (Exception error) { activity.runOnUiThread(() -> { if (!valid(id, startedToken)) return; rows.removeAllViews(); note("暂时无法连接，请刷新重试。"); Button retry = new Button(activity); retry.setText(t("重试")); retry.setOnClickListener(view -> load()); rows.addView(retry); theme.style(retry); }); }
        }, "travel-home-read").start();
    }
    /**
     * A result applies only if the view is still attached, the activity is not finishing, no newer
     * load has started and the session token has not changed, for example after a sign-out.
     */
    private boolean valid(int id, String token) { return isAttachedToWindow() && !activity.isFinishing() && revision == id && Objects.equals(token, api.session.token()); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); load(); }
    /**
     * Bumping the revision on detach drops any response that arrives afterwards.
     */
    @Override protected void onDetachedFromWindow() { revision++; super.onDetachedFromWindow(); }
}
