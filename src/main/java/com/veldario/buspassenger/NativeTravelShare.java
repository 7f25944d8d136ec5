/*
 * Offers a URL to the system share sheet as plain text, and shows a long toast when no app can
 * receive it; a null URL does nothing.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

final class NativeTravelShare {
    static void open(Activity activity, String url) {
        if (url == null) return;
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        // The chooser is wrapped so a missing share target raises ActivityNotFoundException, which
        // is caught rather than crashing.
        try { activity.startActivity(Intent.createChooser(share, NativeText.get(activity, "分享"))); }
        catch (ActivityNotFoundException error) { Toast.makeText(activity, NativeText.get(activity, "暂无可用的分享应用"), Toast.LENGTH_LONG).show(); }
    }
}
