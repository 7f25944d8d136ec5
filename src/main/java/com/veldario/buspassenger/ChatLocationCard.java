/*
 * Shows a shared map point as a card: a placeholder pin, caption, coordinates and actions, with a
 * transparent overlay that sends map taps to the open callback. A live WebView map is created only
 * while the map area is measurably on screen, the card is attached and shown, and the window has
 * focus. Attachment, scrolling, focus and window-visibility changes all call syncMap, which either
 * builds the WebView or destroys it. Detaching removes the scroll listener and always disposes the
 * map.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ChatLocationCard extends LinearLayout {
  private final Activity activity;
  private final ChatLocationPoint point;
  private final FrameLayout mapBox;
  private WebView map;
  private boolean watching;
  /**
   * A single listener instance is kept so the same object can be removed on detach.
   */
  private final ViewTreeObserver.OnScrollChangedListener scroll = this::syncMap;

  ChatLocationCard(Activity activity, ChatLocationPoint point, Runnable open) { this(activity, point, open, false); }
  /**
   * With reselect set, the view label changes and the navigation action is hidden.
   */
  ChatLocationCard(Activity activity, ChatLocationPoint point, Runnable open, boolean reselect) {
    super(activity);
    this.activity = activity;
    this.point = point;
    QmxTheme theme = new QmxTheme(activity);
    setOrientation(VERTICAL);
    setBackground(theme.shape(activity, theme.card, 12));
    setClipToOutline(true);

    mapBox = new FrameLayout(activity);
    mapBox.setBackgroundColor(theme.surface);
    addView(mapBox, new LayoutParams(-1, dp(140)));
    TextView preview = new TextView(activity);
    preview.setText("📍"); preview.setGravity(Gravity.CENTER); preview.setTextSize(28f);
    // The pin placeholder stays as the bottom child, visible whenever no WebView exists.
    mapBox.addView(preview, new FrameLayout.LayoutParams(-1, -1));

    LinearLayout details = new LinearLayout(activity);
    details.setOrientation(VERTICAL); details.setPadding(dp(10), dp(9), dp(10), dp(10));
    addView(details, new LayoutParams(-1, -2));
    TextView title = new TextView(activity);
    // An empty caption, which the point stores as "" for null input, shows a localized default
    // title.
    title.setText(point.caption.isEmpty() ? NativeText.get(activity, "我的位置") : point.caption);
    title.setTextSize(14); title.setTextColor(theme.text); title.setTypeface(null, android.graphics.Typeface.BOLD); title.setTextIsSelectable(true);
    details.addView(title);
    TextView coordinates = new TextView(activity);
    coordinates.setText(point.coordinates()); coordinates.setTextSize(11); coordinates.setTextColor(theme.muted); coordinates.setPadding(0, dp(4), 0, dp(3));
    details.addView(coordinates);

    LinearLayout actions = new LinearLayout(activity); details.addView(actions, new LayoutParams(-1, -2));
    TextView view = new TextView(activity); view.setText(NativeText.get(activity, reselect ? "地图选点" : "查看地图"));
    view.setTextSize(12); view.setTextColor(theme.text); view.setGravity(Gravity.CENTER_VERTICAL);
    // 44dp minimum height gives each action a usable touch target.
    view.setMinHeight(dp(44));
    actions.addView(view, new LayoutParams(0, -2, 1));
    view.setOnClickListener(v -> open.run());
    TextView navigation = new TextView(activity); navigation.setText(NativeText.get(activity, "使用导航 App"));
    navigation.setTextSize(12); navigation.setTextColor(theme.text); navigation.setGravity(Gravity.CENTER_VERTICAL);
    navigation.setMinHeight(dp(44)); actions.addView(navigation, new LayoutParams(0, -2, 1));
    navigation.setOnClickListener(v -> BusNavigation.chooseUrl(activity, point.url()));
    // Picker cards offer no navigation action.
    if (reselect) navigation.setVisibility(GONE);

    // This overlay is the top child of mapBox and takes every tap, so the WebView never handles
    // touches itself.
    View overlay = new View(activity); overlay.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    overlay.setOnClickListener(v -> open.run()); overlay.setFocusable(true);
    overlay.setContentDescription(NativeText.get(activity, "查看地图") + " · " + point.caption);
    mapBox.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * Converts dp to pixels; at density 2.75, dp(140) is round(385.0) = 385.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // watching must be true before syncMap runs; post defers the check until layout so the visible
    // rectangle is measured.
    watching = true;
    getViewTreeObserver().addOnScrollChangedListener(scroll);
    post(this::syncMap);
  }

  @Override protected void onDetachedFromWindow() {
    watching = false;
    // A dead observer cannot have listeners removed, so removal is attempted only while it is
    // alive.
    if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnScrollChangedListener(scroll);
    disposeMap();
    super.onDetachedFromWindow();
  }

  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); syncMap(); }
  /**
   * The null check keeps syncMap away from a mapBox that is not yet assigned.
   */
  @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (mapBox != null) syncMap(); }

  void disposeMap() {
    // Safe to call repeatedly; the field is cleared before teardown so any re-entrant call returns
    // here.
    if (map == null) return;
    WebView old = map;
    map = null;
    old.stopLoading();
    mapBox.removeView(old);
    // Clients are detached before destroy so no callback reaches this card from the dying WebView.
    old.setWebChromeClient(null);
    old.setWebViewClient(null);
    old.destroy();
  }

  private void syncMap() {
    Rect r = new Rect();
    // The map box must show more than 20dp on screen; at density 2 that means a visible height
    // over 40 pixels.
    boolean visible = watching && isShown() && hasWindowFocus() && !activity.isFinishing() &&
        mapBox.getGlobalVisibleRect(r) && r.height() > dp(20);
    // Any failed condition tears down an existing map, freeing the WebView while scrolled off or
    // unfocused.
    if (!visible) { disposeMap(); return; }
    // An already live map is kept as is, so repeated scroll events do not rebuild it.
    if (map != null) return;
    map = new WebView(activity);
    WebSettings settings = map.getSettings();
    // Scripts and DOM storage are on for the embedded map; file, content, geolocation, popups and
    // mixed content are off.
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    settings.setGeolocationEnabled(false); settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(map, false);
    map.setWebChromeClient(new WebChromeClient() {
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Every geolocation prompt is answered with a denial that is not retained.
        callback.invoke(origin, false, false);
      }
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
    });
    // Block main-frame navigation except what the embedded map allows.
    map.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true blocks the load: main-frame URLs are blocked unless embeddedNavigation
        // accepts them, while subframe loads pass.
        return request.isForMainFrame() && !MapsBrowserTarget.embeddedNavigation(request.getUrl().toString());
      }
    });
    map.setFocusable(false); map.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // Index 1 places the map above the pin placeholder and below the overlay, which keeps
    // capturing taps.
    mapBox.addView(map, 1, new FrameLayout.LayoutParams(-1, -1));
    String document = MapsBrowserTarget.embeddedDocument(point.latitude, point.longitude, true, 15, "vi");
    // The fixed https base URL gives the inline document a web origin instead of an opaque data
    // origin.
    map.loadDataWithBaseURL("https://busapp-map.example/", document, "text/html", "UTF-8", null);
  }
}
