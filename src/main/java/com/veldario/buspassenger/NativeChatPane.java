/*
 * Runs a two-screen chat pane that shows either a searchable contact inbox or one conversation,
 * building every view in code and redrawing it from cached JSON. Requests run in order on a single
 * worker thread, and their results are applied on the UI thread only while valid(mark) holds: same
 * session token, same epoch and not destroyed. Polling goes through refresh() and schedule(), with
 * a backoff that grows with consecutive failures. An unconfirmed send stays in pending with a
 * fixed Idempotency-Key and blocks navigation until a retry succeeds. The host must forward
 * resume, pause, destroy, back, permission and activity results.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which screen is showing is encoded by selectedId and target: both null means the inbox, and
 * anything else means a conversation.
 */
class NativeChatPane extends LinearLayout {
    final Activity activity;
    final BusApi api;
    final QmxTheme theme;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a send queued behind a refresh waits for it and results arrive in
     * submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Polls are non-forced, so refresh() drops them while the pane is inactive.
     */
    private final Runnable poll = () -> refresh(false);
    private LinearLayout list;
    private ScrollView messageScroll;
    private ScrollView contactScroll;
    private TextView notice;
    private EditText input;
    private Button sendButton;
    private TextView routeHeading;
    /**
     * selectedId is the server conversation id. target is the companyId, and when it is set with
     * no id the conversation does not exist yet and the first send creates it.
     */
    private String selectedId;
    private String target;
    private String label = "";
    /**
     * Drafts are keyed by selectedId, or by target while no conversation id exists, matching
     * saveDraft() and the restore in open().
     */
    private final Map<String, String> drafts = new HashMap<>();
    private JSONArray contacts = new JSONArray(), posts = new JSONArray();
    private JSONObject travelSource;
    /**
     * pending, pendingPath and requestId together describe the one unconfirmed send, and they are
     * reused unchanged by every retry.
     */
    private JSONObject pending;
    private String contactQuery = "", requestId, pendingPath;
    private final ArrayList<ChatLocationCard> mapCards = new ArrayList<>();
    private Dialog navigationDialog, chatMapDialog;
    private AlertDialog pointPreviewDialog;
    private Intent chosenPoint;
    private ForegroundLocation location;
    private String pointContact, ownerToken, pointToken;
    /**
     * epoch is bumped on every screen switch, and async results stamped with an older mark are
     * dropped. failures runs from 0 to 4 and is the backoff exponent in schedule().
     */
    private int epoch, failures, pointEpoch;
    /**
     * Time the contact list was last loaded; a non-forced refresh refetches it only when this is
     * over 20 seconds old.
     */
    private long lastList;
    private boolean active, busy, moreContacts, olderPosts, prepending, destroyed;

    NativeChatPane(Activity activity) {
        super(activity);
        this.activity = activity;
        api = new BusApi(activity);
        theme = new QmxTheme(activity);
        setOrientation(VERTICAL);
        setPadding(12, 8, 12, 8);
        // The token captured here is the owner of all cached state; a different token later is
        // treated as an account change by valid() and resume().
        ownerToken = api.session.token();
        location = new ForegroundLocation(activity);
        inbox();
    }

    /**
     * Converts dp to pixels with the display density, rounding; at density 2.0, dp(46) gives 92.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String contactName(JSONObject c) { String name = c.optString(c.optBoolean("received") ? "name" : "companyName"); if (c.optString("companyId").startsWith("bus:") && name.contains(" \u00b7 ")) name = name.substring(0, name.indexOf(" \u00b7 ")); return name.isEmpty() ? localize("出行联系人") : name; }
    /**
     * Takes the first code point rather than the first char, so a surrogate-pair character stays
     * whole; sizes above 40dp get the larger text.
     */
    private TextView avatar(String label, int size) { TextView icon = new TextView(activity); icon.setText(label.isEmpty() ? "?" : new String(Character.toChars(label.codePointAt(0)))); icon.setTextSize(size > 40 ? 20f : 14f); icon.setGravity(Gravity.CENTER); icon.setTextColor(theme.text); icon.setBackground(theme.shape(activity, theme.surface, 10)); icon.setLayoutParams(new LayoutParams(dp(size), dp(size))); return icon; }
    /**
     * Numeric millis are formatted as an ISO string in UTC so NativeDates.show always receives the
     * same form; a missing or non-positive number passes the raw string through instead.
     */
    private String chatTime(JSONObject post) {
        long millis = post.optLong("createdAt");
        if (millis <= 0) return NativeDates.show(activity, post.optString("createdAt"));
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return NativeDates.show(activity, format.format(new java.util.Date(millis)));
    }

    String localize(String value) { return NativeText.get(activity, value); }

    TextView text(LinearLayout owner, String value) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(16); view.setPadding(10, 12, 10, 12);
        owner.addView(view); theme.style(view); return view;
    }

    Button button(LinearLayout owner, String value, Runnable action) {
        Button button = new Button(activity);
        // Minimum height is 48dp converted to pixels.
        button.setAllCaps(false); button.setText(localize(value)); button.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        owner.addView(button); theme.style(button);
        button.setOnClickListener(v -> action.run()); return button;
    }

    /**
     * Refuses to leave while a send is unconfirmed. Otherwise it saves the draft and bumps epoch
     * so in-flight conversation results are dropped, and it nulls the conversation views so
     * drawPosts() and refreshSend() cannot touch detached views.
     */
    void inbox() {
        if (pending != null) { notice.setText(localize("发送结果尚未确认，重试沿用原消息。")); return; }
        saveDraft(); closeMapDialogs(); clearMapCards(); ++epoch; selectedId = null; target = null; travelSource = null; messageScroll = null; input = null; sendButton = null; removeAllViews();
        notice = text(this, localize("出行联系人"));
        // Without a session only a login button is shown, launched with request code 101, and
        // nothing is fetched.
        if (ownerToken == null) { button(this, "登录", () -> activity.startActivityForResult(new Intent(activity, AccountActivity.class), 101)); return; }
        EditText search = new EditText(activity); search.setSingleLine(true); search.setHint(localize("搜索联系人")); search.setText(contactQuery); theme.style(search);
        addView(search, new LayoutParams(-1, -2));
        // Every keystroke re-filters the cached contacts locally; no request is made.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { contactQuery = s.toString(); drawContacts(); } public void afterTextChanged(Editable s) {} });
        ScrollView scroll = new ScrollView(activity); contactScroll = scroll; list = new LinearLayout(activity); list.setOrientation(VERTICAL); scroll.addView(list);
        addView(scroll, new LayoutParams(-1, 0, 1));
        // Cached contacts are drawn at once, then a forced refresh replaces them.
        button(this, "刷新", () -> refresh(true)); drawContacts(); refresh(true);
    }

    /**
     * Skips drawing while a conversation is open, so a late contact refresh cannot overwrite it.
     * Filtering is a case-insensitive substring match over name, route and preview joined with
     * spaces, so an empty query matches every contact.
     */
    void drawContacts() {
        if (list == null || selectedId != null || target != null) return;
        list.removeAllViews(); if (contacts.length() == 0) text(list, localize("从路线中联系司机，沟通记录会显示在这里。"));
        for (int index = 0; index < contacts.length(); ++index) { JSONObject item = contacts.optJSONObject(index); String name = contactName(item); String route = ChatRouteLabel.route(item.optString("companyId"), item.optString("companyName")); if ((name + " " + route + " " + item.optString("preview")).toLowerCase(Locale.ROOT).contains(contactQuery.toLowerCase(Locale.ROOT))) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(14), dp(8), dp(14)); row.setBackground(theme.shape(activity, theme.card, 0)); row.setClickable(true); row.setFocusable(true); row.setContentDescription(name + " · " + item.optString("preview")); list.addView(row, new LayoutParams(-1, -2));
            row.addView(avatar(name, 46));
            LinearLayout labels = new LinearLayout(activity); labels.setOrientation(VERTICAL); LayoutParams labelParams = new LayoutParams(0, -2, 1); labelParams.leftMargin = dp(12); labelParams.rightMargin = dp(8); row.addView(labels, labelParams);
            TextView title = text(labels, name); title.setTextSize(17); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, 0, 0, dp(7));
            if (!route.isEmpty()) { TextView routeText = text(labels, route); routeText.setTextSize(12); routeText.setTextColor(theme.muted); routeText.setMaxLines(2); routeText.setEllipsize(TextUtils.TruncateAt.END); routeText.setPadding(0, 0, 0, dp(5)); }
            TextView preview = text(labels, item.optString("preview")); preview.setTextSize(13); preview.setTextColor(theme.muted); preview.setSingleLine(true); preview.setEllipsize(TextUtils.TruncateAt.END); preview.setPadding(0, 0, 0, 0);
            LinearLayout meta = new LinearLayout(activity); meta.setOrientation(VERTICAL); meta.setGravity(Gravity.END); row.addView(meta, new LayoutParams(-2, -2));
            // Contact times are shown as HH:mm in the fixed Asia/Ho_Chi_Minh zone, not the device
            // zone.
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("HH:mm", Locale.ROOT); format.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
            TextView time = text(meta, item.optLong("updatedAt") > 0 ? format.format(new java.util.Date(item.optLong("updatedAt"))) : ""); time.setTextSize(11); time.setTextColor(theme.muted); time.setPadding(0, 0, 0, dp(6));
            // Unread badges show the count, or "99+" when it is over 99; zero or a missing count
            // shows no badge.
            if (item.optInt("unread") > 0) { TextView unread = text(meta, item.optInt("unread") > 99 ? "99+" : String.valueOf(item.optInt("unread"))); unread.setTextColor(Color.WHITE); GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(185, 52, 52)); bg.setCornerRadius(dp(14)); unread.setBackground(bg); unread.setGravity(Gravity.CENTER); unread.setTextSize(11); unread.setPadding(dp(7), dp(3), dp(7), dp(3)); }
            // The row passes the name and route it already computed, so open() does not look them
            // up again.
            row.setOnClickListener(v -> open(item.optString("id"), item.optString("companyId"), name, route));
        } } if (moreContacts) button(list, "更多联系人", this::moreContacts);
    }

    /**
     * Looks the route up from cached contacts by id, using the first match, and leaves it empty
     * when no contact matches.
     */
    void open(String id, String companyId, String seller) { String route = ""; for (int index = 0; index < contacts.length(); ++index) { JSONObject item = contacts.optJSONObject(index); if (item != null && Objects.equals(id, item.optString("id"))) { route = ChatRouteLabel.route(item.optString("companyId"), item.optString("companyName")); break; } } open(id, companyId, seller, route); }
    /**
     * Ignored while a request is busy or a send is unconfirmed. An empty id becomes null so the
     * screen works by target alone. posts is reset so the first refresh counts as the initial load
     * and sets olderPosts.
     */
    void open(String id, String companyId, String seller, String route) {
        if (busy || pending != null) return;
        saveDraft(); closeMapDialogs(); clearMapCards(); ++epoch; selectedId = TextUtils.isEmpty(id) ? null : id; target = companyId; travelSource = null; label = seller; posts = new JSONArray(); removeAllViews();
        LinearLayout toolbar = new LinearLayout(activity); toolbar.setGravity(Gravity.CENTER_VERTICAL); addView(toolbar, new LayoutParams(-1, -2));
        Button back = button(toolbar, "‹", this::inbox);
        back.setContentDescription(localize("返回联系人")); back.setLayoutParams(new LayoutParams(dp(48), dp(48)));
        LinearLayout headingBox = new LinearLayout(activity); headingBox.setOrientation(VERTICAL); toolbar.addView(headingBox, new LayoutParams(0, -2, 1));
        TextView name = text(headingBox, seller); name.setGravity(Gravity.CENTER); name.setTypeface(null, Typeface.BOLD); name.setMaxLines(2);
        routeHeading = text(headingBox, route == null ? "" : route); routeHeading.setTextSize(12); routeHeading.setTextColor(theme.muted); routeHeading.setGravity(Gravity.CENTER); routeHeading.setMaxLines(2); routeHeading.setEllipsize(TextUtils.TruncateAt.END);
        routeHeading.setVisibility(route == null || route.isEmpty() ? GONE : VISIBLE);
        // A 48dp spacer mirrors the back button so the heading stays centred.
        View spacer = new View(activity); toolbar.addView(spacer, new LayoutParams(dp(48), 1));
        // The notice hides itself whenever its text is empty and shows again when text is set.
        notice = text(this, ""); notice.setVisibility(GONE); notice.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { notice.setVisibility(s.length() == 0 ? GONE : VISIBLE); } public void afterTextChanged(Editable s) {} });
        ScrollView scroll = new ScrollView(activity); messageScroll = scroll; list = new LinearLayout(activity); list.setOrientation(VERTICAL); scroll.addView(list);
        addView(scroll, new LayoutParams(-1, 0, 1));
        // The draft is restored under the same key saveDraft() uses.
        input = new EditText(activity); input.setHint(localize("输入消息…")); input.setText(drafts.getOrDefault(selectedId == null ? target : selectedId, "")); input.setMinLines(1); input.setMaxLines(3); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // At font scale 1.3 or more, the input and send button are stacked vertically instead of
        // side by side.
        LinearLayout composer = new LinearLayout(activity); boolean vertical = getResources().getConfiguration().fontScale >= 1.3f; composer.setOrientation(vertical ? VERTICAL : HORIZONTAL); composer.setGravity(Gravity.BOTTOM); addView(composer, new LayoutParams(-1, -2));
        composer.addView(input, vertical ? new LayoutParams(-1, -2) : new LayoutParams(0, -2, 1)); theme.style(input);
        // Sends only a trimmed body of 1 to 2000 chars. The translation callback runs send() only
        // if the same contact is still open and the text is unchanged, so a late preview cannot
        // post into another conversation.
        sendButton = button(composer, "发送", () -> { String body = input.getText().toString().trim(); if (body.isEmpty() || body.length() > 2000 || busy) return; String exactContact = selectedId + ":" + target; TranslationPreview.open(activity, api, "chat", NativeScreen.data("body", body), translation -> { if (Objects.equals(exactContact, selectedId + ":" + target) && body.equals(input.getText().toString().trim())) send(body, translation); }); }); sendButton.setTag("primary"); theme.style(sendButton);
        if (!vertical) sendButton.setLayoutParams(new LayoutParams((int) (112 * getResources().getDisplayMetrics().density), -2));
        input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { refreshSend(); } public void afterTextChanged(Editable s) {} });
        refreshSend();
        button(this, "发送位置", this::locate);
        refresh(true);
    }

    /**
     * Mirrors the send guard: disabled while busy, while a send is pending, or for an empty or
     * over-2000-char body.
     */
    private void refreshSend() { if (sendButton == null || input == null) return; String body = input.getText().toString().trim(); sendButton.setEnabled(!busy && pending == null && !body.isEmpty() && body.length() <= 2000); }

    /**
     * Removes any queued poll first, so at most one poll waits. An early return does not
     * reschedule, so polling resumes only on the next refresh() call. On failure, failures rises
     * to at most 4. A BUS_MEMBERSHIP error code replaces the list with a status button and clears
     * active, so schedule() then posts nothing.
     */
    void refresh(boolean forced) {
        handler.removeCallbacks(poll); if (destroyed || (!active && !forced) || busy || ownerToken == null) return;
        // Snapshots the epoch and open conversation so a result can be checked against the screen
        // that asked for it.
        final int mark = epoch; final String opened = selectedId; final boolean refreshContacts = forced || System.currentTimeMillis() - lastList > 20_000;
        worker.execute(() -> {
            try {
                // A reload fetches only the first 20 contacts and replaces the whole list,
                // including pages appended by moreContacts().
                JSONObject page = refreshContacts ? api.request("/v1/conversations?limit=20", null) : null;
                JSONArray freshContacts = page == null ? null : page.getJSONArray("items");
                JSONObject thread = opened == null ? null : api.request("/v1/conversations/" + opened, null);
                activity.runOnUiThread(() -> {
                    if (!valid(mark)) return; failures = 0;
                    if (freshContacts != null) { contacts = freshContacts; moreContacts = page.optBoolean("hasMore"); lastList = System.currentTimeMillis(); }
                    // With no id but a target, the new conversation is redrawn empty. Otherwise
                    // posts are merged in a TreeMap by seq, fetched ones overwriting cached ones,
                    // so cached 3,4,5 plus fetched 5,6 give 3,4,5,6 in ascending order. olderPosts
                    // is taken only on the initial load, so polls keep the value set by older().
                    if (opened == null) { if (target == null) drawContacts(); else drawPosts(); }
                    else if (thread != null) { JSONObject item = thread.optJSONObject("item"); travelSource = item == null ? null : item.optJSONObject("travelSource"); if (item != null && routeHeading != null) { String route = ChatRouteLabel.route(item.optString("companyId"), item.optString("companyName")); routeHeading.setText(route); routeHeading.setVisibility(route.isEmpty() ? GONE : VISIBLE); } JSONArray fetchedPosts = thread.optJSONArray("posts"); JSONArray merged = new JSONArray(); TreeMap<Long, JSONObject> ordered = new TreeMap<>(); if (posts != null) for (int index = 0; index < posts.length(); ++index) { JSONObject post = posts.optJSONObject(index); ordered.put(post.optLong("seq"), post); } if (fetchedPosts != null) for (int index = 0; index < fetchedPosts.length(); ++index) { JSONObject post = fetchedPosts.optJSONObject(index); ordered.put(post.optLong("seq"), post); } for (JSONObject post : ordered.values()) merged.put(post); boolean initial = posts == null || posts.length() == 0; posts = merged; if (initial) olderPosts = thread.optBoolean("hasMore"); drawPosts(); markRead(); }
                    // Runs after every accepted result, so a success with failures reset returns
                    // to the base interval.
                    schedule();
                });
            } catch (Exception error) { activity.runOnUiThread(() -> { if (!valid(mark)) return; failures = Math.min(failures + 1, 4); notice.setText(localize("暂时无法连接，请刷新重试。")); if (error instanceof BusApi.ApiException && ((BusApi.ApiException) error).code.startsWith("BUS_MEMBERSHIP")) { list.removeAllViews(); button(list, "查看出行业务状态", () -> activity.startActivity(new Intent(activity, MembershipActivity.class))); active = false; } schedule(); }); }
        });
    }

    /**
     * Replaces the shown travel source and redraws the conversation.
     */
    void source(JSONObject source) { travelSource = source; drawPosts(); }

    /**
     * Scroll state is measured before the list is cleared: the view counts as at the bottom when
     * within 90dp of the end. The prepending flag is consumed here so it affects one redraw only.
     */
    private void drawPosts() {
        if (list == null) return; int scrollTop = messageScroll == null ? 0 : messageScroll.getScrollY(); int oldHeight = list.getHeight(); boolean bottom = messageScroll == null || oldHeight - scrollTop - messageScroll.getHeight() < dp(90); boolean preserve = prepending; prepending = false; clearMapCards(); list.removeAllViews();
        // A null priceAmount shows the negotiated-fare label instead of an amount.
        if (travelSource != null) { text(list, localize("出行信息来源") + " · " + travelSource.optString("title")); TextView source = text(list, travelSource.isNull("priceAmount") ? localize("费用协商") : travelSource.optString("priceAmount") + " " + travelSource.optString("currency")); source.setTextSize(13); source.setTextColor(theme.muted); }
        // The older-messages button goes first, above the oldest post.
        if (posts == null) return; if (olderPosts) button(list, "更早的消息", this::older);
        long previousTime = 0;
        // String timestamps are parsed after stripping fractional seconds, and a parse failure
        // leaves 0. A time label appears before the first post and wherever consecutive posts are
        // more than 300000 ms (5 minutes) apart.
        for (int index = 0; index < posts.length(); ++index) { JSONObject post = posts.optJSONObject(index); long created = post.optLong("createdAt"); if (created <= 0) try { created = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).parse(post.optString("createdAt").replaceFirst("\\.\\d+", "")).getTime(); } catch (Exception ignored) {} if (previousTime == 0 || Math.abs(created - previousTime) > 300_000) { TextView time = text(list, chatTime(post)); time.setTextSize(11); time.setTextColor(theme.muted); time.setGravity(Gravity.CENTER); } previousTime = created;
            boolean mine = post.optBoolean("mine"); LinearLayout row = new LinearLayout(activity); row.setGravity(mine ? Gravity.END : Gravity.START); row.setPadding(0, dp(6), 0, dp(6)); list.addView(row, new LayoutParams(-1, -2));
            // Own posts add the avatar after the content, so it sits at the right end.
            TextView icon = avatar(mine ? localize("我") : label, 32); if (!mine) row.addView(icon); ChatLocationPoint point = ChatLocationPoint.parse(post.optString("body"));
            // Bodies parsed as a location become map cards 64% of the screen wide, clamped to
            // 160–280dp. Each card is tracked so clearMapCards() can dispose of it.
            if (point != null) { ChatLocationCard card = new ChatLocationCard(activity, point, () -> showLocationMap(point)); mapCards.add(card); int width = Math.min(dp(280), Math.max(dp(160), (int) (getResources().getDisplayMetrics().widthPixels * .64))); LayoutParams cardParams = new LayoutParams(width, -2); cardParams.leftMargin = dp(8); cardParams.rightMargin = dp(8); row.addView(card, cardParams); if (mine) row.addView(icon); }
            else { TextView bubble = new TextView(activity); bubble.setText(post.optString("body")); bubble.setTextColor(theme.text); bubble.setTextSize(16); bubble.setTextIsSelectable(true); bubble.setPadding(dp(12), dp(10), dp(12), dp(10)); bubble.setLineSpacing(dp(2), 1.10f); bubble.setMaxWidth(Math.max(dp(160), (int) (getResources().getDisplayMetrics().widthPixels * .70))); bubble.setBackground(theme.shape(activity, mine ? theme.surface : theme.card, 12)); LayoutParams bubbleParams = new LayoutParams(-2, -2); bubbleParams.leftMargin = dp(8); bubbleParams.rightMargin = dp(8); row.addView(bubble, bubbleParams); if (mine) row.addView(icon); Linkify.addLinks(bubble, Linkify.WEB_URLS); MapsBrowser.bindLinks(activity, bubble); }
        }
        // Runs after layout. When prepending, it adds the height growth to the old offset, so old
        // height 1000, new 1600 and top 0 give 600, keeping the same message in view. Otherwise it
        // jumps to the end only if the view was at the bottom.
        if (messageScroll != null) { messageScroll.post(() -> { if (messageScroll != null) messageScroll.scrollTo(0, preserve ? Math.max(0, list.getHeight() - oldHeight) + scrollTop : bottom ? list.getHeight() : scrollTop); }); }
    }

    /**
     * On a token change it wipes every cached item and reports false, but leaves ownerToken as it
     * is; resume() adopts the new token.
     */
    private boolean valid(int mark) {
        if (!Objects.equals(ownerToken, api.session.token())) { pending = null; drafts.clear(); contacts = new JSONArray(); posts = new JSONArray(); closeMapDialogs(); clearMapCards(); removeAllViews(); active = false; return false; }
        return !destroyed && !activity.isFinishing() && mark == epoch;
    }
    /**
     * The delay is 20 s in the inbox or 8 s in a conversation, doubled per failure; at 4 failures
     * a conversation waits 8 s × 16 = 128 s.
     */
    private void schedule() { if (active && !destroyed) handler.postDelayed(poll, (selectedId == null ? 20_000 : 8_000) * (1 << failures)); }
    /**
     * The payload is built only when no send is pending, so retries reuse the first body, path and
     * request id. A new conversation posts companyId to /v1/conversations, and replies go to
     * /reply; both have translated variants.
     */
    private void send(String body, JSONObject translation) {
        if (busy) return; int mark = epoch;
        if (pending == null) { pending = selectedId == null ? NativeScreen.data("companyId", target, "body", body) : NativeScreen.data("body", body); if (translation != null) try { pending.put("translation", translation); } catch (Exception ignored) {} pendingPath = selectedId == null ? "/v1/conversations" + (translation == null ? "" : "/translated") : "/v1/conversations/" + selectedId + (translation == null ? "/reply" : "/reply-translated"); requestId = UUID.randomUUID().toString(); }
        // The input is locked while the request is in flight, so the text cannot change under it.
        busy = true; input.setEnabled(false); refreshSend();
        JSONObject postData = pending; String destination = pendingPath; String id = requestId;
        worker.execute(() -> {
            // On success the new conversation id comes from item.id or a top-level id, both draft
            // keys are cleared, and a forced refresh loads the thread. On failure pending is kept
            // and each failure adds a retry button that removes itself before resending.
            try { JSONObject result = api.requestWithHeaders(destination, postData, ownerToken, Collections.singletonMap("Idempotency-Key", id)); activity.runOnUiThread(() -> { if (!valid(mark)) return; JSONObject item = result.optJSONObject("item"); if (item != null) selectedId = item.optString("id", selectedId); else if (result.has("id")) selectedId = result.optString("id"); drafts.remove(selectedId == null ? target : selectedId); drafts.remove(target); pending = null; busy = false; input.setEnabled(true); input.setText(""); refresh(true); }); }
            catch (Exception error) { activity.runOnUiThread(() -> { if (!valid(mark)) return; busy = false; refreshSend(); notice.setText(localize("发送结果尚未确认，重试沿用原消息。")); Button[] retry = {null}; retry[0] = button(this, "重试原消息", () -> { removeView(retry[0]); send(body, translation); }); }); }
        });
    }

    /**
     * An empty input deletes the draft instead of storing an empty string.
     */
    private void saveDraft() { if (input == null || selectedId == null && target == null) return; String key = selectedId == null ? target : selectedId; String body = input.getText().toString(); if (body.isEmpty()) drafts.remove(key); else drafts.put(key, body); }
    /**
     * Marks read up to the last post's seq, which is the newest after the ascending merge. It is
     * skipped if the session changed, and failures are ignored.
     */
    private void markRead() { if (!active || posts == null || posts.length() == 0 || selectedId == null) return; final String contact = selectedId; final String ownerSnapshot = ownerToken; final long newest = posts.optJSONObject(posts.length() - 1).optLong("seq"); worker.execute(() -> { try { if (active && Objects.equals(ownerSnapshot, api.session.token())) api.requestForSession("/v1/conversations/" + contact + "/read", NativeScreen.data("seq", newest), ownerSnapshot); } catch (Exception ignored) {} }); }
    /**
     * The offset is the number of contacts already loaded; the next page is appended to them,
     * unless another page was appended while it loaded.
     */
    private void moreContacts() { final int mark = epoch, offset = contacts.length(); worker.execute(() -> { try { JSONObject page = api.requestForSession("/v1/conversations?offset=" + offset + "&limit=20", null, ownerToken); activity.runOnUiThread(() -> { if (!valid(mark) || offset != contacts.length()) return; JSONArray items = page.optJSONArray("items"); if (items != null) for (int index = 0; index < items.length(); ++index) contacts.put(items.optJSONObject(index)); moreContacts = page.optBoolean("hasMore"); drawContacts(); }); } catch (Exception error) { activity.runOnUiThread(() -> { if (valid(mark)) notice.setText(localize("暂时无法连接，请刷新重试。")); }); } }); }
    /**
     * Asks for posts before the oldest seq and prepends them in server order without dedupe.
     * Setting prepending makes drawPosts() keep the reading position.
     */
    private void older() { if (posts == null || posts.length() == 0 || selectedId == null) return; final int mark = epoch; final String contact = selectedId; final long oldest = posts.optJSONObject(0).optLong("seq"); worker.execute(() -> { try { JSONObject page = api.requestForSession("/v1/conversations/" + contact + "?before=" + oldest, null, ownerToken); activity.runOnUiThread(() -> { if (!valid(mark)) return; JSONArray merged = new JSONArray(); JSONArray older = page.optJSONArray("posts"); if (older != null) for (int index = 0; index < older.length(); ++index) merged.put(older.optJSONObject(index)); for (int index = 0; index < posts.length(); ++index) merged.put(posts.optJSONObject(index)); posts = merged; olderPosts = page.optBoolean("hasMore"); prepending = true; drawPosts(); }); } catch (Exception error) { activity.runOnUiThread(() -> { if (valid(mark)) notice.setText(localize("暂时无法连接，请刷新重试。")); }); } }); }

    /**
     * Snapshots the epoch, contact key and token so previewChosenPoint() can reject a pick that
     * comes back after the user switched screens or accounts. Request code 916 is matched in
     * result().
     */
    private void locate() {
        if (busy) return;
        // send() would take the location for a retry of the unconfirmed message, so the retry
        // comes first.
        if (pending != null) { notice.setText(localize("发送结果尚未确认，重试沿用原消息。")); return; }
        pointEpoch = epoch;
        pointContact = selectedId + ":" + target;
        pointToken = ownerToken;
        chosenPoint = null;
        activity.startActivityForResult(new Intent(activity, TravelPlaceActivity.class).putExtra("chatOnly", true), 916);
    }

    private void clearMapCards() {
        // Each card's map is disposed before the list is dropped.
        for (ChatLocationCard card : mapCards) card.disposeMap();
        mapCards.clear();
    }

    /**
     * Dismisses and nulls every map dialog so back() does not see stale ones.
     */
    private void closeMapDialogs() {
        if (navigationDialog != null) { navigationDialog.dismiss(); navigationDialog = null; }
        if (chatMapDialog != null) { chatMapDialog.dismiss(); chatMapDialog = null; }
        if (pointPreviewDialog != null) { pointPreviewDialog.dismiss(); pointPreviewDialog = null; }
    }

    /**
     * The navigation dialog opened from the map is kept in navigationDialog so back() and
     * closeMapDialogs() can dismiss it.
     */
    private void showLocationMap(ChatLocationPoint point) {
        if (!valid(epoch) || !active) return;
        if (chatMapDialog != null) chatMapDialog.dismiss();
        chatMapDialog = MapPointFrame.show(activity, point.latitude, point.longitude, point.caption, true,
            15, dialog -> navigationDialog = dialog);
    }

    /**
     * The stored pick is consumed once. It is dropped if the screen, token or contact changed
     * since locate(), or if the coordinates are missing (NaN) or fail LocationQuality.
     */
    private void previewChosenPoint() {
        Intent data = chosenPoint;
        chosenPoint = null;
        if (data == null || !valid(pointEpoch) || !Objects.equals(pointToken, ownerToken)
            || !Objects.equals(pointContact, selectedId + ":" + target)) return;
        double latitude = data.getDoubleExtra("lat", Double.NaN), longitude = data.getDoubleExtra("lng", Double.NaN);
        if (!LocationQuality.coordinates(latitude, longitude)) return;
        int mark = epoch;
        String rawName = data.getStringExtra("name");
        ChatLocationPoint point = new ChatLocationPoint(latitude, longitude,
            rawName == null || rawName.isEmpty() ? localize("我的位置") : rawName);
        // The location goes out as an ordinary text body, caption then the point's url on a second
        // line.
        String marker = point.caption + "\n" + point.url();
        ChatLocationCard card = new ChatLocationCard(activity, point, () -> showLocationMap(point));
        LinearLayout dialogView = new LinearLayout(activity);
        dialogView.setOrientation(VERTICAL);
        dialogView.setPadding(dp(16), dp(8), dp(16), dp(8));
        dialogView.addView(card, new LayoutParams(-1, -2));
        pointPreviewDialog = QmxTheme.dialog(activity).setTitle(localize("确认发送位置")).setView(dialogView)
            .setNegativeButton(localize("取消"), null)
            .setPositiveButton(localize("确认发送位置"), (dialog, which) -> {
                // Checked again at confirm time, since the user may have switched conversations
                // while the dialog was open.
                if (valid(mark) && active && Objects.equals(pointContact, selectedId + ":" + target))
                    send(marker, null);
            }).create();
        // The preview card's map is disposed whenever the dialog closes, confirmed or not.
        pointPreviewDialog.setOnDismissListener(dialog -> card.disposeMap());
        pointPreviewDialog.show();
    }

    /**
     * Each press closes only the innermost open dialog. It is ignored while busy, and from the
     * inbox it hands control to the parent.
     */
    void back(Runnable parentBack) {
        if (navigationDialog != null && navigationDialog.isShowing()) { navigationDialog.dismiss(); navigationDialog = null; return; }
        if (chatMapDialog != null && chatMapDialog.isShowing()) { chatMapDialog.dismiss(); chatMapDialog = null; return; }
        if (pointPreviewDialog != null && pointPreviewDialog.isShowing()) { pointPreviewDialog.dismiss(); pointPreviewDialog = null; return; }
        if (busy) return;
        if (selectedId == null && target == null) parentBack.run();
        else if (pending != null) notice.setText(localize("发送结果尚未确认，重试沿用原消息。"));
        else inbox();
    }

    /**
     * From the inbox, going back scrolls the contact list to the top instead of leaving.
     */
    void returnStep() { back(() -> { if (contactScroll != null) contactScroll.smoothScrollTo(0, 0); }); }
    /**
     * Stops polling and location updates and keeps the draft, so resume() can pick up from here.
     */
    void pause() { saveDraft(); active = false; closeMapDialogs(); clearMapCards(); handler.removeCallbacks(poll); location.stop(); }
    /**
     * shutdownNow interrupts queued work, and destroyed makes valid() reject any result still
     * arriving.
     */
    void destroy() { destroyed = true; pause(); worker.shutdownNow(); removeAllViews(); pending = null; }
    /**
     * An account change resets all state and rebuilds the inbox under the new token. A point
     * picked while paused is previewed now, and polling restarts because active is set.
     */
    void resume() { if (destroyed) return; if (!Objects.equals(ownerToken, api.session.token())) { pending = null; drafts.clear(); contacts = new JSONArray(); posts = new JSONArray(); ownerToken = api.session.token(); contactQuery = ""; inbox(); } active = true; previewChosenPoint(); refresh(false); }
    /**
     * Permission code 612 retries the location pick, but only while the pane is active.
     */
    void permissions(int code) { if (code == 612 && active) locate(); }

    void result(int request, int result, Intent data) {
        // The pick is stored first; if the pane is inactive, resume() shows the preview later.
        if (request == 916 && result == Activity.RESULT_OK && data != null) { chosenPoint = data; if (active) previewChosenPoint(); }
    }
}
