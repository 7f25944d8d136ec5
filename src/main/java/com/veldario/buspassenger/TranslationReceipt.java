/*
 * Computes a SHA-256 fingerprint over a scope and a JSON object of string fields, and checks a
 * translation receipt against it. fingerprint builds a canonical JSON text with sorted keys and
 * values trimmed of Unicode spaces. The same fields in any insertion order, or with different edge
 * whitespace, therefore hash the same. validate recomputes that fingerprint and compares it to the
 * receipt's sourceHash, alongside fixed-value metadata checks and a per-field check of the
 * translated text.
 */
package com.veldario.buspassenger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class TranslationReceipt {
 static String fingerprint(String scope, JSONObject source) throws Exception {
  List<String> keys=new ArrayList<>();
  Iterator<String> names=source.keys();
  while(names.hasNext())keys.add(names.next());
  // Sorting the keys makes the hash independent of the JSONObject's iteration order.
  Collections.sort(keys);
  StringBuilder value=new StringBuilder("{\"fields\":{");
  for(String key:keys){
   // A comma goes before every entry except the first, which is detected by the builder still
   // ending in the opening brace. For example, keys a and b give
   // {"fields":{"a":"x","b":"y"},"scope":"s"}.
   if(value.charAt(value.length()-1)!='{')value.append(',');
   // Strips leading and trailing runs of whitespace, no-break, zero-width no-break, line
   // separator, paragraph separator and Unicode space characters. String.trim alone would not
   // remove all of these.
   String text=source.getString(key).replaceAll("^[\\s\\u00a0\\ufeff\\u2028\\u2029\\u1680\\u2000-\\u200a\\u202f\\u205f\\u3000]+|[\\s\\u00a0\\ufeff\\u2028\\u2029\\u1680\\u2000-\\u200a\\u202f\\u205f\\u3000]+$","");
   value.append(JSONObject.quote(key)).append(':').append(JSONObject.quote(text));
  }
  value.append("},\"scope\":").append(JSONObject.quote(scope)).append('}');
  // Any \/ escapes produced by quoting are turned back into plain slashes before the UTF-8 bytes
  // are hashed.
  byte[] digest=MessageDigest.getInstance("SHA-256").digest(value.toString().replace("\\/","/").getBytes(StandardCharsets.UTF_8));
  StringBuilder result=new StringBuilder();
  // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving 64 characters for
  // the 32-byte digest.
  for(byte item:digest)result.append(String.format(Locale.ROOT,"%02x",item&255));
  return result.toString();
 }
 /**
  * The receipt must contain a fields object, because getJSONObject throws before any other check
  * runs. The method throws on the first failed check and returns normally only when all of them
  * pass.
  */
 static void validate(JSONObject receipt,String scope,JSONObject source,String target) throws Exception {
  JSONObject fields=receipt.getJSONObject("fields");
  // The checks are: fixed schema, policy and provider values; target and source languages; a
  // 64-digit lowercase hex receipt; a sourceHash equal to a fresh fingerprint; a non-empty
  // createdAt; and equal field counts.
  if(receipt.optInt("schemaVersion")!=1||
    !TranslationPreview.POLICY.equals(receipt.optString("policyVersion"))||
    !"qmx-local-translation".equals(receipt.optString("provider"))||
    !target.equals(receipt.optString("targetLanguage"))||
    !Arrays.asList("auto","zh","vi","en").contains(receipt.optString("sourceLanguage"))||
    !receipt.optString("receipt").matches("[a-f0-9]{64}")||
    !fingerprint(scope,source).equals(receipt.optString("sourceHash"))||
    receipt.optString("createdAt").isEmpty()||fields.length()!=source.length())throw new Exception("Invalid translation receipt");
  Iterator<String> names=source.keys();
  while(names.hasNext()){
   String key=names.next();
   // Each source key must map to a String in fields, and a non-blank source value may not become
   // blank. Because the counts already match, a key missing from fields surfaces as an exception
   // from fields.get.
   if(!(fields.get(key) instanceof String)||(!source.getString(key).trim().isEmpty()&&
     fields.getString(key).trim().isEmpty()))throw new Exception("Translation fields mismatch");
  }
 }
}
