package com.veldario.buspassenger;

import static com.veldario.buspassenger.FleetRulesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Phone phone = new Phone();
  private final ReplacementServer server = server();

  /** Signs this account in through the account screens (registering it first when new) and activates the membership. */
  private Phone signIn(String name, String email) {
    if (phone.activity() == null) phone.launch();
    if (phone.shows("新用户注册")) phone.tap("新用户注册");  // the first start opens the welcome
    else { phone.tap("我的"); if (phone.shows("退出登录")) phone.tap("退出登录"); phone.tap("登录 / 注册"); }
    ReplacementServer.Account known = server.byEmail(email);
    if (known != null) {
      known.setPassword(PASSWORD);  // the shared admin may have been registered by another test
      if (phone.shows("返回登录")) phone.tap("返回登录");
      phone.type("邮箱", email).type("密码", PASSWORD).tap("登录");
    } else {
      if (!phone.shows("确认密码")) phone.tap("注册七芒星账户");
      phone.type("姓名", name).type("邮箱", email).tap("发送验证码").type("邮箱验证码", server.lastCode(email))
          .type("新密码（10—128位）", PASSWORD).type("确认密码", PASSWORD).tap("已阅读并同意服务条款与隐私政策").tap("注册");
    }
    phone.tap("我的").tap("出行业务");
    if (phone.shows("确认启用出行业务")) phone.tap("确认启用出行业务");
    return phone.expect("使用中").back();
  }

  private String image(String name) throws Exception {
    File file = folder.newFile(name + ".png");
    java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
    javax.imageio.ImageIO.write(picture, "png", file);
    return file.getPath();
  }

  private Phone upload(String button, String kind) throws Exception {
    return phone.tap(button).document(image(kind)).expect(button + " ✓");
  }

  @Test public void driverAppliesForIdentityAndAnAdminApprovesIt() throws Exception {
    String email = unique("idriver");
    signIn("Dan Identity", email).tap("司机与车辆").tap("姓名与证件认证").type("司机真实姓名", "Dan Identity");
    upload("身份证明正面（必填）", "id_front"); upload("身份证明背面（必填）", "id_back"); upload("驾驶证（必填）", "license");
    phone.tap("提交审核").tap("确认提交").expect("已提交审核").expect("司机身份认证 · Dan Identity").expect("待审核");

    signIn("Admin", ADMIN).tap("管理审核").expect("大巴管理中心").tap("查看资料与处理").expect("审核司机身份").expect("Dan Identity");
    phone.tap("身份证明正面（必填）").expect("关闭").tap("关闭");
    phone.type("审核备注（必填）", "证件清晰").tap("通过身份认证").tap("确认").expect("请先逐项核对全部审核项目。").tap("OK");
    phone.tap("姓名与身份证明一致，图片清晰有效").tap("驾驶证属于本人且有效").tap("通过身份认证").tap("确认").expect("大巴管理中心");
    assertEquals("approved", statusOf(server.byEmail(email).id, "driver_identity"));
  }

  @Test public void driverAppliesWithVehicleRouteAndScheduleAndTheApprovedRouteIsPublished() throws Exception {
    String email = unique("vdriver"), plate = "29B-" + email.substring(8, 13);
    signIn("Dan Vehicle", email).tap("司机与车辆").tap("人车证件审核");
    String[][] fields = {{"司机真实姓名", "Dan Vehicle"}, {"联系电话", "+84901234567"}, {"驾驶证有效期 YYYY-MM-DD", "2030-01-01"},
        {"车牌号", plate}, {"品牌及车型", "Ford Transit"}, {"可供乘客使用的座位数", "3"}, {"车辆证件有效期 YYYY-MM-DD", "2030-01-01"}};
    for (String[] field : fields) phone.type(field[0], field[1]);
    phone.tap("保存草稿").expect("草稿已保存");
    String[][] docs = {{"司机本人照片（必填）", "portrait"}, {"身份证明正面（必填）", "id_front"}, {"身份证明背面（必填）", "id_back"},
        {"驾驶证（必填）", "license"}, {"车辆照片，须显示车牌（必填）", "vehicle"}, {"车辆登记证件（必填）", "registration"}};
    for (String[] doc : docs) upload(doc[0], doc[1]);
    phone.tap("提交审核").tap("确认提交").expect(plate + " · Ford Transit").expect("待审核");

    phone.tap("路线管理").type("出发地", "Hà Nội").type("目的地", "Lạng Sơn").type("途经站（选填，按顺序）", "Bắc Ninh")
        .tap("更新站点表（先填写路线名称）").expect("3 · Lạng Sơn").tap("在 Google 地图上选点").tap("map").tap("确认位置").tap("确认使用此点");
    phone.expect("<16.100000>").tap("保存并提交审核").tap("确认提交").expect("已提交审核");
    phone.tap("运营安排").type("运营开始日期 YYYY-MM-DD", day(0)).type("运营结束日期 YYYY-MM-DD", day(30))
        .type("运营星期：1至7，逗号分隔", "1,2,3,4,5,6,7").type("发车时间（留空为不安排班次）", "07:30,13:00").type("每位票价 VND", "150000")
        .tap("保存并提交审核").tap("确认提交").expect("已提交审核");

    signIn("Admin", ADMIN).tap("管理审核").tap("查看资料与处理").expect("审核司机与车辆").expect(plate).expect("Bắc Ninh");
    for (String check : new String[]{"本人照片与身份证明一致", "驾驶证姓名、号码与本人一致", "驾驶证准驾车型与车辆一致", "实车照片车牌与申报一致",
        "车牌、所有人与车辆证件一致", "车型与乘客座位数一致", "证件有效期、路线与运营安排状态已核对"}) phone.tap(check);
    phone.type("审核备注（必填）", "人车一致").tap("全部核对后通过审核").tap("确认").expect("大巴管理中心");
    assertEquals("approved", statusOf(server.byEmail(email).id, null));
    phone.tap("首页路线").tap("查找乘车路线").type("搜索出发地、目的地或站点", "bac ninh").expect("车辆核载 3 人 · " + plate);
  }

  /** The status of the owner's application of this type (null: vehicle). */
  private String statusOf(String owner, String type) throws Exception {
    org.json.JSONArray items = call(member("Reader", true), "/v1/fleet/applications?review=1", null).getJSONArray("items");
    for (int i = 0; i < items.length(); i++) {
      JSONObject a = items.getJSONObject(i);
      if (a.getString("owner").equals(owner) && (type == null) != "driver_identity".equals(a.getJSONObject("profile").optString("applicationType"))) return a.getString("status");
    }
    return null;
  }
}
