/*
 * Stores entries in one SharedPreferences string holding a JSON object keyed by context key; each
 * entry holds the receipt hash and the time it was remembered. read returns an empty object when
 * the stored text is over 262,144 characters, has more than 512 entries, or fails to parse. A bad
 * store therefore reads as empty instead of failing.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

/** Remembers verified legal reading receipts per context key, capped by entry count and stored size. */
final class TravelLegalReadMemory {
 private final SharedPreferences prefs;
 TravelLegalReadMemory(Context context){prefs=context.getSharedPreferences("travel-legal-reading-v1",Context.MODE_PRIVATE);}
 private JSONObject read(){try{String raw=prefs.getString("contexts","{}");if(raw.length()>262_144)return new JSONObject();
   JSONObject result=new JSONObject(raw);return result.length()<=512?result:new JSONObject();}catch(Exception e){return new JSONObject();}}
 boolean contains(String key,String hash){
  JSONObject item=key==null?null:read().optJSONObject(key);
  return item!=null&&TravelLegalContext.matches(key,item.optString("receipt"),hash);
 }
 /**
  * Passing hash as both the receipt and the hash means only a well-formed key with a non-empty
  * hash is stored. Remembering an existing key replaces its entry with a fresh time.
  */
 void remember(String key,String hash){if(!TravelLegalContext.matches(key,hash,hash))return;
  try{JSONObject items=read();items.put(key,new JSONObject().put("receipt",hash).put("time",System.currentTimeMillis()));
   ArrayList<String> names=new ArrayList<>();items.keys().forEachRemaining(names::add);
   // Oldest entries are dropped first until the limits hold.
   names.sort((a,b)->Long.compare(items.optJSONObject(a)==null?0:items.optJSONObject(a).optLong("time"),
    items.optJSONObject(b)==null?0:items.optJSONObject(b).optLong("time")));
   while(items.length()>512||items.toString().length()>262_144)items.remove(names.remove(0));
   // The whole object is rewritten on each call; any failure leaves the stored value unchanged
   // without reporting an error.
   prefs.edit().putString("contexts",items.toString()).apply();
  }catch(Exception ignored){}
 }
}
