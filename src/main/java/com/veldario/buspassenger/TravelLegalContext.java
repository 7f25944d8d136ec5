/*
 * Derives a context key as hex SHA-256 over an account, a generation and document identifiers. It
 * also tests whether a stored receipt matches a hash under a well-formed key.
 */
package com.veldario.buspassenger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class TravelLegalContext {
 /** SHA-256 over length-prefixed parts; null when the generation is not positive or any part is missing. */
 static String key(String account,int generation,String scope,String document,String version,String hash){
  if(generation<=0)return null;StringBuilder c=new StringBuilder();
  for(String v:new String[]{account,String.valueOf(generation),scope,document,version,hash}){
   // Each part is written as its length, a colon and the value, so part boundaries cannot shift.
   // For example, "ab","c" gives 2:ab1:c, while "a","bc" gives 1:a2:bc.
   if(v==null||v.isEmpty())return null;c.append(v.length()).append(':').append(v);
  }
  try{byte[] d=MessageDigest.getInstance("SHA-256").digest(c.toString().getBytes(StandardCharsets.UTF_8));
   StringBuilder out=new StringBuilder();for(byte b:d)out.append(String.format(Locale.ROOT,"%02x",b&255));
   return out.toString();
  }catch(Exception e){return null;}
 }

 static boolean matches(String key,String receipt,String hash){
  // Requires a 64-digit lowercase hex key and a non-empty hash equal to the receipt.
  return key!=null&&key.matches("[a-f0-9]{64}")&&hash!=null&&!hash.isEmpty()&&hash.equals(receipt);
 }
}
