// The rules the travel market's jobs rest on: plans, listing texts, consent and terms keys, translation receipts and
// the choice of saved translations, the public service area and contact links. Expected values follow the rules as
// server-api.md states them, worked out by hand or (the sourceHash) with Python's json.dumps.
package com.veldario.buspassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TravelRulesTest {
  static JSONObject point(Object lat, Object lng, String name) throws Exception {
    return new JSONObject().put("latitude", lat).put("longitude", lng).put("name", name).put("address", "").put("city", "");
  }

  static JSONObject plan(JSONObject origin, JSONObject destination, JSONObject... stops) throws Exception {
    return new JSONObject().put("version", 1).put("origin", origin == null ? JSONObject.NULL : origin)
        .put("destination", destination == null ? JSONObject.NULL : destination).put("stops", new JSONArray(Arrays.asList(stops)));
  }

  @Test public void planReadCleansTextAndRejectsTheWholePlanForOneBadPart() throws Exception {
    JSONObject origin = point(21.0, 105.8, "  N\u00f4\u0323i\tB\u00e0i \n ").put("address", "S\u1ed1 1\u202eevil").put("city", "H\u00e0 N\u1ed9i");
    JSONObject read = TravelPlan.read(plan(origin, point(21.2, 105.9, "H\u1ed3 G\u01b0\u01a1m"), point(21.1, 105.85, "Stop")));
    assertEquals("N\u1ed9i B\u00e0i", read.getJSONObject("origin").getString("name")); // tabs and newlines to spaces, NFC
    assertEquals("", read.getJSONObject("origin").getString("address")); // a bidi override empties the text, not the point
    assertEquals(1, read.getJSONArray("stops").length());
    assertNull("latitude as text", TravelPlan.read(plan(point("21.0", 105.8, "A"), null)));
    assertNull("a stop beyond 85 degrees", TravelPlan.read(plan(point(21, 105, "A"), point(22, 106, "B"), point(86, 105, "C"))));
    assertNull("a stop without both ends", TravelPlan.read(plan(point(21, 105, "A"), null, point(21.5, 105, "C"))));
    assertNull("a name with a control character", TravelPlan.read(plan(point(21, 105, "A\u0007"), null)));
    JSONObject[] many = new JSONObject[21];
    Arrays.fill(many, point(21.5, 105, "S"));
    assertNull("21 stops", TravelPlan.read(plan(point(21, 105, "A"), point(22, 106, "B"), many)));
    assertNull("version 2", TravelPlan.read(plan(null, null).put("version", 2)));
    assertEquals(0, TravelPlan.points(TravelPlan.read(plan(null, null))).size());
  }

  @Test public void planDirectionsSplitIntoLinksOfFivePointsThatMeet() throws Exception {
    JSONObject[] stops = new JSONObject[5];
    for (int i = 0; i < 5; i++) stops[i] = point(21 + (i + 1) / 1e6, 105 + (i + 1) / 1e6, "S" + i);
    List<String> links = TravelPlan.directions(plan(point(21, 105, "A"), point(21.000006, 105.000006, "B"), stops));
    assertEquals(Arrays.asList(
        "https://www.google.com/maps/dir/?api=1&travelmode=driving&origin=21.000000%2C105.000000&destination=21.000004%2C105.000004"
            + "&waypoints=21.000001%2C105.000001%7C21.000002%2C105.000002%7C21.000003%2C105.000003",
        "https://www.google.com/maps/dir/?api=1&travelmode=driving&origin=21.000004%2C105.000004&destination=21.000006%2C105.000006"
            + "&waypoints=21.000005%2C105.000005"), links);
    assertTrue("no destination, no directions", TravelPlan.directions(plan(point(21, 105, "A"), null)).isEmpty());
  }

  @Test public void planNavigationOnlyForAPublishedOpenListing() throws Exception {
    assertTrue(TravelPlan.available(new JSONObject().put("status", "published").put("expired", false)));
    assertFalse(TravelPlan.available(new JSONObject().put("status", "hidden")));
    assertFalse(TravelPlan.available(new JSONObject().put("status", "published").put("expired", true)));
    assertFalse(TravelPlan.available(new JSONObject().put("status", "published").put("quotaRestricted", true)));
    assertFalse(TravelPlan.available(new JSONObject().put("status", "published").put("moderation", new JSONObject().put("status", "closed"))));
  }

  @Test public void listingTextMakesATitleWithoutSplittingACharacterAndShowsItOnce() {
    String ninety = "x".repeat(90);
    assertEquals(ninety, TravelListingText.automaticTitle("  " + ninety + "yyy  "));
    String emoji = "x".repeat(89) + "\ud83d\ude95" + "tail";
    assertEquals("x".repeat(89), TravelListingText.automaticTitle(emoji));
    assertTrue(TravelListingText.generated("x".repeat(89), emoji));
    assertFalse(TravelListingText.generated("Taxi", "Taxi to the airport"));
    assertEquals("Taxi\nTaxi to the airport", TravelListingText.summary(" Taxi ", "Taxi to the airport", false));
    assertEquals("Taxi", TravelListingText.summary("Taxi", "Taxi to the airport", true));
    assertEquals("Taxi to the airport", TravelListingText.summary("Taxi to the airport", "Taxi to the airport", false));
    assertEquals("Taxi to the airport", TravelListingText.summary("", "Taxi to the airport", true));
  }

  @Test public void publishConsentAllowsOneSubmissionAtATimeAndNoneAfterClosing() {
    TravelPublishConsent consent = new TravelPublishConsent();
    assertFalse("not agreed", consent.begin());
    consent.agree(true);
    assertTrue(consent.begin());
    consent.agree(false); // frozen while the submission runs
    assertFalse("busy", consent.canSubmit());
    consent.failed();
    assertTrue("agreement kept after a failure", consent.begin());
    assertTrue(consent.accepted());
    assertFalse("accepted only once", consent.accepted());
    TravelPublishConsent closed = new TravelPublishConsent();
    closed.close();
    closed.agree(true);
    assertFalse(closed.begin());
  }

  @Test public void legalContextKeySeparatesItsPartsAndNeedsEachOfThem() {
    String key = TravelLegalContext.key("user", 1, "publish:1", "ab", "c", "hash");
    assertTrue(key.matches("[a-f0-9]{64}"));
    assertEquals(key, TravelLegalContext.key("user", 1, "publish:1", "ab", "c", "hash"));
    assertNotEquals(key, TravelLegalContext.key("user", 1, "publish:1", "a", "bc", "hash"));
    assertNotEquals(key, TravelLegalContext.key("user", 2, "publish:1", "ab", "c", "hash"));
    assertNull(TravelLegalContext.key("user", 0, "publish:1", "ab", "c", "hash"));
    assertNull(TravelLegalContext.key("user", 1, "", "ab", "c", "hash"));
    assertNull(TravelLegalContext.key("user", 1, "publish:1", "ab", null, "hash"));
    assertTrue(TravelLegalContext.matches(key, "2026-01-01T00:00:00Z", "2026-01-01T00:00:00Z"));
    assertFalse(TravelLegalContext.matches(key.toUpperCase(), "t", "t"));
    assertFalse(TravelLegalContext.matches(key, "t", "u"));
    assertFalse(TravelLegalContext.matches(key, "", ""));
  }

  static JSONObject source() throws Exception {
    JSONObject fields = new JSONObject(); // out of key order on purpose
    fields.put("title", "\u3000 Xe 7 ch\u1ed7\u00a0").put("description", "a/b \"q\" \\ x\u0001y\nz").put("area", "").put("extraFees", "\ufeff50k/trip\u2028");
    return fields;
  }

  static JSONObject receipt() throws Exception {
    return new JSONObject().put("schemaVersion", 1).put("policyVersion", "bus-translation-20260921-v1").put("provider", "qmx-local-translation")
        .put("sourceLanguage", "vi").put("targetLanguage", "zh").put("receipt", "ab".repeat(32)).put("createdAt", "2026-09-23T00:00:00Z")
        .put("sourceHash", "f0bc6328db3910d83fb607ecb382bab8590fa1c96629b378ac291a02640b6895")
        .put("fields", new JSONObject().put("title", "7\u5ea7\u8f66").put("description", "\u4e00").put("area", "").put("extraFees", "5\u4e07"));
  }

  @Test public void translationReceiptHashesTheTrimmedSortedFieldsAndChecksEveryPart() throws Exception {
    assertEquals("f0bc6328db3910d83fb607ecb382bab8590fa1c96629b378ac291a02640b6895", TranslationReceipt.fingerprint("listing", source()));
    assertEquals("7db0c759de64bfa2f2c9fbfc3584053dd15f35e9a66e406c6525bcec28a89972",
        TranslationReceipt.fingerprint("chat", new JSONObject().put("body", " hi ")));
    TranslationReceipt.validate(receipt(), "listing", source(), "zh");
    Map<String, JSONObject> broken = new HashMap<>();
    broken.put("provider", receipt().put("provider", "other"));
    broken.put("target", receipt().put("targetLanguage", "en"));
    broken.put("receipt", receipt().put("receipt", "AB".repeat(32)));
    broken.put("hash", receipt().put("sourceHash", "0".repeat(64)));
    broken.put("missing field", receipt().put("fields", receipt().getJSONObject("fields").put("area", (Object) null)));
    broken.put("extra field", receipt().put("fields", receipt().getJSONObject("fields").put("travelRoute", "")));
    broken.put("blank field", receipt().put("fields", receipt().getJSONObject("fields").put("title", " ")));
    broken.put("number field", receipt().put("fields", receipt().getJSONObject("fields").put("area", 1)));
    for (Map.Entry<String, JSONObject> bad : broken.entrySet()) {
      try { TranslationReceipt.validate(bad.getValue(), "listing", source(), "zh"); fail(bad.getKey()); } catch (Exception expected) { /* refused */ }
    }
    try { TranslationReceipt.validate(receipt(), "chat", source(), "zh"); fail("other scope"); } catch (Exception expected) { /* refused */ }
  }

  static TravelSavedTranslation.Variant variant(String source, String target, String title, String description) {
    Map<String, String> fields = new HashMap<>();
    fields.put("title", title);
    fields.put("description", description);
    return new TravelSavedTranslation.Variant(source, target, fields);
  }

  @Test public void savedTranslationFollowsTheChosenLanguageAndSkipsUnusableVariants() {
    TravelSavedTranslation.Variant same = variant("vi", "vi", "T", "D"), japanese = variant("vi", "ja", "T", "D"), empty = variant("vi", "en", " ", "");
    TravelSavedTranslation.Variant zh = variant("vi", "zh", "\u6807\u9898", "\u8bf4\u660e"), en = variant("vi", "en", "Title", "Text");
    List<TravelSavedTranslation.Variant> all = Arrays.asList(same, japanese, empty, en, zh);
    assertNull(TravelTranslationLanguage.choose(all, "original", "zh"));
    assertSame(en, TravelTranslationLanguage.choose(all, "en", "zh"));
    assertSame(zh, TravelTranslationLanguage.choose(all, "auto", "zh"));
    assertSame("an unsupported interface language falls back to zh", zh, TravelTranslationLanguage.choose(all, "auto", "fr"));
    assertSame(zh, TravelTranslationLanguage.choose(all, "auto", "zhvi"));
    assertNull("same language and unknown targets are not translations", TravelTranslationLanguage.choose(Arrays.asList(same, japanese), "vi", "vi"));
    assertNull("an empty rendering", TravelTranslationLanguage.choose(Collections.singletonList(empty), "en", "zh"));
    assertEquals("auto", TravelTranslationLanguage.normalize("fr"));
    assertEquals("auto", TravelTranslationLanguage.normalize(null));
    Map<String, String> original = new HashMap<>();
    original.put("title", "Taxi");
    original.put("description", "Taxi Noi Bai");
    assertEquals("fields equal to the original are left out", "Taxi Nội Bài",
        TravelSavedTranslation.render(variant("en", "vi", "Taxi", "Taxi Nội Bài").fields, original, false));
    original.put("title", "Taxi Noi Bai");
    assertEquals("a title made from the description is left out", "Xe N\u1ed9i B\u00e0i",
        TravelSavedTranslation.render(variant("en", "vi", "Xe", "Xe N\u1ed9i B\u00e0i").fields, original, false));
  }

  @Test public void publicServiceAreaShowsOnlyOpenOffersAtACoarsePoint() {
    assertTrue(PublicServiceArea.visible("offer", "published", false, false, 21.0287, 105.824));
    assertFalse(PublicServiceArea.visible("request", "published", false, false, 21.0287, 105.824));
    assertFalse(PublicServiceArea.visible("offer", "hidden", false, false, 21.0287, 105.824));
    assertFalse(PublicServiceArea.visible("offer", "published", true, false, 21.0287, 105.824));
    assertFalse(PublicServiceArea.visible("offer", "published", false, true, 21.0287, 105.824));
    assertFalse(PublicServiceArea.visible("offer", "published", false, false, "21.0287", 105.824));
    assertFalse(PublicServiceArea.visible("offer", "published", false, false, 91.0, 105.824));
    assertEquals(21.05, PublicServiceArea.coarse(21.0287), 1e-9);
    assertEquals(105.8, PublicServiceArea.coarse(105.824), 1e-9);
    assertEquals(-0.05, PublicServiceArea.coarse(-0.026), 1e-9);
  }

  @Test public void contactLinksAcceptOnlyWellFormedZaloAndWechatDetails() {
    assertEquals("https://zalo.me/84901234567", TravelContactLinks.zalo(" +84 (90) 123-4567 "));
    assertEquals("https://zalo.me/0901234567", TravelContactLinks.zalo("090 123 4567"));
    assertNull(TravelContactLinks.zalo("1234567"));
    assertNull(TravelContactLinks.zalo("+84 90 123 4567 ext 2"));
    assertEquals("https://weixin.qq.com/r/abcDE_-1", TravelContactLinks.wechat("https://weixin.qq.com/r/abcDE_-1"));
    assertEquals("https://weixin.qq.com/r/abcde#wechat_redirect", TravelContactLinks.wechat("https://weixin.qq.com/r/abcde#wechat_redirect"));
    for (String bad : new String[]{"http://weixin.qq.com/r/abcde", "https://weixin.qq.com:443/r/abcde", "https://weixin.qq.com/r/abcd",
        "https://weixin.qq.com/r/abcde?x=1", "https://weixin.qq.com/r/abcde#top", "https://me@weixin.qq.com/r/abcde",
        "https://weixin.qq.com.example/r/abcde", "https://weixin.qq.com/s/abcde", null})
      assertNull(bad, TravelContactLinks.wechat(bad));
    assertTrue(TravelContactLinks.wechatId("driver_7-x"));
    assertFalse(TravelContactLinks.wechatId("driver 7"));
    assertFalse(TravelContactLinks.wechatId("d".repeat(81)));
  }
}
