// Chat through the app's screens against the replacement server: the contacts tab and ChatActivity (inbox,
// conversation, sends through the translation preview, retry, older posts, read marks, drafts, a location
// with its map and navigation chooser) and the other side (the driver's own inbox and answer).
package com.veldario.buspassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import replacement.Conversations;
import replacement.ReplacementServer;
import replacement.ReplacementServer.Account;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class ChatTest {
  private static final String PASSWORD = Accounts.PASSWORD;
  private final ReplacementServer server = ReplacementServer.start();
  private final Phone phone = new Phone();

  private Phone tap(String... texts) { return Accounts.tap(phone, texts); }

  /** A new account registered on the account screen, its travel membership activated; returns its e-mail. */
  private String member(String name) { return Accounts.member(phone, name); }

  /** Signs out on the mine tab and signs in with another e-mail. */
  private void switchTo(String email) {
    // Every account in these tests shares PASSWORD, so any of them can be signed in here after
    // signing out.
    tap("我的", "退出登录", "登录 / 注册").type("邮箱", email).type("密码", PASSWORD).tap("登录");
  }

  private Account driver(String name) {
    // Made straight on the server with an active membership, without going through the phone's
    // screens.
    Account driver = server.createAccount("driver-" + UUID.randomUUID() + "@example.com", name, PASSWORD);
    driver.membership = "active"; driver.generation = 1;
    return driver;
  }

  /** A route of this driver that the chat lookup answers, as fleet registers it ("bus:<app>:<route>"). */
  private String route(Account driver, String route) {
    // Random ids keep each route apart from the routes of other tests.
    return route(driver, route, "bus:" + ReplacementServer.newId() + ":" + ReplacementServer.newId());
  }

  private String route(Account driver, String route, String company) {
    synchronized (server) {
      // The lookup answers only for this one id, naming the driver as owner and giving the contact
      // name in the "name · route" form that ChatRouteLabel.route splits.
      server.companies.add(id -> id.equals(company) ? new Conversations.Company(driver.id, driver.displayName + " · " + route, null) : null);
    }
    return company;
  }

  /** A bus API call as this account through the app's client: what others do meanwhile on their phones. */
  private JSONObject call(Account who, String path, JSONObject body) throws Exception {
    // Each call gets a new Idempotency-Key, so repeating the same body counts as a new send rather
    // than a replay.
    return new BusApi(RuntimeEnvironment.getApplication()).requestWithHeaders(path, body, server.openSession(who),
        Collections.singletonMap("Idempotency-Key", UUID.randomUUID().toString()));
  }

  /** Sends as this account to a company; returns the conversation id. */
  private String post(Account who, String company, String text) throws Exception {
    return call(who, "/v1/conversations", NativeScreen.data("companyId", company, "body", text)).getJSONObject("item").getString("id");
  }

  /** ChatActivity as a route's "联系司机" opens it. */
  private Phone contact(String company, String name, String route) {
    // The wait for the route text holds until the conversation header is on screen.
    return phone.launch(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("companyId", company)
        .putExtra("contactName", name).putExtra("contactRoute", route)).expect(route);
  }

  /** Sends through the translation preview, keeping the original text, and waits for it in the thread. */
  private Phone send(String text) {
    // After sending, the input box shows empty ("<label: value>" form), and the message appears as
    // its own line above the sender line "我".
    return phone.type("输入消息…", text).tap("发送").tap("仅使用原文").expect("<输入消息…: >").expect("\n" + text + "\n我\n");
  }

  /** The inbox shows this contact row: name, route, preview lines, a time, then the unread count ("" for none). */
  private void row(String unread, String... lines) throws InterruptedException {
    // Polls up to 50 times, 20 ms apart. After the joined lines there must be an HH:MM time
    // followed either by the unread count on its own line or, when unread is "", by a non-digit.
    // For example, row("2", …) needs "…\n09:15\n2\n…".
    String text = String.join("\n", lines) + "\n", screen = "";
    for (int tries = 0; tries < 50; tries++, Thread.sleep(20)) {  // a refresh may still be on its way
      screen = phone.idle().screen();
      String after = screen.contains(text) ? screen.substring(screen.indexOf(text) + text.length()) : "";
      if (after.matches("(?s)\\d\\d:\\d\\d\n" + (unread.isEmpty() ? "[^0-9].*" : unread + "\n.*"))) return;
    }
    throw new AssertionError("No row " + text + "with unread \"" + unread + "\" on screen:\n" + screen);
  }

  @Test public void passengerContactsADriverWhoAnswersFromTheirOwnInbox() throws Exception {
    // Gets the driver's session token and an approved route from FleetRulesTest. The destination
    // ends in four random characters: "Hải Phòng " is 10 characters long, so to.substring(10)
    // searches by that suffix alone.
    String token = FleetRulesTest.member("Dũng", false), to = "Hải Phòng " + UUID.randomUUID().toString().substring(0, 4);
    FleetRulesTest.trip(token, 3, to, "10:00");  // an approved route of this driver, found and contacted from FleetActivity
    Account driver = server.sessionUser(token);
    // Gives the driver the shared password so switchTo can sign in as them.
    driver.setPassword(PASSWORD);
    String passenger = member("Lan");
    tap("首页路线", "查找乘车路线").type("搜索出发地、目的地或站点", to.substring(10)).expect("Hà Nội → " + to);
    tap("站点时间与地图", "联系司机").expect("Hà Nội → " + to);
    send("明天早上有座位吗？");
    send("我们两个人");
    // Sets the phone's location before the location screen reads it.
    tap("发送位置", "获取当前位置").location(21.0285, 105.8542);
    tap("确认位置", "确认使用此点", "确认发送位置").expect("21.028500, 105.854200\n查看地图");
    phone.back().expect("出行联系人").back();

    switchTo(driver.email);
    tap("沟通订购").expect("Lan");
    // Two texts and one location make 3 unread; the location's preview lines include its search
    // link.
    row("3", "Lan", "Hà Nội → " + to, "Điểm 21.03 Bắc 105.85 Đông", "https://www.google.com/maps/search/?api=1&query=21.028500,105.854200");
    tap("Lan").expect("我们两个人");
    assertTrue(phone.shows("明天早上有座位吗？") && phone.shows("21.028500, 105.854200\n查看地图"));
    // The driver answers through the same translation preview the passenger used.
    send("有，七点出发");

    switchTo(passenger);
    tap("沟通订购").expect("有，七点出发");
    // The passenger sees one unread post, the driver's answer.
    row("1", "Dũng", "Hà Nội → " + to, "有，七点出发");
    tap("有，七点出发").expect("我们两个人");
  }

  @Test public void contactsTabSearchesPagesRefreshesAndMarksRead() throws Exception {
    Account driver = driver("Dũng");
    Account passenger = server.byEmail(member("Lan"));
    // Twenty routes, each with its own conversation; the conversation for Huế below is posted
    // last.
    for (int n = 1; n <= 20; n++) post(passenger, route(driver, "Hà Nội → Điểm " + n), "第" + n + "条");
    String hue = post(passenger, route(driver, "Huế → Đà Nẵng"), "去顺化");
    // The oldest conversation, 第1条, stays off the first page until more contacts are loaded.
    tap("沟通订购").expect("第2条");
    assertFalse(phone.shows("第1条"));
    tap("更多联系人").expect("第1条");
    // The lowercase search "huế" still finds "Huế → Đà Nẵng".
    phone.type("搜索联系人", "huế").expect("去顺化");
    assertFalse(phone.shows("第2条"));
    phone.type("搜索联系人", "");
    // Two replies arrive from the driver's side while the inbox is open, and show only after a
    // refresh.
    call(driver, "/v1/conversations/" + hue + "/reply", NativeScreen.data("body", "可以"));
    call(driver, "/v1/conversations/" + hue + "/reply", NativeScreen.data("body", "几个人？"));
    tap("刷新").expect("几个人？");
    row("2", "Dũng", "Huế → Đà Nẵng", "几个人？");
    // Opening the thread marks it read, so after going back the row has no unread count.
    tap("几个人？").expect("可以");
    phone.back().expect("出行联系人");
    row("", "Dũng", "Huế → Đà Nẵng", "几个人？");
  }

  @Test public void threadRetriesAnUnconfirmedSendLoadsOlderPostsAndKeepsDrafts() throws Exception {
    Account driver = driver("Dũng");
    Account passenger = server.byEmail(member("Lan"));
    // This company id has no route on the server yet, so the send can't be confirmed.
    String company = "bus:" + ReplacementServer.newId() + ":" + ReplacementServer.newId();
    contact(company, "Dũng", "Hà Nội → Huế");
    phone.type("输入消息…", "第一句").tap("发送").tap("仅使用原文").expect("发送结果尚未确认，重试沿用原消息。");
    // Sending a location is held back while the unconfirmed message is pending, so the phone stays
    // in ChatActivity.
    tap("发送位置");  // a location waits until the unconfirmed message is through
    assertEquals(ChatActivity.class, phone.activity().getClass());
    tap("重试原消息");  // fails again: the route is still unknown
    phone.back().expect("重试原消息");
    // Meanwhile the route becomes known to the server and the conversation fills up from another phone.
    route(driver, "Hà Nội → Huế", company);
    // Twenty-one older posts come in from the passenger's side through the API.
    for (int n = 1; n <= 21; n++) post(passenger, company, String.format("旧%02d", n));
    // The retry sends the original message once, and the retry button goes away.
    tap("重试原消息").expect("第一句\n我");
    assertFalse(phone.shows("重试原消息"));
    // The thread now holds 22 posts and opens on the newest of them, reaching back to 旧03 but not
    // 旧02.
    assertTrue(phone.shows("旧03") && !phone.shows("旧02"));
    tap("更早的消息").expect("旧01");
    post(passenger, route(driver, "Hà Nội → Vinh"), "去荣市");
    // Each conversation keeps its own draft: the other thread opens with an empty box, and coming
    // back to this one shows the unfinished text.
    phone.type("输入消息…", "还没写完").back();
    tap("去荣市").expect("Hà Nội → Vinh");
    assertTrue(phone.shows("<输入消息…: >"));
    phone.back();
    tap("第一句").expect("<输入消息…: 还没写完>");
    // Two steps back leave ChatActivity and return to MainActivity.
    phone.back().back();
    assertEquals(MainActivity.class, phone.activity().getClass());
  }

  @Test public void locationCardOpensItsMapAndTheNavigationApps() {
    String company = route(driver("Dũng"), "Hà Nội → Hải Phòng");
    member("Lan");
    contact(company, "Dũng", "Hà Nội → Hải Phòng");
    tap("发送位置", "获取当前位置").location(21.0285, 105.8542).type("地点名称（选填）", "还剑湖");
    tap("确认位置", "确认使用此点", "确认发送位置").expect("还剑湖\n21.028500, 105.854200");
    // The three taps send, in order, driving directions to Google Maps, driving directions to the
    // second navigation app, and the plain search link to the browser package.
    tap("查看地图", "导航去这里", "谷歌地图 · 驾车");
    tap("关闭地图", "使用导航 App", "百度地图 · 驾车");
    tap("使用导航 App", "浏览谷歌地图");
    assertEquals(Arrays.asList(
        "android.intent.action.VIEW https://www.google.com/maps/dir/?api=1&destination=21.0285%2C105.8542&travelmode=driving&dir_action=navigate package=com.google.android.apps.maps",
        "android.intent.action.VIEW baidumap://map/navi?src=andr.qmx.travel&coord_type=wgs84&query=21.028500%2C105.854200&location=21.0285%2C105.8542 package=com.baidu.BaiduMap",
        "android.intent.action.VIEW https://www.google.com/maps/search/?api=1&query=21.028500,105.854200 package=com.android.browser"), phone.sent);
  }

  @Test public void serverSendsOnceAKeyAndTakesOnlyReceiptsMadeForTheBody() throws Exception {
    // All three accounts are made with an active membership, so only their role in the
    // conversation differs.
    Account driver = driver("Dũng"), passenger = driver("Lan"), stranger = driver("Minh");
    String company = route(driver, "Hà Nội → Huế");
    BusApi api = new BusApi(RuntimeEnvironment.getApplication());
    String token = server.openSession(passenger);
    JSONObject first = NativeScreen.data("companyId", company, "body", "一");
    java.util.Map<String, String> key = Collections.singletonMap("Idempotency-Key", UUID.randomUUID().toString());
    String id = api.requestWithHeaders("/v1/conversations", first, token, key).getJSONObject("item").getString("id");
    // The same key with the same body returns the same conversation id.
    assertEquals(id, api.requestWithHeaders("/v1/conversations", first, token, key).getJSONObject("item").getString("id"));
    // The same key with a different body is refused.
    failsWith("IDEMPOTENCY_KEY_REUSED", () -> api.requestWithHeaders("/v1/conversations", NativeScreen.data("companyId", company, "body", "二"), token, key));

    // A receipt as the translation preview hands it on after "确认使用译文".
    JSONObject receipt = NativeScreen.data("schemaVersion", 1, "policyVersion", TranslationPreview.POLICY, "provider", "qmx-local-translation",
        "sourceLanguage", "zh", "targetLanguage", "vi", "receipt", String.join("", Collections.nCopies(64, "a")),
        "sourceHash", TranslationReceipt.fingerprint("chat", NativeScreen.data("body", "你好 / 明天见")), "createdAt", "2026-01-01T00:00:00Z",
        "fields", NativeScreen.data("body", "Xin chào / hẹn mai"), "confirmed", true);
    String translated = "/v1/conversations/" + id + "/reply-translated";
    // A body that differs from the fingerprinted one is refused, while the matching body is
    // accepted.
    failsWith("INVALID_TRANSLATION_RECEIPT", () -> call(passenger, translated, NativeScreen.data("body", "你好", "translation", receipt)));
    call(passenger, translated, NativeScreen.data("body", "你好 / 明天见", "translation", receipt));
    // A receipt without its confirmed flag is refused, even for the matching body.
    receipt.remove("confirmed");
    failsWith("INVALID_TRANSLATION_RECEIPT", () -> call(passenger, translated, NativeScreen.data("body", "你好 / 明天见", "translation", receipt)));

    JSONObject inbox = call(driver, "/v1/conversations?limit=20", null).getJSONArray("items").getJSONObject(0);
    // The driver's inbox shows the translated text as its preview, with 2 unread posts: the first
    // post and the translated reply.
    assertEquals(Arrays.asList("Lan", true, "Xin chào / hẹn mai", 2),
        Arrays.asList(inbox.get("name"), inbox.get("received"), inbox.get("preview"), inbox.get("unread")));
    // Marking read up to seq 1 leaves 1 post unread.
    call(driver, "/v1/conversations/" + id + "/read", NativeScreen.data("seq", 1));
    assertEquals(1, call(driver, "/v1/conversations?limit=20", null).getJSONArray("items").getJSONObject(0).getInt("unread"));
    JSONObject thread = call(driver, "/v1/conversations/" + id, null);
    assertEquals(2, thread.getJSONArray("posts").length());
    // From the driver's side, the second post (the passenger's reply) is not marked as theirs.
    assertFalse(thread.getJSONArray("posts").getJSONObject(1).getBoolean("mine"));
    // An account outside the conversation gets not-found; a driver posting to their own route and
    // a post to an unknown company are each refused.
    failsWith("CONVERSATION_NOT_FOUND", () -> call(stranger, "/v1/conversations/" + id, null));
    failsWith("OWN_COMPANY", () -> post(driver, company, "我自己"));
    failsWith("COMPANY_NOT_FOUND", () -> post(passenger, "bus:" + UUID.randomUUID() + ":" + UUID.randomUUID(), "谁"));
  }

  private interface Action { Object run() throws Exception; }

  private static void failsWith(String code, Action action) {
    // Any exception that is not a BusApi.ApiException fails the test through the cast.
    try { action.run(); } catch (Exception e) { assertEquals(code, ((BusApi.ApiException) e).code); return; }
    throw new AssertionError("no " + code);
  }
}
