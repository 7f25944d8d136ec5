/*
 * Opens a travel contact in an external messaging app chosen by the zalo flag. A link built by
 * TravelContactLinks is launched first; when there is no link or no app handles it, the non-zalo
 * case falls back to copying a valid ID and launching the app by package name, or showing the ID
 * in a dialog. Every other failure ends in a toast.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

final class ExternalTravelContact {
  static void open(Activity activity, JSONObject contact, boolean zalo) {
    if (contact == null) return;
    // The identifier is a phone for the zalo case and an ID otherwise; it is also reused by the
    // fallback below.
    String identifier = contact.optString(zalo ? "zaloPhone" : "wechatId");
    String link = zalo ? TravelContactLinks.zalo(identifier)
        : TravelContactLinks.wechat(contact.optString("wechatLink"));
    try {
      // A null link skips straight to the fallbacks.
      if (link != null) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return;
      }
    } catch (ActivityNotFoundException ignored) {
    }
    // Only a non-zalo identifier that passes the ID check gets the copy fallback.
    if (!zalo && TravelContactLinks.wechatId(identifier)) {
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      // The ID is copied before launching so the user can paste it into the app's search.
      clipboard.setPrimaryClip(ClipData.newPlainText("WeChat ID", identifier));
      Intent wechat = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
      if (wechat != null) {
        activity.startActivity(wechat);
        return;
      }
      // With no launchable app, the dialog shows the copied ID under the message.
      QmxTheme.dialog(activity)
          .setMessage(NativeText.get(activity, "微信号已复制，请在微信中搜索添加。") + "\n" + identifier)
          .setPositiveButton(NativeText.get(activity, "关闭"), null).show();
      return;
    }
    // Reached for zalo failures and for IDs that fail validation.
    Toast.makeText(activity, NativeText.get(activity, "暂时无法打开，请核对联系方式。"), Toast.LENGTH_LONG).show();
  }
}
