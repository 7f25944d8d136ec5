/*
 * Builds a driving-navigation target for a place and lets the user pick how to open it. choose
 * turns a station JSON object into a URL through NavigationTarget, then hands it to chooseUrl.
 * chooseUrl parses that URL into a NavigationAppsTarget and lists providers in a dialog. The
 * chosen entry either opens the maps browser or sends an ACTION_VIEW intent restricted to that
 * provider's package. A failed launch offers a retry, browsing, or cancel.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class BusNavigation {
  static String t(Activity activity, String value) { return NativeText.get(activity, value); }

  static void choose(Activity a, JSONObject station) {
    try {
      // A missing or JSON-null coordinate becomes null instead of throwing; a non-numeric value
      // makes getDouble throw, which lands in the catch toast.
      Double lat = station.isNull("lat") || !station.has("lat") ? null : station.getDouble("lat");
      Double lng = station.isNull("lng") || !station.has("lng") ? null : station.getDouble("lng");
      String url = NavigationTarget.url(lat, lng, station.optString("name"), station.optString("address"), "driving");
      chooseUrl(a, url);
    } catch (Exception ignored) { Toast.makeText(a, t(a, "请先选择有效的地点。"), Toast.LENGTH_LONG).show(); }
  }

  static void chooseUrl(Activity a, String url) {
    try {
      NavigationAppsTarget target = new NavigationAppsTarget(url);
      List<String> providers = new ArrayList<>();
      List<String> labels = new ArrayList<>();
      providers.add("google"); labels.add(t(a, "谷歌地图 · 驾车"));
      // The amap entry exists only when the target has a latitude; providers and labels are
      // appended in pairs so a dialog index maps to the right provider key.
      if (target.latitude != null) { providers.add("amap"); labels.add(t(a, "高德地图 · 驾车")); }
      providers.add("baidu"); labels.add(t(a, "百度地图 · 驾车"));
      providers.add("google-walk"); labels.add(t(a, "谷歌地图 · 步行"));
      providers.add("browser"); labels.add(t(a, "浏览谷歌地图"));
      QmxTheme.dialog(a).setTitle(t(a, "选择导航 App")).setItems(labels.toArray(new String[0]), (dialog, which) -> {
        // which is the clicked label's position, valid for providers because both lists were
        // filled in lockstep.
        String provider = providers.get(which);
        if ("browser".equals(provider)) { MapsBrowser.open(a, url); return; }
        try {
          // setPackage pins the intent to the chosen app, so a missing app raises
          // ActivityNotFoundException rather than opening some other handler.
          a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target.uri(provider)))
              .setPackage(NavigationAppsTarget.packageName(provider)));
        } catch (ActivityNotFoundException | SecurityException e) {
          // Choosing another app calls chooseUrl again with the same URL, rebuilding and reopening
          // the provider list.
          QmxTheme.dialog(a).setTitle(t(a, "无法打开导航 App")).setMessage(t(a, "请安装或启用所选地图，或选择其他导航。也可以继续浏览地图。"))
              .setNegativeButton(t(a, "取消"), null)
              .setNeutralButton(t(a, "浏览谷歌地图"), (d, n) -> MapsBrowser.open(a, url))
              .setPositiveButton(t(a, "选择其他导航"), (d, n) -> chooseUrl(a, url)).show();
        }
      }).setNegativeButton(t(a, "取消"), null).show();
    } catch (IllegalArgumentException ignored) {
      // Reached when the URL cannot be turned into a target, so no dialog appears.
      Toast.makeText(a, t(a, "请先选择有效的地点。"), Toast.LENGTH_LONG).show();
    }
  }
}
