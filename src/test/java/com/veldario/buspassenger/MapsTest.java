/*
 * Drives the place picker, the route map and the chat location dialog through Phone as a user
 * would, starting each screen the way its callers do and checking both the screen text and the
 * intents handed back or sent to other apps. member registers a user first, picker builds the
 * start intent, confirm taps through the review dialog and reads the picker's result, and find,
 * labelled and tapIn walk view trees for controls that Phone.tap cannot single out. One test sets
 * up a driver profile, submission and approval on the replacement server to get a searchable
 * route.
 */
package com.veldario.buspassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import replacement.ReplacementServer;

/** The place picker, the route map and the map dialogs, driven as their callers start them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh", shadows = PhoneGeocoder.class)
public class MapsTest {
  /** Registers through the account screen and enables the travel service (the picker needs it). */
  static Phone member() {
    Phone phone = new Phone();
    Accounts.member(phone);
    return phone;
  }

  static Intent picker(String... extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelPlaceActivity.class);
    // Extras come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    return intent;
  }

  /** Confirms the chosen point in the review dialog; the picker's result. */
  static Intent confirm(Phone phone) {
    // Taken before tapping, because confirming finishes the picker and Phone then drops it, so
    // activity() would name the caller afterwards.
    Activity picker = phone.activity();
    phone.tap("确认位置").tap("确认使用此点");
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    return shadowOf(picker).getResultIntent();
  }

  /**
   * The newest recorded intent; an empty list throws.
   */
  static String last(List<String> sent) { return sent.get(sent.size() - 1); }

  @Test public void pickOnTheMapByTapOrPlaceAndConfirmCarriesWhatCallersRead() {
    Phone phone = member().launch(picker("placeTitle", "选择位置"));  // as FleetActivity picks a route's origin
    phone.map(21.0287, 105.8542, null).expect("地图来源：Google Maps");
    // A bare map tap fills the optional name field with a name built from the coordinates.
    assertTrue(phone.screen(), phone.shows("地点名称（选填）\n<Điểm 21.03 Bắc 105.85 Đông>"));
    phone.map(21.0301, 105.8524, "Hồ Hoàn Kiếm").expect("21.030100, 105.852400");
    Intent result = confirm(phone);
    assertEquals(21.0301, result.getDoubleExtra("lat", 0), 1e-9);
    assertEquals(105.8524, result.getDoubleExtra("lng", 0), 1e-9);
    // The tapped place becomes name while nameVi stays the coordinate name: 21.0301 and 105.8524
    // round to 21.03 and 105.85; the city rounds to one decimal, 105.8524 to 105.9, and the
    // address joins the two.
    assertEquals("Hồ Hoàn Kiếm", result.getStringExtra("name"));
    assertEquals("Điểm 21.03 Bắc 105.85 Đông", result.getStringExtra("nameVi"));
    assertEquals("", result.getStringExtra("nameZh"));
    assertEquals("Điểm 21.03 Bắc 105.85 Đông, Khu vực 21.0 Bắc 105.9 Đông", result.getStringExtra("address"));
    assertEquals("Khu vực 21.0 Bắc 105.9 Đông", result.getStringExtra("city"));
  }

  @Test public void searchByNameAsksThePhoneGeocoderAfterReviewedChineseNames() {
    PhoneGeocoder.add("vi", "Hồ Hoàn Kiếm", "Hồ Hoàn Kiếm, Hoàn Kiếm, Hà Nội", "Hà Nội", 21.0288, 105.8525);
    PhoneGeocoder.add("vi", "Hà Nội", "Hà Nội, Việt Nam", "Hà Nội", 21.0285, 105.8542);
    PhoneGeocoder.add("vi", "Đà Nẵng", "Đà Nẵng, Việt Nam", "Đà Nẵng", 16.0544, 108.2022);
    Phone phone = member().launch(picker());  // as TravelActivity picks a search position
    // The Chinese query is turned into a Vietnamese name before the phone geocoder is asked.
    phone.type("搜索地点", "河内").tap("搜索").expect("Hà Nội, Việt Nam");
    assertTrue(phone.shows("[Hồ Hoàn Kiếm, Hoàn Kiếm, Hà Nội]"));
    phone.type("搜索地点", "岘港").tap("搜索").expect("Đà Nẵng, Việt Nam");  // the server's search translation names it
    // A name with no geocoder entry ends in the not-found message.
    phone.type("搜索地点", "Atlantis").tap("搜索").expect("未找到城市或地点，请换个名称搜索。");
    phone.type("搜索地点", "Hoàn Kiếm").tap("搜索").tap("Hồ Hoàn Kiếm, Hoàn Kiếm, Hà Nội").expect("地图来源：Google Maps");
    // Picking a result moves the point to 21.028800, 105.852500, yet the name shown is still built
    // from the coordinates.
    assertTrue(phone.screen(), phone.shows("21.028800, 105.852500 · 地图位置仅本人可见\nĐiểm 21.03 Bắc 105.85 Đông"));
  }

  @Test public void pointsBeyondTheServersAreaAreNamedByThePhoneGeocoderInBothLanguages() {
    PhoneGeocoder.add("vi", "Ga Côn Minh", "Ga Côn Minh, Côn Minh, Vân Nam", "Côn Minh", 25.0389, 102.7183);
    PhoneGeocoder.add("zh", "昆明站", "云南省昆明市昆明站", "昆明市", 25.0390, 102.7184);
    // as a driver's station form opens it for a stop that already has coordinates
    Phone phone = member().launch(picker("placeTitle", "选择位置", "name", "昆明").putExtra("lat", 25.0389).putExtra("lng", 102.7183));
    // Outside the server's area the source reads Android and both names come from the phone
    // geocoder, the Chinese one from the zh entry a few metres off.
    phone.expect("地图来源：Android");
    assertTrue(phone.screen(), phone.shows("Ga Côn Minh\n中文参考名：昆明站"));
    Intent result = confirm(phone);
    // The name passed in comes back unchanged; nameVi, nameZh, address and city come from the
    // geocoder entries.
    assertEquals("昆明", result.getStringExtra("name"));
    assertEquals("Ga Côn Minh", result.getStringExtra("nameVi"));
    assertEquals("昆明站", result.getStringExtra("nameZh"));
    assertEquals("Ga Côn Minh, Côn Minh, Vân Nam", result.getStringExtra("address"));
    assertEquals("Côn Minh", result.getStringExtra("city"));
  }

  @Test public void layersZoomSpeechBrowsingAndTheFormToggle() {
    Phone phone = member().launch(picker());
    phone.map(21.0287, 105.8542, null).expect("地图来源：Google Maps");
    phone.tap("平面地图").tap("＋");
    // The road layer and one zoom step show in the map's description, with the marker named from
    // the coordinates.
    assertTrue(phone.screen(), phone.shows("[map: road map at 21.028700, 105.854200, zoom 17; marker Điểm 21.03 Bắc 105.85 Đông at 21.028700, 105.854200]"));
    ShadowTextToSpeech.reset();  // a phone whose speech engine has no Vietnamese voice
    phone.tap("朗读越南语").expect("越南语朗读暂不可用");
    ShadowTextToSpeech.addLanguageAvailability(new Locale("vi", "VN"));
    phone.tap("朗读越南语");
    // Once vi-VN is available the Vietnamese name is spoken, not the Chinese label.
    assertEquals(List.of("Điểm 21.03 Bắc 105.85 Đông"), phone.spoken);
    phone.tap("浏览谷歌地图");
    // Browsing opens a Google Maps search for the point in the browser, the comma encoded as %2C.
    assertEquals("android.intent.action.VIEW https://www.google.com/maps/search/?api=1&query=21.0287%2C105.8542 package=com.android.browser", last(phone.sent));
    phone.type("搜索地点", "Hà");  // editing a field hides the map panels until done
    assertFalse(phone.screen(), phone.shows("[map"));
    phone.tap("完成输入，显示地图");
    assertTrue(phone.shows("[map") && phone.shows("[收起地图，方便填写]"));
    phone.tap("收起地图，方便填写");
    assertFalse(phone.shows("[map"));
    assertTrue(phone.tap("显示地图").shows("[map"));
  }

  @Test public void chatLocationFromAFixOpensItsMapDialog() {
    Phone phone = member().launch(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)  // as FleetActivity contacts a driver
        .putExtra("companyId", "bus:" + UUID.randomUUID() + ":" + UUID.randomUUID()).putExtra("contactName", "Minh"));
    phone.tap("发送位置").tap("获取当前位置");
    // Getting the location asks for permission first; Phone.location grants it and supplies a 5 m
    // fix.
    assertTrue(phone.shows("-- permission request"));
    phone.location(21.0251, 105.8412).expect("地图来源：Google Maps");
    phone.tap("确认位置").tap("确认使用此点").expect("确认发送位置");
    assertTrue(phone.screen(), phone.shows("Điểm 21.03 Bắc 105.84 Đông\n21.025100, 105.841200"));
    phone.tap("查看地图").expect("定位点位");
    WebView web = find(phone.dialog().getWindow().getDecorView(), WebView.class);
    // The dialog's map starts as t=k at zoom 15 with hl=vi; the ampersands read &amp; because the
    // URL sits inside HTML.
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("q=21.0251,105.8412&amp;t=k&amp;z=15&amp;hl=vi"));
    phone.tap("平面地图").tap("＋");
    // Plain map and one zoom step switch it to t=m at zoom 16.
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("t=m&amp;z=16"));
    phone.tap("导航去这里").tap("谷歌地图 · 驾车");
    // Driving navigation targets the Google Maps app package with the point as destination.
    assertEquals("android.intent.action.VIEW https://www.google.com/maps/dir/?api=1&destination=21.0251%2C105.8412"
        + "&travelmode=driving&dir_action=navigate package=com.google.android.apps.maps", last(phone.sent));
  }

  static <T extends View> T find(View view, Class<T> type) {
    // Depth-first in child order, the root included; the first view of the type wins, and null
    // means none.
    if (type.isInstance(view)) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** Taps the button in the card headed by this text (the station forms' buttons read alike; Phone.tap takes the first). */
  static Phone tapIn(Phone phone, String heading, String button) {
    // The heading's parent is taken as the card and the button is searched only inside it; a
    // missing heading or button makes the chain throw NullPointerException.
    labelled((View) labelled(phone.activity().getWindow().getDecorView(), heading).getParent(), button).performClick();
    return phone.idle();
  }

  static View labelled(View view, String text) {
    // Like find, but matches a TextView whose whole text equals the label, untrimmed.
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = labelled(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  @Test public void driverPicksOriginAndStopAndTheRouteMapNavigatesToOne() throws Exception {
    Phone phone = new Phone();
    // A six-character random suffix keeps vehicle and route names unique, so the later search
    // finds this route alone.
    String email = Accounts.member(phone), place = UUID.randomUUID().toString().substring(0, 6);
    String driver = FleetRulesTest.server().openSession(FleetRulesTest.server().byEmail(email));
    JSONObject profile = FleetRulesTest.profile(driver, "M-" + place, 3, "Sầm Sơn " + place, "10:00");
    profile.getJSONArray("routes").getJSONObject(0).remove("stationDetails");  // the stops' points come from the picks below
    FleetRulesTest.submit(driver, profile);  // the vehicle's papers, as 人车证件审核 sends them
    Accounts.tap(phone, "司机与车辆", "路线管理", "地图选择出发地");
    // The origin is picked with a bare map tap, so its marker carries the coordinate name.
    confirm(phone.map(21.0287, 105.8542, null).expect("地图来源"));
    confirm(tapIn(phone.expect("2 · Bắc Ninh"), "2 · Bắc Ninh", "在 Google 地图上选点").map(21.1861, 106.0763, null).expect("地图来源"));
    phone.tap("保存并提交审核").tap("确认提交").expect("已提交审核");
    JSONObject application = FleetRulesTest.call(driver, "/v1/fleet/applications", null).getJSONArray("items").getJSONObject(0);
    // The first listed application is approved by a second member before the route is searched
    // for.
    FleetRulesTest.review(FleetRulesTest.member("Ada", true), application, "approve");
    Accounts.tap(phone, "首页路线", "查找乘车路线").type("搜索出发地、目的地或站点", place);
    Accounts.tap(phone, "站点时间与地图", "查看内嵌 Google 地图").expect("marker");
    // Markers are numbered by stop and joined by a dashed line.
    assertTrue(phone.screen(), phone.shows("marker 1 · Điểm 21.03 Bắc 105.85 Đông at 21.028700, 105.854200; "
        + "marker 2 · Bắc Ninh at 21.186100, 106.076300; dashed line through 2 points"));
    phone.tap("导航到站点").tap("2 · Bắc Ninh").tap("谷歌地图 · 驾车");
    assertEquals("android.intent.action.VIEW https://www.google.com/maps/dir/?api=1&destination=21.1861%2C106.0763"
        + "&travelmode=driving&dir_action=navigate package=com.google.android.apps.maps", last(phone.sent));
  }

  @Test public void routeMapLocatesMeBrowsesAndOpensLocationSettings() throws Exception {
    JSONArray stations = new JSONArray().put(new JSONObject().put("name", "A").put("lat", 21.0).put("lng", 105.8))
        .put(new JSONObject().put("name", "B").put("lat", JSONObject.NULL).put("lng", JSONObject.NULL))
        .put(new JSONObject().put("name", "C").put("lat", 21.1).put("lng", 105.9));
    Phone phone = new Phone().launch(new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class).putExtra("stations", stations.toString()));
    assertTrue(phone.screen(), phone.shows("尚未标注位置的站点：1"));  // the gap breaks the dashed line: no segment of two stops
    assertTrue(phone.shows("marker 1 · A at 21.000000, 105.800000; marker 3 · C at 21.100000, 105.900000]"));
    phone.tap("获取当前位置").location(21.02, 105.84);
    // The phone's fix is 5 m accurate, drawn as a 5 m circle and stated as the estimated error.
    assertTrue(phone.screen(), phone.shows("; marker 手机定位 at 21.020000, 105.840000; circle of 5 m at 21.020000, 105.840000]"));
    assertTrue(phone.shows("精确位置权限\n预估误差半径 5米"));
    phone.tap("浏览谷歌地图");
    // With a fix on the map, browsing searches around the fix rather than the stations.
    assertEquals("android.intent.action.VIEW https://www.google.com/maps/search/?api=1&query=21.02%2C105.84 package=com.android.browser", last(phone.sent));
    phone.tap("定位设置").tap("打开手机定位开关");
    // The two settings entries send the location-source settings intent and the app's details
    // page.
    assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", last(phone.sent));
    phone.tap("定位设置").tap("应用位置权限 / 精确位置");
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.veldario.buspassenger", last(phone.sent));
  }
}
