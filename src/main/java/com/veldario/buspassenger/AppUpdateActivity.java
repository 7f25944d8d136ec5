/*
 * Shows the installed version, checks for a newer release on the background worker, and offers a
 * browser download when one exists. Each check takes a new ticket number, and the worker's result
 * is applied on the UI thread only if that ticket is still current and the screen is running.
 * onStop and onDestroy drop late results by bumping the ticket and cancelling the client's
 * connection. latest and checkedAt hold the last successful result, and download rechecks it if it
 * is older than five minutes.
 */
package com.veldario.buspassenger;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Android update screen for QMX Travel. */
public final class AppUpdateActivity extends NativeScreen {
    private final AppUpdateClient updates = new AppUpdateClient();
    private String installed;
    private AppUpdateInfo latest;
    private TextView latestLabel;
    private Button checkButton, downloadButton;
    private boolean checking, stopped;
    /**
     * Incremented by each check, by onStop and by onDestroy; a worker result is applied only while
     * it still equals the value captured when that check began.
     */
    private int ticket;
    private long checkedAt;

    /**
     * Picks the string for the current app language: "zhvi" shows Vietnamese followed by Chinese,
     * and any other result falls back to Chinese.
     */
    private String t(String zh, String en, String vi) {
        String language = AppLanguage.current(this);
        if ("vi".equals(language)) return vi;
        if ("en".equals(language)) return en;
        if ("zhvi".equals(language)) return vi + " / " + zh;
        return zh;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        page(t("检查更新", "Check for updates", "Kiểm tra cập nhật"));
        try {
            // If the lookup throws, installed becomes an empty string; an empty or null value
            // fails compare's format check, so newerThan throws in the worker and the check lands
            // in the unavailable branch.
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            installed = "";
        }
        label(t("七芒星出行", "QMX Travel", "Di chuyển QMX"), 18);
        label(t("当前版本：", "Installed version: ", "Phiên bản hiện tại: ") + installed, 15);
        latestLabel = label(t("最新版本：待检查", "Latest version: not checked", "Phiên bản mới nhất: chưa kiểm tra"), 15);
        checkButton = button(t("检查更新", "Check for updates", "Kiểm tra cập nhật"), this::checkUpdate);
        downloadButton = button(t("下载更新", "Download update", "Tải bản cập nhật"), this::download);
        downloadButton.setTag("primary");
        theme.style(downloadButton);
        // Stays hidden until a check finds a newer version.
        downloadButton.setVisibility(View.GONE);
        label(t("下载完成后，点开安装包并按手机提示安装，即可升级原来的主应用。", "After downloading, open the APK and follow your phone’s installation prompts to update this app.", "Sau khi tải, mở tệp APK và làm theo hướng dẫn trên điện thoại để cập nhật ứng dụng hiện tại."), 13);
        checkUpdate();
    }

    private boolean current(int value) {
        // True only for the newest request while the activity is started and neither finishing nor
        // destroyed.
        return !stopped && !isFinishing() && !isDestroyed() && value == ticket;
    }

    private void checkUpdate() {
        // Ignores taps while a check runs; onStop clears checking so a new check can start after
        // the user returns.
        if (checking) return;
        int request = ++ticket;
        // Clearing latest makes download refuse to act while this check is pending.
        checking = true; latest = null;
        checkButton.setEnabled(false);
        downloadButton.setVisibility(View.GONE);
        latestLabel.setText(t("正在检查最新版本…", "Checking the latest version…", "Đang kiểm tra phiên bản mới nhất…"));
        notice.setText("");
        worker.execute(() -> {
            try {
                AppUpdateInfo result = updates.check();
                // Compare in the worker so abnormal server versions degrade to "unavailable".
                boolean newer = result.newerThan(installed);
                runOnUiThread(() -> {
                    if (!current(request)) return;
                    checking = false;
                    checkButton.setEnabled(true);
                    latest = result;
                    // elapsedRealtime keeps counting through device sleep, which download's
                    // five-minute freshness rule relies on.
                    checkedAt = SystemClock.elapsedRealtime();
                    latestLabel.setText(t("最新版本：", "Latest version: ", "Phiên bản mới nhất: ") + result.version);
                    notice.setText(newer
                            ? t("发现新版本，可下载更新。", "An update is available.", "Có phiên bản mới, bạn có thể tải cập nhật.")
                            : t("当前已是最新版本。", "Your app is up to date.", "Ứng dụng đã được cập nhật."));
                    downloadButton.setVisibility(newer ? View.VISIBLE : View.GONE);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!current(request)) return;
                    checking = false;
                    checkButton.setEnabled(true);
                    latest = null;
                    latestLabel.setText(t("最新版本：暂未获取", "Latest version: unavailable", "Phiên bản mới nhất: chưa lấy được"));
                    notice.setText(t("暂时无法检查更新，请检查网络后重试。", "Could not check for updates. Check your connection and retry.", "Chưa kiểm tra được. Hãy kiểm tra mạng rồi thử lại."));
                });
            }
        });
    }

    private void download() {
        // Acts only on a successful check that found a newer version, with no check in flight and
        // the screen started.
        if (latest == null || checking || stopped || !latest.newerThan(installed)) return;
        // A result older than five minutes is checked again before downloading.
        if (SystemClock.elapsedRealtime() - checkedAt > 5L * 60 * 1000) {
            // A stale result starts a fresh check instead, and the user taps download again once
            // that check finishes.
            checkUpdate();
            return;
        }
        try {
            // CATEGORY_BROWSABLE limits the target to activities that accept browsable links, such
            // as a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latest.url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            notice.setText(t("没有可用的浏览器，请安装或启用浏览器后重试。", "No browser is available. Enable a browser and retry.", "Chưa có trình duyệt. Bật hoặc cài trình duyệt rồi thử lại."));
        }
    }

    @Override protected void onStart() { super.onStart(); stopped = false; }

    @Override protected void onStop() {
        // Bumping the ticket invalidates any in-flight result, and cancel disconnects the pending
        // request so the worker's I/O ends early.
        stopped = true; ticket++; updates.cancel();
        // A check cut short here has its result dropped, so the button is re-enabled and a paused
        // message replaces the checking text.
        if (checking) {
            checking = false;
            checkButton.setEnabled(true);
            latestLabel.setText(t("检查已暂停，可重新检查。", "Check paused. You can retry.", "Đã tạm dừng. Bạn có thể kiểm tra lại."));
        }
        super.onStop();
    }

    /**
     * Applies the same invalidation as onStop for an activity destroyed while a check may still be
     * running.
     */
    @Override protected void onDestroy() { ticket++; updates.cancel(); super.onDestroy(); }
}
