/*
 * Each test makes accounts with unique e-mails and sets up drivers, trips and bookings directly
 * through FleetRulesTest's helpers (member, trip, book, call, submit, profile). It then plays the
 * driver, passenger and the shared ADMIN account in turn on one Phone, switching between them with
 * signIn. Outcomes are checked on screen and on the server, with statusOf reading review statuses
 * through a reviewer session. Tests that move the server's clock forward by three days move it
 * back in a finally block, so the shift never reaches later tests.
 */
package com.veldario.buspassenger;

import static com.veldario.buspassenger.FleetRulesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import replacement.ReplacementServer;

/** The fleet jobs (routes, bookings, driver and admin tools) done through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class FleetJobsTest {
  /**
   * Holds the generated images; JUnit deletes the folder after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /** The phone, where a tap or a typing waits (as a person does) until the control has come on screen. */
  private final Phone phone = new Phone() {
    // Every tap and every typing first waits for its control to appear.
    @Override public Phone tap(String text) { expect(text); return super.tap(text); }
    @Override public Phone type(String label, String text) { expect(label); return super.type(label, text); }
  };
  /**
   * The server comes from FleetRulesTest's helper, the same one its API helpers use.
   */
  private final ReplacementServer server = server();

  /** Signs this account in through the account screens (registering it first when new) and activates the membership. */
  private Phone signIn(String name, String email) {
    if (phone.activity() == null) phone.launch();
    if (phone.shows("新用户注册")) phone.tap("新用户注册");  // the first start opens the welcome
    else { phone.tap("我的"); if (phone.shows("退出登录")) phone.tap("退出登录"); phone.tap("登录 / 注册"); }
    ReplacementServer.Account known = server.byEmail(email);
    if (known != null) {
      known.setPassword(PASSWORD);  // the shared admin may have been registered by another test
      // The account screen may open on the register form, so it returns to sign-in first.
      if (phone.shows("返回登录")) phone.tap("返回登录");
      phone.type("邮箱", email).type("密码", PASSWORD).tap("登录");
    } else {
      // Switches to the register form only when it isn't already showing.
      if (!phone.shows("确认密码")) phone.tap("注册七芒星账户");
      phone.type("姓名", name).type("邮箱", email).tap("发送验证码").type("邮箱验证码", server.lastCode(email))
          .type("新密码（10—128位）", PASSWORD).type("确认密码", PASSWORD).tap("已阅读并同意服务条款与隐私政策").tap("注册");
    }
    phone.tap("我的").tap("出行业务").expect("当前状态");
    // Activates the membership only when it is not active yet, so signing in again as the same
    // account works.
    if (phone.shows("未启用")) phone.tap("确认启用出行业务");
    return phone.expect("使用中").back();
  }

  private String image(String name) throws Exception {
    // A 40×30 RGB PNG in the temporary folder, handed to the phone as the picked document.
    File file = folder.newFile(name + ".png");
    java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
    javax.imageio.ImageIO.write(picture, "png", file);
    return file.getPath();
  }

  private Phone upload(String button, String kind) throws Exception {
    // Waits for the "✓" marker that the screen adds to the button text once the file is attached.
    return phone.tap(button).document(image(kind)).expect(button + " ✓");
  }

  @Test public void driverAppliesForIdentityAndAnAdminApprovesIt() throws Exception {
    String email = unique("idriver");
    signIn("Dan Identity", email).tap("司机与车辆").tap("姓名与证件认证").type("司机真实姓名", "Dan Identity");
    upload("身份证明正面（必填）", "id_front"); upload("身份证明背面（必填）", "id_back"); upload("驾驶证（必填）", "license");
    phone.tap("提交审核").tap("确认提交").expect("已提交审核").expect("司机身份认证 · Dan Identity").expect("待审核");

    signIn("Admin", ADMIN).tap("管理审核").expect("大巴管理中心").tap("查看资料与处理").expect("审核司机身份").expect("Dan Identity");
    phone.tap("身份证明正面（必填）").expect("关闭").tap("关闭");
    // Approving before every check item is ticked brings up a warning, which OK dismisses.
    phone.type("审核备注（必填）", "证件清晰").tap("通过身份认证").tap("确认").expect("请先逐项核对全部审核项目。").tap("OK");
    phone.tap("姓名与身份证明一致，图片清晰有效").tap("驾驶证属于本人且有效").tap("通过身份认证").tap("确认").expect("大巴管理中心");
    // statusOf looks the application up by its owner's id.
    assertEquals("approved", statusOf(server.byEmail(email).id));
  }

  @Test public void driverAppliesWithVehicleRouteAndScheduleAndTheApprovedRouteIsPublished() throws Exception {
    // Five characters of the unique e-mail make the plate distinct for each run.
    String email = unique("vdriver"), plate = "29B-" + email.substring(8, 13);
    signIn("Dan Vehicle", email).tap("司机与车辆").tap("人车证件审核");
    String[][] fields = {{"司机真实姓名", "Dan Vehicle"}, {"联系电话", "+84901234567"}, {"驾驶证有效期 YYYY-MM-DD", "2030-01-01"},
        {"车牌号", plate}, {"品牌及车型", "Ford Transit"}, {"可供乘客使用的座位数", "3"}, {"车辆证件有效期 YYYY-MM-DD", "2030-01-01"}};
    for (String[] field : fields) phone.type(field[0], field[1]);
    // The typed fields are saved as a draft before any uploads.
    phone.tap("保存草稿").expect("草稿已保存");
    String[][] docs = {{"司机本人照片（必填）", "portrait"}, {"身份证明正面（必填）", "id_front"}, {"身份证明背面（必填）", "id_back"},
        {"驾驶证（必填）", "license"}, {"车辆照片，须显示车牌（必填）", "vehicle"}, {"车辆登记证件（必填）", "registration"}};
    for (String[] doc : docs) upload(doc[0], doc[1]);
    phone.tap("提交审核").tap("确认提交").expect(plate + " · Ford Transit").expect("待审核");

    // The stop table numbers Bắc Ninh between the start and the end, so the destination is stop 3.
    phone.tap("路线管理").type("出发地", "Hà Nội").type("目的地", "Lạng Sơn").type("途经站（选填，按顺序）", "Bắc Ninh")
        .tap("更新站点表（先填写路线名称）").expect("3 · Lạng Sơn").tap("在 Google 地图上选点").tap("map").tap("确认位置").tap("确认使用此点");
    // The coordinate picked on the map must appear in a field before the route is submitted.
    phone.expect("<16.100000>").tap("保存并提交审核").tap("确认提交").expect("已提交审核");
    // Runs every weekday for 30 days from today, with two departures and a fare of 150,000 VND.
    phone.tap("运营安排").type("运营开始日期 YYYY-MM-DD", day(0)).type("运营结束日期 YYYY-MM-DD", day(30))
        .type("运营星期：1至7，逗号分隔", "1,2,3,4,5,6,7").type("发车时间（留空为不安排班次）", "07:30,13:00").type("每位票价 VND", "150000")
        .tap("保存并提交审核").tap("确认提交").expect("已提交审核");

    signIn("Admin", ADMIN).tap("管理审核").tap("查看资料与处理").expect("审核司机与车辆").expect(plate).expect("Bắc Ninh");
    // All seven check items must be ticked before approval.
    for (String check : new String[]{"本人照片与身份证明一致", "驾驶证姓名、号码与本人一致", "驾驶证准驾车型与车辆一致", "实车照片车牌与申报一致",
        "车牌、所有人与车辆证件一致", "车型与乘客座位数一致", "证件有效期、路线与运营安排状态已核对"}) phone.tap(check);
    phone.type("审核备注（必填）", "人车一致").tap("全部核对后通过审核").tap("确认").expect("大巴管理中心");
    assertEquals("approved", statusOf(server.byEmail(email).id));
    // The search without diacritics finds the route through its waypoint and shows the declared 3
    // seats with the plate.
    phone.tap("首页路线").tap("查找乘车路线").type("搜索出发地、目的地或站点", "bac ninh").expect("车辆核载 3 人 · " + plate);
  }

  @Test public void passengerFindsTheRouteSeesItsStopsAndBooksTwoSeats() throws Exception {
    // Part of a unique string keeps the destination distinct, so the search finds only this route.
    String to = "Lạng Sơn " + unique("").substring(1, 5);
    String driver = member("Driver", false);
    JSONObject trip = trip(driver, 3, to, "10:00");
    signIn("Lan Passenger", unique("passenger")).tap("首页路线").tap("查找乘车路线").type("搜索出发地、目的地或站点", "zzz").expect("没有找到匹配的路线");
    // The search is lowercased and some diacritics are dropped (ơ→o, ạ→a), and it still matches.
    phone.type("搜索出发地、目的地或站点", to.toLowerCase().replace("ơ", "o").replace("ạ", "a")).expect("Hà Nội → " + to).tap("站点时间与地图");
    phone.expect("02  Bắc Ninh").expect("预计到达 +60 分 · 离开 +65 分").tap("分享");
    // The shared link carries this trip's application and route ids.
    assertTrue(phone.sent.toString(), phone.sent.get(0).contains("/share/route/" + trip.getString("applicationId") + "/" + trip.getString("routeId")));
    phone.tap("查看内嵌 Google 地图");
    assertEquals(RouteMapActivity.class, phone.activity().getClass());
    phone.back().tap("导航到此站").tap("谷歌地图 · 驾车");
    assertTrue(phone.sent.toString(), phone.sent.get(1).contains("com.google.android.apps.maps"));
    phone.tap("联系司机");
    // The chat company id has the "bus:<application>:<route>" form, the same form ChatTest
    // registers.
    assertEquals("bus:" + trip.getString("applicationId") + ":" + trip.getString("routeId"), phone.activity().getIntent().getStringExtra("companyId"));
    phone.type("输入消息…", "明天有座位吗").tap("发送").tap("仅使用原文").expect("明天有座位吗");
    // Reads the driver's inbox through the API with the driver's own token.
    String inbox = new BusApi(phone.activity()).requestForSession("/v1/conversations?limit=20", null, driver).toString();
    assertTrue(inbox, inbox.contains("Lan Passenger") && inbox.contains("明天有座位吗"));  // the driver's own inbox
    while (phone.activity() instanceof ChatActivity) phone.back();  // the chat pane steps back through its own views
    phone.tap("选择班次").expect("确认行程与费用").type("乘车人数（1–10）", "2").type("乘客姓名", "Lan").type("联系电话 · 可含国家区号", "+84 912 345 678");
    // Two seats at 150,000 VND each come to 300,000.
    phone.tap("查看费用与到站时间").expect("合计：300,000 VND").expect("Bắc Ninh").tap("确认并登记").expect("乘车登记").expect("2 人 · 已登记");
    phone.tap("沟通订购").tap("我的订单").expect("Hà Nội → " + to).expect("登记价格：150,000 VND · 合计 300,000 VND");
  }

  @Test public void driverSeesTheRegistrationRestsResumesAndChangesFares() throws Exception {
    String email = unique("odriver");
    signIn("Dan Operator", email);
    // The trip belongs to the driver signed in on the phone, so the registration shows on their
    // screens.
    JSONObject trip = trip(server.openSession(server.byEmail(email)), 3, "Cao Bằng", "10:00");
    book(member("Lan", false), booking(trip, day(2), "10:00", 2));
    phone.tap("司机与车辆").tap("我的乘客登记").expect(day(2) + " 10:00").expect("Lan · +84912345678").expect("2 人 · 已登记");
    // A rest from 08:00 to 18:00 on the day covers the 10:00 departure, so the one registration is
    // affected.
    phone.tap("我的").tap("司机与车辆").tap("休息 / 停运 / 开工安排").expect(trip.getString("plate")).tap("安排休息")
        .type("开始时间（点击选择，UTC+7）", day(2) + "T08:00").type("结束 / 预计开工时间（UTC+7）", day(2) + "T18:00")
        .type("向乘客公开的说明（不要填写证件号码）", "司机休息").tap("预览并发布通知").expect("影响已有登记 1 条。").tap("发布");
    phone.expect("司机休息（本人所有车辆）\n" + day(2) + " 08:00 ~ " + day(2) + " 18:00 (UTC+7)\n司机休息");
    // A quote for that departure is refused while the rest is in force.
    assertEquals("TRIP_PAUSED", refused(member("Mai", false), "/v1/fleet/quote", booking(trip, day(2), "10:00", 1)));
    phone.tap("提前开工 / 撤销未来停运").type("公开开工说明", "照常发车").tap("发布开工通知").expect("司机休息（本人所有车辆） · 已撤销").expect("照常发车");
    // After the early resume, the same quote succeeds again at the old fare of 150,000.
    assertEquals(150000, call(member("Mai", false), "/v1/fleet/quote", booking(trip, day(2), "10:00", 1)).getJSONObject("quote").getLong("fare"));

    // The default fare becomes 160,000, with 200,000 for days 3 to 4 only.
    phone.tap("我的").tap("司机与车辆").tap("调整费用 · 保留资料审核状态").expect("150,000 VND").tap("调整默认价与临时价")
        .type("默认每位票价 VND", "160000").tap("添加指定日期 / 班次价格").type("开始日期 YYYY-MM-DD", day(3)).type("结束日期 YYYY-MM-DD", day(4))
        .type("临时每位票价 VND", "200000").type("调整说明（向乘客展示）", "节日").type("本次调整原因（必填）", "油价").tap("保存费用设置").tap("确认保存");
    phone.expect("160,000 VND");
    // A quote on day 3 gets the temporary fare and its note.
    JSONObject quote = call(member("Mai", false), "/v1/fleet/quote", booking(trip, day(3), "10:00", 1)).getJSONObject("quote");
    assertEquals(200000, quote.getLong("fare"));
    assertEquals("节日", quote.getString("fareNote"));
    phone.tap("首页路线").tap("查找乘车路线").type("搜索出发地、目的地或站点", "cao bang").expect("160,000 VND / 位 · 基础价").expect("部分日期或班次价格不同，以确认时查询的价格为准。");
    server.advance(java.time.Duration.ofDays(3));  // after the departure the driver confirms it took place
    try {
      phone.tap("我的").tap("司机与车辆").tap("我的乘客登记").tap("确认本次行程已完成").tap("确认完成").expect("等待另一方确认完成");
    } finally {
      // Undoes the three-day shift even when a step above fails.
      server.advance(java.time.Duration.ofDays(-3));
    }
  }

  @Test public void completedTripIsConfirmedVerifiedRatedAndRewarded() throws Exception {
    String email = unique("rider"), driver = member("Driver", false);
    signIn("Lan Rider", email);
    JSONObject booked = book(server.openSession(server.byEmail(email)), booking(trip(driver, 3, "Hạ Long", "10:00"), day(1), "10:00", 1));
    // The departure on day 1 hasn't happened yet on the server's clock, so completion is refused.
    phone.tap("沟通订购").tap("我的订单").tap("确认本次行程已完成").tap("确认完成").expect("尚未发车，不能确认完成。").tap("OK");
    server.advance(java.time.Duration.ofDays(3));  // the server's clock passes the departure
    try {
      phone.tap("确认本次行程已完成").tap("确认完成").expect("等待另一方确认完成");
      // The driver confirms through the API, so both sides have confirmed before the admin
      // verifies.
      call(driver, "/v1/fleet/completions", json("bookingId", booked.getString("id")));
      signIn("Admin", ADMIN).tap("管理审核").tap("查看乘车登记与行程核实").tap("核实行程完成").expect("核实完成").expect("Hà Nội → Hạ Long")
          .type("核实依据与备注（必填）", "行程记录一致").tap("核实通过").expect("已核实完成 · 测试记录不入账");
      signIn("Lan Rider", email).tap("沟通订购").tap("我的订单").expect("已核实完成 · 测试记录不入账").tap("出行评价")
          .expect("对方评价尚未公开").tap("5 ★").tap("提交评价").expect("评价已保存");
      // The driver rates the passenger with 4 stars through the API while the passenger has rated
      // 5 on screen.
      call(driver, "/v1/fleet/ratings", json("requestId", java.util.UUID.randomUUID().toString(), "bookingId", booked.getString("id"), "stars", 4, "version", 0));
      // A base of 10 plus 5 for the good rating gives 15.
      phone.back().tap("我的").tap("出行奖励").expect("已核实乘车奖励").expect("基础积分：10\n好评补充积分：5\n本次奖励合计：15");
      phone.back().tap("业务积分").expect("已确认：15").expect("大巴累计贡献（含已兑换，不是可用余额）：15").tap("我的大巴业务记录").expect("乘客 · 已核实行程");
      // The rating the driver received is the passenger's 5 stars.
      JSONObject received = call(driver, "/v1/fleet/ratings?bookingId=" + booked.getString("id"), null).getJSONObject("receivedRating");
      assertEquals(5, received.getInt("stars"));
    } finally {
      server.advance(java.time.Duration.ofDays(-3));
    }
  }

  @Test public void adminReturnsSuspendsAndAssignsAndRevokesAnAdmin() throws Exception {
    String driver = member("Driver", false), candidate = unique("helper");
    JSONObject approved = trip(driver, 3, "Sa Pa", "10:00");
    // A second, pending application from the same driver, with a unique plate.
    JSONObject pending = submit(driver, profile(driver, "P-" + candidate.substring(7, 13), 3, "Sa Pa", "10:00"));
    server.createAccount(candidate, "Hoa Helper", PASSWORD);
    signIn("Admin", ADMIN).tap("管理审核").expect("待审核 (").tap("查看资料与处理").expect(pending.getJSONObject("profile").getString("plate"))
        .type("审核备注（必填）", "请补充保险").tap("退回修改").tap("确认").expect("大巴管理中心");
    // Returning an application for changes sets it to rejected.
    assertEquals("rejected", statusOf(pending.getString("id")));
    // Filters to approved applications; suspending one removes its trips from the public list,
    // which is read without a session.
    phone.select("按资料状态查看", "已通过").tap("查看资料与处理").expect(approved.getString("plate")).type("停用原因（必填）", "证件过期")
        .tap("停用并下架").tap("确认").expect("大巴管理中心");
    assertEquals("suspended", statusOf(approved.getString("applicationId")));
    assertFalse(call(null, "/v1/fleet/trips", null).toString().contains(approved.getString("applicationId")));

    // Granting and then revoking the reviewer role both show on screen and in the server's
    // reviewer flag.
    phone.tap("分配 / 撤销管理员").type("搜索ExampleApp注册邮箱", candidate).tap("搜索账户").tap("Hoa Helper · " + candidate)
        .type("授权或撤销原因（必填）", "值班").tap("确认").expect("Hoa Helper · " + candidate + "\n已授权");
    assertTrue(server.byEmail(candidate).reviewer);
    phone.tap("撤销权限").type("授权或撤销原因（必填）", "轮岗结束").tap("确认").expect("Hoa Helper · " + candidate + "\n已停用");
    assertFalse(server.byEmail(candidate).reviewer);
    phone.tap("我的").tap("身份说明").expect("普通用户").expect("总管理员").expect("管理员");
  }

  @Test public void routeTemplateIsShownToPassengersAndMustBeFinishedBeforeReview() throws Exception {
    String email = unique("tdriver");
    // The template opens for a passenger as read-only, without the button that adds it to a route.
    signIn("Dan Template", email).tap("首页路线").tap("查找乘车路线").tap("路线示例 · 河内 ⇄ 友谊关").expect("河内 ⇄ 友谊关 · 模板").expect("河内 xx地点")
        .tap("返程 · 大厅出发").expect("电车换乘：关口 → 友谊关大厅，再乘大巴");
    assertFalse(phone.shows("添加当前方向"));
    String driver = server.openSession(server.byEmail(email));
    JSONObject fresh = profile(driver, "T-" + email.substring(8, 14), 3, "Hưng Yên", "10:00");
    fresh.remove("routes");  // a fresh route form: one blank route, which the template takes the place of
    // The form is submitted through the API with no routes, so the screen's route form starts with
    // one blank route.
    submit(driver, fresh);
    phone.tap("关闭").tap("我的").tap("司机与车辆").tap("路线管理").tap("套用路线模板 · 河内 ⇄ 友谊关").tap("添加当前方向").expect("<河内 xx地点>");
    // Exactly one route block remains after applying the template: the split gives two parts.
    assertEquals(phone.screen(), 1, phone.screen().split("\n路线信息\n", -1).length - 1);
    assertTrue(phone.screen(), phone.shows("<友谊关大厅（电车换乘点）>"));
    // Submitting is refused while placeholder places remain, so the status stays pending from the
    // earlier API submit.
    phone.tap("保存并提交审核").tap("确认提交").expect("请把路线中的xx地点替换为实际站点后提交审核；可以先保存草稿。");
    assertEquals("pending", statusOf(server.byEmail(email).id));
  }

  @Test public void bookingMoreSeatsThanAreLeftShowsTheServersRefusal() throws Exception {
    JSONObject trip = trip(member("Driver", false), 3, "Mộc Châu", "10:00");
    // Two of the trip's three seats are already booked, so a request for two more is refused.
    book(member("Mai", false), booking(trip, day(1), "10:00", 2));
    signIn("Lan Late", unique("late")).tap("首页路线").tap("查找乘车路线").type("搜索出发地、目的地或站点", "moc chau").tap("选择班次")
        .type("乘车日期 · 点击选择", day(1)).type("乘车人数（1–10）", "2").type("乘客姓名", "Lan").type("联系电话 · 可含国家区号", "0912345678")
        .tap("查看费用与到站时间").expect("该班次剩余座位不足。").tap("OK").expect("<2>").expect("[查看费用与到站时间]");
  }

  /** The status of the application with this id, or of this owner's only application. */
  private String statusOf(String idOrOwner) throws Exception {
    // A reviewer account reads the review list, and the first item whose id or owner matches gives
    // the status; null when none matches.
    org.json.JSONArray items = call(member("Reader", true), "/v1/fleet/applications?review=1", null).getJSONArray("items");
    for (int i = 0; i < items.length(); i++)
      if (items.getJSONObject(i).getString("id").equals(idOrOwner) || items.getJSONObject(i).getString("owner").equals(idOrOwner)) return items.getJSONObject(i).getString("status");
    return null;
  }
}
