// The travel market's jobs, each tried through the app's screens from MainActivity against the replacement server.
// Texts that the app's source writes as Unicode escapes (TravelActivity) are written the same way here.
package com.veldario.buspassenger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import replacement.ReplacementServer;

/**
 * Robolectric runs every test here with the zh qualifier, so the app shows the Chinese labels
 * these tests tap and expect. Each test makes its own members with emails that include
 * System.nanoTime(), so the tests do not depend on their order; only admin() reuses one fixed
 * account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class TravelTest {
  /**
   * Every account made here shares PASSWORD, which is why signIn needs only an email. Its 13
   * characters fit the 10–128 range that the password field label names.
   */
  static final String PASSWORD = "travel-pass-1", ADMIN = "admin@portal.example";
  /**
   * JUnit builds a new instance for each test method, so each test gets a fresh Phone and a fresh
   * tag.
   */
  final Phone p = new Phone();
  /** A word no other test writes, to find this test's listings. */
  final String tag = "t" + Long.toString(System.nanoTime(), 36);

  /** Registers a new account on the account screen and activates the travel membership; ends on the home tab. */
  String member(String name) { return member(name, name.toLowerCase() + System.nanoTime() + "@example.com"); }

  /**
   * Returns the email so a test can later come back to this member through signIn, as the report
   * test does for both owner and reporter.
   */
  String member(String name, String email) {
    if (p.activity() == null) p.launch(); // the first start opens the welcome page
    // Without the 新用户注册 entry the app is already past the welcome page, for example at a test's
    // second member. signOut then brings it to the login form, whose register link the next line
    // taps instead.
    if (!p.shows("新用户注册")) signOut();
    p.tap(p.shows("新用户注册") ? "新用户注册" : "注册七芒星账户");
    p.type("姓名", name).type("邮箱", email).tap("发送验证码").expect("验证码已发送");
    // The code is read from ReplacementServer only after 验证码已发送 has been seen, so lastCode returns
    // the code just issued for this email.
    p.type("邮箱验证码", ReplacementServer.start().lastCode(email)).type("新密码（10—128位）", PASSWORD).type("确认密码", PASSWORD);
    // The agreement box must be ticked before 注册 is tapped. Expecting 首页路线 confirms that
    // registration landed on the home tab before activation starts.
    p.tap("已阅读并同意服务条款与隐私政策").tap("注册").expect("首页路线");
    return activate(email);
  }

  /** From any screen back to the home tab, signed out, on the account screen's login form. */
  void signOut() {
    while (!(p.activity() instanceof MainActivity)) p.back();
    // If 退出登录 is absent, nobody is signed in, and the method goes straight to the login entry.
    p.tap("我的");
    if (p.shows("退出登录")) p.tap("退出登录").expect("登录 / 注册");
    p.tap("登录 / 注册");
    // 继续登录 is an intermediate prompt that only sometimes appears, so it is tapped only when shown.
    if (p.shows("继续登录")) p.tap("继续登录");
  }

  /**
   * This works only for accounts whose password is PASSWORD, which holds for members made here and
   * for ADMIN after admin() has run. It ends on the home tab through 首页路线.
   */
  void signIn(String email) {
    signOut();
    p.type("邮箱", email).type("密码", PASSWORD).tap("登录").expect("退出登录").tap("首页路线");
  }

  /** Signs in as the platform admin (stub.admins): registered here, or made by another test and given this password. */
  void admin() {
    // The admin account outlives a single test on the server, so whether it exists decides the
    // path taken below.
    ReplacementServer server = ReplacementServer.start();
    ReplacementServer.Account account = server.byEmail(ADMIN);
    // A first run registers ADMIN through member, which also activates travel, and the method
    // returns early.
    if (account == null) { member("Admin", ADMIN); return; }
    signOut();
    // Another test may have left a different password. The reset flow sets PASSWORD again, using a
    // fresh code read from the server after 验证码已发送.
    if (!account.checkPassword(PASSWORD)) {
      p.tap("找回密码").type("邮箱", ADMIN).tap("发送验证码").expect("验证码已发送").type("邮箱验证码", server.lastCode(ADMIN));
      p.type("新密码（10—128位）", PASSWORD).type("确认密码", PASSWORD).tap("重设密码").expect("密码已更新");
    }
    p.type("邮箱", ADMIN).type("密码", PASSWORD).tap("登录").expect("首页路线");
    // activate only confirms when the confirm button is shown, so calling it for an already active
    // admin just visits the page.
    activate(ADMIN);
  }

  /**
   * The page is opened from 我的 and must show 当前状态 first. p.back() then leaves it and the home tab
   * is chosen again, so every caller ends where member() promises.
   */
  String activate(String email) {
    p.tap("我的").expect("退出登录").tap("出行业务").expect("当前状态");
    if (p.shows("确认启用出行业务")) p.tap("确认启用出行业务").expect("使用中");
    p.back().tap("首页路线");
    return email;
  }

  /** Waits (up to 30 s) until this holds. */
  void until(BooleanSupplier done, String what) {
    // The condition is checked before each idle, so one that already holds returns at once. The
    // deadline is 30_000_000_000 ns, which is 30 s. On timeout the message carries the screen and
    // every intent sent so far.
    for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); p.idle())
      if (System.nanoTime() > end) throw new AssertionError("Not seen: " + what + "\n" + p.screen() + p.sent);
  }

  /** In the editor: waits for the server's capabilities, which enable photos, contacts and the plan. */
  void ready() { until(() -> !p.shows("\u56fe\u7247\u53d1\u5e03\u529f\u80fd\u6b63\u5728\u66f4\u65b0"), "editor capabilities"); }

  /** Waits until an intent to another app names this text. */
  void sent(String text) { until(() -> String.join("\n", p.sent).contains(text), "sent " + text); }

  /** In the terms dialog: reads the terms to their end and agrees (unless already read here). */
  void agree() {
    // A ticked box shows in the screen text as "[x] …". In that case the terms were read earlier
    // in this flow, and tapping again would untick them.
    if (p.expect("我已阅读并同意上述条款").shows("[x] 我已阅读并同意上述条款")) return;
    // The terms are scrolled to their end before the box is tapped, as the javadoc says the dialog
    // expects.
    p.scroll().tap("我已阅读并同意上述条款");
  }

  /** From the list page: publishes a listing with this description and the editor's defaults. */
  void publish(String description) {
    // Everything except the description keeps its editor default. Callers must already be on the
    // list page, and the method ends on the success screen that 保存成功 marks.
    p.tap("\u53d1\u5e03\u51fa\u884c\u4fe1\u606f").type("\u8bf4\u660e", description).tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("\u53d1\u5e03").expect("\u4fdd\u5b58\u6210\u529f");
  }

  /** In the editor: picks the next plan point on the map of the place picker and names it. */
  void place(String name, String city) {
    // Tapping "map" makes the map view report a click at the camera target through
    // GoogleMap.click(), which picks the point. Expecting the typed name afterwards confirms it
    // joined the plan.
    p.tap("\u5b9a\u4f4d / \u641c\u7d22 / \u9009\u70b9").expect("确认位置").tap("map").type("地点名称（选填）", name).type("城市 / 地区", city);
    p.tap("确认位置").tap("确认使用此点").expect(name);
  }

  /**
   * Dates use the Asia/Ho_Chi_Minh zone, the same zone seed() sends as timeZone, so the day does
   * not shift with the test machine's zone. LocalDate.toString() gives the YYYY-MM-DD form the
   * date fields ask for; today(0) and today(7) are seven days apart.
   */
  static String today(int plusDays) { return LocalDate.now(ZoneId.of("Asia/Ho_Chi_Minh")).plusDays(plusDays).toString(); }

  @Test public void publishesAnOfferWithPhotoPlanScheduleAndConfirmedTranslation() throws Exception {
    member("Publisher");
    File photo = File.createTempFile("car", ".jpg");
    // This is a 48×32 black RGB JPEG written to a temp file and fed through the document picker.
    // Only its presence matters, which the expect on the next line checks.
    ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "jpg", photo);
    p.tap("查看全部与发布").tap("\u53d1\u5e03\u51fa\u884c\u4fe1\u606f");
    ready();
    p.tap("\u6dfb\u52a0\u56fe\u7247").document(photo.getPath()).expect("\u79fb\u9664\u56fe\u7247");
    p.type("\u8bf4\u660e", "河内机场接送 " + tag);
    place("Nội Bài", "Hà Nội");
    place("Hồ Gươm", "Hà Nội");
    p.select("\u670d\u52a1\u65f6\u95f4", "\u65e5\u671f\u8303\u56f4").type("\u7ed3\u675f\u65e5\u671f YYYY-MM-DD", today(7));
    p.tap("\u8865\u5145\u8bbe\u7f6e").tap("\u5168\u5929\u670d\u52a1").type("\u6bcf\u65e5\u5f00\u59cb HH:mm", "07:00").type("\u6bcf\u65e5\u7ed3\u675f HH:mm", "21:30");
    p.type("\u8d39\u7528\uff08\u7559\u7a7a\u8868\u793a\u534f\u5546\uff09", "150000");
    p.tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("翻译并确认（选填）").tap("生成译文").expect("是否同意").tap("同意").expect("确认使用译文").tap("确认使用译文").expect("\u8bd1\u6587\u5df2\u786e\u8ba4");
    // "1 / 2" means one active listing against the limit of two that the publish-error test later
    // hits.
    p.tap("\u53d1\u5e03").expect("\u4fdd\u5b58\u6210\u529f").tap("\u67e5\u770b\u6211\u7684\u53d1\u5e03").expect("\u6709\u6548\u670d\u52a1\u4fe1\u606f 1 / 2").tap(tag);
    // The date range runs from today(0), the editor's default start, to the end date typed above.
    // The last expect shows that no translation exists yet for the language currently chosen.
    p.expect("Nội Bài").expect("150000 VND / 趟").expect(today(0) + " \u2014 " + today(7)).expect("\u6682\u65e0\u6240\u9009\u8bed\u8a00\u8bd1\u6587");
    // After switching to Vietnamese, the confirmed translation appears prefixed "[vi]".
    p.tap("\u663e\u793a\u8bd1\u6587\u8bed\u8a00 \u00b7 \u8ddf\u968f\u754c\u9762\u8bed\u8a00").tap("Ti\u1ebfng Vi\u1ec7t").expect("[vi] Hà Nội sân bay đưa đón " + tag);
    p.tap("\u670d\u52a1\u56fe\u7247\uff08\u9009\u586b\uff09").expect("\u5173\u95ed");
  }

  @Test public void homeCardShowsTheThreeNewestOfTheChosenKindAndCategory() {
    member("Seeker");
    // The kind switches from offers to requests and the category from 全部 to taxi before the list
    // is opened, so the listings published below are taxi requests.
    p.select("提供服务", "寻找服务").select("全部", "出租车").tap("查看全部与发布");
    // After each publish, the my-listings link returns to the list page, where the next publish
    // starts.
    for (String n : new String[]{"1", "2", "3", "4"}) { publish("need a taxi " + n + " " + tag); p.tap("\u67e5\u770b\u6211\u7684\u53d1\u5e03"); }
    p.back().tap("首页路线").select("提供服务", "寻找服务").select("全部", "出租车").expect("need a taxi 4 " + tag);
    // Four listings were published, so the card holds the newest three, 4, 3 and 2, and leaves out
    // 1.
    assertTrue(p.shows("need a taxi 3 " + tag) && p.shows("need a taxi 2 " + tag) && !p.shows("need a taxi 1 " + tag));
    p.tap("need a taxi 3 " + tag).expect("\u5df2\u4e0a\u67b6");
  }

  @Test public void ownerEditsRetriesHidesRepublishesSharesAndDeletes() {
    member("Owner");
    p.tap("查看全部与发布");
    publish("Đưa đón sân bay " + tag);
    p.tap("\u67e5\u770b\u6211\u7684\u53d1\u5e03").expect(tag).tap(tag).expect("\u5df2\u4e0a\u67b6").tap("\u7f16\u8f91").type("\u8bf4\u660e", "Đưa đón sân bay Nội Bài " + tag).tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("翻译并确认（选填）").tap("仅使用原文").expect("\u5c06\u53d1\u5e03\u539f\u6587");
    // A second save right after publishing is refused with TRAVEL_LISTING_CHANGED_TOO_OFTEN. The
    // retry below only succeeds once the server clock has moved past the wait.
    p.tap("\u4fdd\u5b58\u4fee\u6539").expect("TRAVEL_LISTING_CHANGED_TOO_OFTEN").tap("\u5173\u95ed");
    ReplacementServer.start().advance(Duration.ofSeconds(31)); // the server's pause before a listing is edited again
    // The retry reopens the terms, so agree() runs between the two retry taps.
    p.tap("\u91cd\u8bd5\u539f\u53d1\u5e03\u8bf7\u6c42");
    agree();
    p.tap("\u91cd\u8bd5\u539f\u53d1\u5e03\u8bf7\u6c42").expect("\u4fdd\u5b58\u6210\u529f");
    p.tap("\u67e5\u770b\u6211\u7684\u53d1\u5e03").expect("Nội Bài").tap("Nội Bài").expect("\u5206\u4eab").tap("\u5206\u4eab").tap("\u4e0b\u67b6").tap("\u786e\u8ba4").expect("\u5df2\u4e0b\u67b6");
    // The share intent is the first one sent in this test, so index 0 holds its URL.
    assertTrue(p.sent.get(0), p.sent.get(0).contains("https://bus.portal.example/share/travel/"));
    p.tap("Nội Bài").expect("\u8bbe\u7f6e\u65f6\u95f4\u5e76\u91cd\u65b0\u4e0a\u67b6").tap("\u8bbe\u7f6e\u65f6\u95f4\u5e76\u91cd\u65b0\u4e0a\u67b6").select("\u670d\u52a1\u65f6\u95f4", "\u957f\u671f").tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("\u91cd\u65b0\u4e0a\u67b6").expect("\u4fdd\u5b58\u6210\u529f").tap("\u67e5\u770b\u6211\u7684\u53d1\u5e03").expect("\u5df2\u4e0a\u67b6").tap("Nội Bài").expect("\u5220\u9664\u672c\u6761\u4fe1\u606f").tap("\u5220\u9664\u672c\u6761\u4fe1\u606f").tap("\u786e\u8ba4");
    // Deleting the only active listing brings the count back to 0 / 2.
    p.expect("\u6709\u6548\u670d\u52a1\u4fe1\u606f 0 / 2");
    assertFalse(p.shows(tag));
  }

  /** Publishes a taxi request as from the member's other device (the app's own client with the same session). */
  void seed(String description, String startDate) throws Exception { seed(description, startDate, "request"); }

  void seed(String description, String startDate, String kind) throws Exception { seed(description, startDate, kind, null); }

  /**
   * The listing is long-term on all seven weekdays, all day, with no end date and no price, and it
   * never expires. A random requestId makes each call a new request. Building BusApi on the
   * current activity reuses the signed-in session.
   */
  void seed(String description, String startDate, String kind, JSONObject serviceArea) throws Exception {
    JSONObject availability = new JSONObject().put("timeZone", "Asia/Ho_Chi_Minh").put("startDate", startDate).put("endDate", JSONObject.NULL)
        .put("longTerm", true).put("weekdays", new JSONArray("[1,2,3,4,5,6,7]")).put("allDay", true).put("windows", new JSONArray());
    JSONObject listing = new JSONObject().put("title", description).put("description", description).put("area", "").put("kind", kind)
        .put("category", "taxi").put("availability", availability).put("priceAmount", JSONObject.NULL).put("currency", "VND").put("priceUnit", "trip")
        .put("extraFees", "").put("travelRoute", "").put("destinationCities", new JSONArray()).put("neverExpires", true).put("expiresAt", JSONObject.NULL)
        .put("serviceArea", serviceArea == null ? JSONObject.NULL : serviceArea);
    new BusApi(p.activity()).request("/v1/travel/listings", new JSONObject().put("requestId", UUID.randomUUID().toString()).put("listing", listing));
  }

  @Test public void searchPagesFiltersByAreaSortsAndRefreshesEveryThirtySeconds() throws Exception {
    member("Searcher");
    p.select("提供服务", "寻找服务").tap("查看全部与发布").tap("\u53d1\u5e03\u51fa\u884c\u4fe1\u606f").type("\u8bf4\u660e", "first " + tag);
    ready();
    place("Nội Bài", "Hà Nội");
    p.tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("\u53d1\u5e03").expect("\u4fdd\u5b58\u6210\u529f");
    // Together with "first", 21 listings now carry the tag, each seeded one starting tomorrow.
    for (int i = 1; i <= 20; i++) seed("later " + i + " " + tag, today(1));
    p.tap("\u67e5\u770b\u6211\u7684\u53d1\u5e03").type("\u641c\u7d22\u51fa\u884c\u4fe1\u606f", tag).tap("\u641c\u7d22").expect("later 20 " + tag);
    // Page one shows "later 20" but not "first", which only appears on the next page.
    assertFalse(p.shows("first " + tag));
    p.tap("\u4e0b\u4e00\u9875").expect("first " + tag).tap("\u8fd4\u56de\u5217\u8868").expect("later 20 " + tag);
    // "ha noi" is typed without diacritics and still finds the listing whose place has city Hà
    // Nội. The seeded listings have an empty area, so none of them match (next line).
    p.tap("\u7b5b\u9009").type("\u5730\u533a\uff08\u9009\u586b\uff09", "ha noi").tap("\u5b8c\u6210").expect("first " + tag);
    assertFalse(p.shows("later"));
    p.tap("\u7b5b\u9009").type("\u5730\u533a\uff08\u9009\u586b\uff09", "").select("\u6392\u5e8f", "\u65f6\u95f4\u6700\u8fd1").tap("\u5b8c\u6210").expect("first " + tag);
    // This listing is seeded after the page has loaded, so only a refresh can bring it onto the
    // screen.
    seed("fresh " + tag, today(0));
    p.activity().getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true); // as on a phone: the shown screen has focus
    // Thirty seconds of idle main looper with the window focused trigger the periodic refresh.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    p.expect("fresh " + tag).tap("\u4e0b\u4e00\u9875").expect("\u8fd4\u56de\u5217\u8868");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));  // the refresh keeps the page on screen
    assertTrue(p.screen(), p.idle().shows("\u8fd4\u56de\u5217\u8868"));
    p.type("\u641c\u7d22\u51fa\u884c\u4fe1\u606f", "typed");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));  // and text not yet searched
    // The box still holds "typed" after a refresh, so unsearched text is not replaced.
    assertTrue(p.screen(), p.idle().shows("<\u641c\u7d22\u51fa\u884c\u4fe1\u606f: typed>"));
  }

  @Test public void aiSearchTranslationFindsAVietnameseListingFromChineseWords() {
    member("Traveller");
    p.tap("查看全部与发布");
    publish("Đưa đón sân bay Hà Nội " + tag);
    p.tap("\u67e5\u770b\u6211\u7684\u53d1\u5e03").type("\u641c\u7d22\u51fa\u884c\u4fe1\u606f", "河内机场").tap("\u641c\u7d22").expect("\u51fa\u884c\u670d\u52a1\u4e0e\u9700\u6c42");
    // Chinese words do not match the Vietnamese description on their own.
    assertFalse(p.shows(tag));
    // After consent, the translated query shows "Hà Nội sân bay", and searching with it finds the
    // listing.
    p.tap("\u7b5b\u9009").tap("AI\u8f85\u52a9\u4e2d\u8d8a\u641c\u7d22").tap("\u540c\u610f").expect("Hà Nội sân bay").tap("\u91c7\u7528\u8bd1\u6587\u641c\u7d22").expect(tag);
    p.tap("\u6211\u7684\u53d1\u5e03\u4e0e\u8bf4\u660e").tap("\u51fa\u884c\u4f9b\u9700\u5e73\u53f0\u8bf4\u660e").expect("平台角色").tap("\u5df2\u9605\u8bfb\u5e76\u540c\u610f");
  }

  @Test public void memberContactsThePublisherByChatZaloAndWechatAndNavigatesThePlan() {
    member("Driver");
    p.tap("查看全部与发布").tap("\u53d1\u5e03\u51fa\u884c\u4fe1\u606f").type("\u8bf4\u660e", "Xe 7 chỗ " + tag).tap("\u5fae\u4fe1 / Zalo\uff08\u9009\u586b\uff09");
    ready();
    p.type("\u5fae\u4fe1\u53f7", "driver_7").type("\u5fae\u4fe1\u4e8c\u7ef4\u7801\u94fe\u63a5\uff08\u9009\u586b\uff09", "https://weixin.qq.com/r/abcDEF123").type("Zalo \u624b\u673a\u53f7", "+84 90 123-4567");
    place("Nội Bài", "Hà Nội");
    p.tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("\u53d1\u5e03").expect("\u4fdd\u5b58\u6210\u529f");
    // A second member() signs Driver out, so Rider sees Driver's listing as another member would.
    member("Rider");
    p.tap("查看全部与发布").type("\u641c\u7d22\u51fa\u884c\u4fe1\u606f", tag).tap("\u641c\u7d22").expect(tag).tap(tag).expect("\u6709\u610f\u5411\uff0c\u8054\u7cfb\u53d1\u5e03\u8005");
    p.tap("\u5bfc\u822a\u5230\u8fd9\u91cc").expect("谷歌地图 · 驾车").tap("谷歌地图 · 驾车");
    // The URL carries the plan point's coordinates with six decimals and the comma encoded as %2C.
    sent("destination=16.100000%2C106.200000&travelmode=driving");
    p.tap("\u6709\u610f\u5411\uff0c\u8054\u7cfb\u53d1\u5e03\u8005");
    agree();
    p.tap("\u6709\u610f\u5411\uff0c\u8054\u7cfb\u53d1\u5e03\u8005").expect("出行信息来源 · Xe 7 chỗ " + tag);
    while (!(p.activity() instanceof TravelActivity)) p.back();
    // The terms were agreed during the chat contact, so the dialog opens already ticked and the
    // second tap sends the intent.
    p.tap("Zalo \u8054\u7cfb").expect("[x] 我已阅读并同意上述条款").tap("Zalo \u8054\u7cfb");
    // The number "+84 90 123-4567" reaches the link as digits only: 84901234567.
    sent("https://zalo.me/84901234567");
    p.tap("\u5fae\u4fe1\u8054\u7cfb").expect("[x] 我已阅读并同意上述条款").tap("\u5fae\u4fe1\u8054\u7cfb");
    sent("https://weixin.qq.com/r/abcDEF123");
  }

  @Test public void reportIsReviewedByAnAdminWhoClosesTheListing() {
    String owner = member("Scammer");
    p.tap("查看全部与发布");
    publish("Cheap ride " + tag);
    String reporter = member("Witness");
    p.tap("查看全部与发布").type("\u641c\u7d22\u51fa\u884c\u4fe1\u606f", tag).tap("\u641c\u7d22").expect(tag).tap(tag).expect("\u4e3e\u62a5\u8fd9\u6761\u4fe1\u606f").tap("\u4e3e\u62a5\u8fd9\u6761\u4fe1\u606f");
    p.select("\u95ee\u9898\u5206\u7c7b", "\u5b89\u5168\u95ee\u9898").type("\u5177\u4f53\u60c5\u51b5", "unsafe driver " + tag).tap("\u63d0\u4ea4\u4e3e\u62a5").expect("\u6211\u7684\u4e3e\u62a5").expect("待处理");
    admin();
    p.tap("查看全部与发布").tap("\u6211\u7684\u53d1\u5e03\u4e0e\u8bf4\u660e").expect("\u5e73\u53f0\u4e3e\u62a5\u5ba1\u6838").tap("\u5e73\u53f0\u4e3e\u62a5\u5ba1\u6838").expect("待处理").tap("待处理").expect("unsafe driver " + tag);
    // The typed review reason is what the reporter later sees on the closed report.
    p.type("\u5ba1\u6838\u4f9d\u636e", "confirmed by call").tap("\u786e\u8ba4\u8fdd\u89c4\u5e76\u5173\u95ed\u4fe1\u606f").tap("\u786e\u8ba4").expect("已关闭");
    signIn(reporter);
    p.tap("查看全部与发布").tap("\u6211\u7684\u53d1\u5e03\u4e0e\u8bf4\u660e").tap("\u6211\u7684\u4e3e\u62a5").expect("已关闭").tap("已关闭").expect("confirmed by call");
    signIn(owner);
    p.tap("查看全部与发布").tap("\u6211\u7684\u53d1\u5e03\u4e0e\u8bf4\u660e").tap("\u6211\u7684\u53d1\u5e03").expect("\u5ba1\u6838\u5173\u95ed");
  }

  @Test public void publishErrorsFromTheServerReturnToTheEditor() throws Exception {
    member("Hurried");
    // The fee 150000.5 is refused, because VND must be a whole number, per 越南盾须为整数.
    p.tap("查看全部与发布").tap("\u53d1\u5e03\u51fa\u884c\u4fe1\u606f").type("\u8bf4\u660e", "first offer " + tag).type("\u8d39\u7528\uff08\u7559\u7a7a\u8868\u793a\u534f\u5546\uff09", "150000.5").tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("\u53d1\u5e03").expect("越南盾须为整数").tap("\u8fd4\u56de\u4fee\u6539").expect("first offer " + tag);
    // The start date today(3) lies after the end date today(1), which the server rejects as
    // EMPTY_SERVICE_DATE_RANGE.
    p.select("\u670d\u52a1\u65f6\u95f4", "\u65e5\u671f\u8303\u56f4").type("\u5f00\u59cb\u65e5\u671f YYYY-MM-DD", today(3)).type("\u7ed3\u675f\u65e5\u671f YYYY-MM-DD", today(1)).tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("\u53d1\u5e03").expect("EMPTY_SERVICE_DATE_RANGE").tap("\u8fd4\u56de\u4fee\u6539").type("\u8d39\u7528\uff08\u7559\u7a7a\u8868\u793a\u534f\u5546\uff09", "150000").select("\u670d\u52a1\u65f6\u95f4", "\u957f\u671f").tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("\u53d1\u5e03").expect("\u4fdd\u5b58\u6210\u529f");
    // Together with the first offer, this makes two active offers, the limit.
    seed("second offer " + tag, today(0), "offer");
    p.tap("\u67e5\u770b\u6211\u7684\u53d1\u5e03").tap("\u53d1\u5e03\u51fa\u884c\u4fe1\u606f").type("\u8bf4\u660e", "third offer " + tag).tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    // A third offer hits 有效服务信息最多2条. Switching the type to a request then saves, so the limit
    // applies per kind.
    p.tap("\u53d1\u5e03").expect("有效服务信息最多2条").tap("\u8fd4\u56de\u4fee\u6539").select("\u53d1\u5e03\u7c7b\u578b", "\u5bfb\u627e\u670d\u52a1").tap("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03");
    agree();
    p.tap("\u53d1\u5e03").expect("\u4fdd\u5b58\u6210\u529f");
  }

  @Test public void serviceAreaMapNavigatesToTheCoarsePublicPoint() throws Exception {
    member("Courier");
    // The platform notes are accepted before 我的发布 is opened, as in the AI-search test.
    p.tap("查看全部与发布").tap("\u6211\u7684\u53d1\u5e03\u4e0e\u8bf4\u660e").tap("\u51fa\u884c\u4f9b\u9700\u5e73\u53f0\u8bf4\u660e").expect("平台角色").tap("\u5df2\u9605\u8bfb\u5e76\u540c\u610f");
    // the public service area is not set in this editor; the listing comes from the member's other device
    seed("Giao hàng " + tag, today(0), "offer", new JSONObject().put("name", "Hoàn Kiếm").put("latitude", 21.0287).put("longitude", 105.824));
    p.tap("\u6211\u7684\u53d1\u5e03").expect(tag).tap(tag).expect("导航过去 · 公开区域").tap("导航过去 · 公开区域");
    p.expect("谷歌地图 · 驾车").tap("谷歌地图 · 驾车");
    // The navigation target 21.05, 105.80 differs from the stored 21.0287, 105.824, so the exact
    // area point is not what is sent.
    sent("destination=21.050000%2C105.800000&travelmode=driving");
  }
}
