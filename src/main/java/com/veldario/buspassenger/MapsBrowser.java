/*
 * Opens map URLs in an installed browser, preferring a Custom Tab, and shows a toast when none can
 * open them. The default browser is tried first, then each other browser, first as a Custom Tab
 * where the browser has the tab service and then as a plain view intent. It also rewires allowed
 * links in text views to go through the app's navigation chooser.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;
import java.util.List;

final class MapsBrowser {
    /**
     * Intent action a browser registers when it supports Custom Tabs; resolving it for a package
     * detects that support.
     */
    private static final String SERVICE = "android.support.customtabs.action.CustomTabsService";

    static void search(Activity activity, String query) {
        try {
            open(activity, MapsBrowserTarget.search(query));
        } catch (IllegalArgumentException invalid) {
            unavailable(activity);
        }
    }

    static void open(Activity activity, String url) {
        // URLs that MapsBrowserTarget rejects, and finishing activities, are dropped without any
        // message.
        if (!MapsBrowserTarget.allowed(url) || activity.isFinishing()) return;
        PackageManager packages = activity.getPackageManager();
        // A generic https URL lists browsers, independent of the map URL being opened.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        probe.addCategory(Intent.CATEGORY_BROWSABLE);
        LinkedHashSet<String> browsers = new LinkedHashSet<>();
        List<ResolveInfo> found = packages.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo fallback = packages.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        // LinkedHashSet keeps insertion order and drops duplicates, so the default browser, if
        // any, is tried first and every other browser follows once each.
        for (ResolveInfo item : found) if (fallback != null && item.activityInfo.packageName.equals(fallback.activityInfo.packageName)) browsers.add(item.activityInfo.packageName);
        for (ResolveInfo item : found) browsers.add(item.activityInfo.packageName);
        for (String browser : browsers) {
            if (packages.resolveService(new Intent(SERVICE).setPackage(browser), 0) == null) continue;
            Intent tab = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(browser);
            Bundle extras = new Bundle();
            // A null session binder under this key is what marks the view intent as a Custom Tab
            // request.
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            tab.putExtras(extras);
            tab.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", new QmxTheme(activity).surface);
            tab.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            tab.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", false);
            try { activity.startActivity(tab); return; }
            catch (ActivityNotFoundException | SecurityException unavailableTab) { /* Try the next compatible app. */ }
        }
        // Reached only when no browser opened a Custom Tab; each browser is then tried with a
        // plain view intent.
        for (String browser : browsers) {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(browser)); return; }
            catch (ActivityNotFoundException | SecurityException ignored) { /* Try the next browser. */ }
        }
        unavailable(activity);
    }

    static void bindLinks(Activity activity, TextView view) {
        if (!(view.getText() instanceof Spannable)) return;
        Spannable spannable = (Spannable) view.getText();
        // Only allowed links are replaced; the new span keeps the same range and flags and sends
        // clicks to BusNavigation.chooseUrl instead of opening the link directly.
        for (URLSpan link : spannable.getSpans(0, spannable.length(), URLSpan.class)) if (MapsBrowserTarget.allowed(link.getURL())) {
            int start = spannable.getSpanStart(link), end = spannable.getSpanEnd(link), flags = spannable.getSpanFlags(link);
            spannable.removeSpan(link);
            spannable.setSpan(new URLSpan(link.getURL()) { @Override public void onClick(View v) { BusNavigation.chooseUrl(activity, getURL()); } }, start, end, flags);
        }
    }
    private static void unavailable(Activity activity) { Toast.makeText(activity, NativeText.get(activity, "无法打开地图浏览器，请安装或启用浏览器。"), Toast.LENGTH_LONG).show(); }
}
