// App update check through MainActivity -> AppUpdateActivity against the replacement download host, whose newest
// version a test sets on the server.
package com.veldario.buspassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class AppUpdateTest {
  private final Phone phone = new Phone();
  private final ReplacementServer server = ReplacementServer.start();
  /**
   * Kept so that restore can put back the version the server offered before this test changed it.
   */
  private final String offered = server.latestVersion;

  @After public void restore() { server.latestVersion = offered; }

  /**
   * Sets the server's newest version first, then skips the welcome, opens the mine tab and taps
   * the update check, with each tap waiting for its text.
   */
  private Phone checkFromMineTab(String latest) {
    server.latestVersion = latest;
    return Accounts.tap(phone.launch(), "跳过，直接浏览", "我的", "检查更新");
  }

  @Test public void offersANewerVersionForDownload() {
    checkFromMineTab("1.0.10").expect("最新版本：1.0.10").expect("发现新版本，可下载更新。").tap("下载更新");
    // The download hands on a VIEW intent for the APK named after the offered version, and the
    // newest intent sent is the last one in phone.sent.
    assertEquals("android.intent.action.VIEW https://apps.portal.example/downloads/android/qmx-travel/qmx-travel-1.0.10.apk",
        phone.sent.get(phone.sent.size() - 1));
  }

  @Test public void sameVersionIsUpToDateAndABadOneUnavailable() {
    checkFromMineTab("1.0").expect("最新版本：1.0").expect("当前已是最新版本。");
    assertFalse(phone.shows("下载更新"));
    // With this version string, a second check reports that it can't check for updates and offers
    // no download.
    server.latestVersion = "1.01.0";
    phone.tap("检查更新").expect("暂时无法检查更新，请检查网络后重试。");
    assertFalse(phone.shows("下载更新"));
  }
}
