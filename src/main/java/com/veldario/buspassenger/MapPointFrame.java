/*
 * Shows a dialog with an embedded web map pinned to one coordinate, plus layer and zoom buttons, a
 * button that opens the point in a browser, and a navigation button that opens a chooser of map
 * apps. Layer and zoom live in one-element arrays that the button lambdas change before calling a
 * shared reload runnable, which rebuilds the whole map page each time. The account token read at
 * open time is checked again on each navigation tap, and dismissing the dialog closes any open
 * chooser and tears down the WebView.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

final class MapPointFrame {
    static Dialog show(Activity source, double lat, double lon, String title, boolean satellite, int zoom) { return show(source, lat, lon, title, satellite, zoom, dialog -> {}); }

    /**
     * The last callback receives the app chooser dialog each time one is shown, so a caller can
     * track or close it.
     */
    static Dialog show(Activity source, double lat, double lon, String title, boolean satellite, int zoom, Consumer<Dialog> onNavigationOpened) {
        String language = AppLanguage.current(source);
        String accountToken = new AccountSession(source).token();
        // One-element holder so the lambdas can replace and clear the current chooser, keeping at
        // most one open.
        Dialog[] navigationChoice = new Dialog[] {null};
        // The map page language is fixed at "vi" whatever the app language; only the navigation
        // label below follows the app language.
        String mapLanguage = "vi";
        MapsBrowserTarget.embedded(lat, lon, satellite, zoom, mapLanguage);
        QmxTheme theme = new QmxTheme(source);
        LinearLayout content = new LinearLayout(source); content.setOrientation(LinearLayout.VERTICAL); int pad = dp(source, 12); content.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(source); scroll.setFillViewport(false); scroll.addView(content);
        // A null or blank title falls back to the translated default caption.
        TextView caption = new TextView(source); caption.setText((title == null || title.trim().isEmpty()) ? NativeText.map(source, "定位点位") : title); caption.setTextSize(14); content.addView(caption);
        // Locale.US keeps a '.' decimal separator on every device, e.g. 10.762622, 106.660172.
        TextView coordinates = new TextView(source); coordinates.setText(String.format(Locale.US, "%.6f, %.6f", lat, lon)); coordinates.setTextSize(12); content.addView(coordinates);
        // The hint is created here but added only after the map controls, so it shows below them.
        TextView hint = new TextView(source); hint.setText(NativeText.map(source, "地图由谷歌加载。拖动仅浏览，不改变已选点位。")); hint.setTextSize(12); LinearLayout controls = new LinearLayout(source); content.addView(controls);
        WebView web = new WebView(source); WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setGeolocationEnabled(false); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
        });
        web.setWebViewClient(new WebViewClient() {
            // Returning true blocks a main-frame navigation, so the frame can only move to URLs
            // that embeddedNavigation accepts; subframe loads are never blocked here.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return request.isForMainFrame() && !MapsBrowserTarget.embeddedNavigation(request.getUrl().toString()); }
        });
        FrameLayout mapFrame = new FrameLayout(source);
        mapFrame.setPadding(dp(source, 1), dp(source, 1), dp(source, 1), dp(source, 1));
        // Clipping to the rounded background outline keeps the WebView inside the 14dp corners.
        GradientDrawable mapBorder = new GradientDrawable(); mapBorder.setColor(theme.surface); mapBorder.setCornerRadius(dp(source, 14)); mapBorder.setStroke(dp(source, 1), theme.border); mapFrame.setBackground(mapBorder); mapFrame.setClipToOutline(true);
        mapFrame.addView(web, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams mapLayout = new LinearLayout.LayoutParams(-1, dp(source, 280)); mapLayout.topMargin = dp(source, 6); mapLayout.bottomMargin = dp(source, 6); content.addView(mapFrame, mapLayout);
        LinearLayout mapControls = new LinearLayout(source); content.addView(mapControls);
        boolean[] satelliteFrame = new boolean[] {satellite};
        int[] zoomFrame = new int[] {zoom};
        // The HTML is rebuilt from the current layer and zoom on every call; the base URL uses the
        // reserved .invalid domain, which never resolves.
        Runnable load = () -> web.loadDataWithBaseURL(
                "https://qmx-map.invalid/",
                MapsBrowserTarget.embeddedDocument(lat, lon,
                        satelliteFrame[0], zoomFrame[0], mapLanguage),
                "text/html", "UTF-8", null);
        button(source, controls, "平面地图", () -> { satelliteFrame[0] = false; load.run(); });
        button(source, controls, "卫星地图", () -> { satelliteFrame[0] = true; load.run(); });
        // Zoom is clamped to 2..20, so pressing + at 20 reloads at 20 again.
        Button zoomIn = button(source, mapControls, "＋", () -> { zoomFrame[0] = Math.min(20, zoomFrame[0] + 1); load.run(); });
        zoomIn.setContentDescription(NativeText.map(source, "放大地图"));
        Button zoomOut = button(source, mapControls, "−", () -> { zoomFrame[0] = Math.max(2, zoomFrame[0] - 1); load.run(); });
        zoomOut.setContentDescription(NativeText.map(source, "缩小地图"));
        // Reloading rebuilds the page from the original lat and lon, which returns the view to the
        // point while keeping the current layer and zoom.
        Button recenter = button(source, mapControls, "返回定位点", load);
        zoomIn.setLayoutParams(new LinearLayout.LayoutParams(dp(source, 48), ViewGroup.LayoutParams.WRAP_CONTENT));
        zoomOut.setLayoutParams(new LinearLayout.LayoutParams(dp(source, 48), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets this button take the row space the two fixed 48dp zoom
        // buttons leave.
        recenter.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(hint);
        TextView blankHint = new TextView(source); blankHint.setText(NativeText.map(source, "地图空白时可重试或在浏览器打开。")); blankHint.setTextSize(12); content.addView(blankHint);
        button(source, content, "浏览谷歌地图", () -> MapsBrowser.open(source, MapsBrowserTarget.search(lat + "," + lon)));
        // Styling and compacting run after all buttons are added, because compact only reaches
        // buttons already in the tree.
        theme.style(content); compact(source, content);
        // Zero height with weight 1 lets the scroll area shrink, so the action buttons stay
        // visible below it.
        LinearLayout dialogContent = new LinearLayout(source); dialogContent.setOrientation(LinearLayout.VERTICAL); dialogContent.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = new LinearLayout(source); actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(pad, dp(source, 6), pad, pad); dialogContent.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        Dialog dialog = QmxTheme.dialog(source).setTitle(NativeText.map(source, "定位点位")).setView(dialogContent).create();
        String navLabel = "vi".equals(language) ? "Dẫn đường đến đây" : "en".equals(language) ? "Navigate here" : "zhvi".equals(language) ? "Dẫn đường đến đây / 导航去这里" : "导航去这里";
        button(source, actions, navLabel, () -> {
            // Ignores the tap if the dialog is closed or the session token differs from the one
            // read at open time.
            if (!dialog.isShowing() || !Objects.equals(accountToken, new AccountSession(source).token())) return;
            String destination = "https://www.google.com/maps/dir/" + "?api=1" + "&destination=" + lat
                    + "," + lon + "&travelmode=driving";
            NavigationAppsTarget target = new NavigationAppsTarget(destination);
            // keys and names are parallel arrays: the chooser's which index picks the key at the
            // same position.
            String[] keys = new String[] {"google", "amap", "baidu", "google-walk", "browser"};
            String[] names = new String[] {"谷歌地图 · 驾车", "高德地图 · 驾车", "百度地图 · 驾车", "谷歌地图 · 步行", "浏览谷歌地图"};
            for (int i = 0; i < names.length; i++) names[i] = NativeText.get(source, names[i]);
            // Closes a chooser left from an earlier tap before opening a new one.
            if (navigationChoice[0] != null) navigationChoice[0].dismiss();
            navigationChoice[0] = QmxTheme.dialog(source).setTitle(NativeText.get(source, "选择导航 App"))
                    .setItems(names, (chooser, which) -> {
                // The same dialog and session check as above runs again, since the session may
                // change while the chooser is open.
                if (!dialog.isShowing() || !Objects.equals(accountToken, new AccountSession(source).token())) return;
                String key = keys[which]; if ("browser".equals(key)) { MapsBrowser.open(source, destination); return; }
                // setPackage limits the intent to the chosen app; if it is missing, disabled or
                // refuses, a toast suggests another choice.
                try { source.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target.uri(key))).setPackage(NavigationAppsTarget.packageName(key))); }
                catch (ActivityNotFoundException | SecurityException unavailable) { Toast.makeText(source, NativeText.get(source, "请安装或启用所选地图，或选择其他导航。也可以继续浏览地图。"), Toast.LENGTH_LONG).show(); }
            }).setNegativeButton(NativeText.get(source, "取消"), null).show();
            onNavigationOpened.accept(navigationChoice[0]);
        }).setTag("primary");
        button(source, actions, "关闭地图", dialog::dismiss); theme.style(actions); compact(source, actions);
        // Dismissal closes the chooser, then stops the WebView, detaches it from its parent and
        // clears its chrome client before destroying it.
        dialog.setOnDismissListener(closed -> {
            if (navigationChoice[0] != null) { navigationChoice[0].dismiss(); navigationChoice[0] = null; }
            web.stopLoading(); mapFrame.removeView(web); web.setWebChromeClient(null); web.destroy();
        });
        // The window is the screen size minus margins, capped at 620x780dp; e.g. a 1080x2340px
        // screen at density 3 gives min(1008,1860) by min(2100,2340) = 1008x2100px.
        dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(Math.min(source.getResources().getDisplayMetrics().widthPixels - dp(source, 24), dp(source, 620)), Math.min(source.getResources().getDisplayMetrics().heightPixels - dp(source, 80), dp(source, 780)));
        // The first load runs only after the dialog is shown.
        load.run(); return dialog;
    }
    /**
     * Labels are translated through NativeText.map; in a horizontal row each button gets an equal
     * weighted share, and in a vertical one the full width.
     */
    private static Button button(Activity source, LinearLayout row, String label, Runnable action) { Button button = new Button(source); button.setText(NativeText.map(source, label)); button.setAllCaps(false); button.setSingleLine(false); button.setOnClickListener(view -> action.run()); row.addView(button, row.getOrientation() == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, -2)); return button; }
    /**
     * Recurses only into nested LinearLayouts; a button at child index above 0 in a horizontal row
     * gets a 6dp left gap, counting every child and not only buttons.
     */
    private static void compact(Activity source, ViewGroup root) { for (int i = 0; i < root.getChildCount(); i++) { View child = root.getChildAt(i); if (child instanceof Button) { Button button = (Button) child; button.setTextSize(13); button.setMinHeight(dp(source, 48)); button.setMinimumHeight(dp(source, 48)); button.setPadding(dp(source, 8), dp(source, 6), dp(source, 8), dp(source, 6)); button.setLineSpacing(0f, 1f); if (i > 0 && root instanceof LinearLayout && ((LinearLayout) root).getOrientation() == LinearLayout.HORIZONTAL) ((LinearLayout.LayoutParams) button.getLayoutParams()).leftMargin = dp(source, 6); } else if (child instanceof LinearLayout) compact(source, (LinearLayout) child); } }
    /**
     * Converts dp to pixels, rounded; e.g. 12dp at density 2.75 gives 33px.
     */
    private static int dp(Activity source, int value) { return Math.round(value * source.getResources().getDisplayMetrics().density); }
}
