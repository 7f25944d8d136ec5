/*
 * Turns a phone number or a WeChat link into a normalized link, and checks WeChat IDs. Anything
 * outside the accepted patterns yields null or false.
 */
package com.veldario.buspassenger;

import java.net.URI;

/** Validates Zalo and WeChat contact data and builds safe links from it. */
final class TravelContactLinks {
 static String zalo(String phone){
  if(phone==null)return null;String p=phone.trim().replaceAll("[\\s()-]","");
  return p.matches("\\+?[0-9]{8,15}")?"https://zalo.me/"+p.replaceFirst("^\\+",""):null;
 }
 static String wechat(String link){
  try{
   URI u=new URI(link.trim());
   // A null link throws inside the try and returns null. Only https links on weixin.qq.com with no
   // port, user info or query, a path of /r/ followed by 5–256 ID characters, and an optional
   // wechat_redirect fragment pass.
   return "https".equalsIgnoreCase(u.getScheme())&&"weixin.qq.com".equalsIgnoreCase(u.getHost())
    &&u.getPort()==-1&&u.getRawUserInfo()==null&&u.getRawQuery()==null
    &&u.getRawPath().matches("/r/[A-Za-z0-9_-]{5,256}")
    &&(u.getRawFragment()==null||"wechat_redirect".equals(u.getRawFragment()))?
    u.toASCIIString():null;
  }catch(Exception e){return null;}
 }
 static boolean wechatId(String id){return id!=null&&id.matches("[A-Za-z0-9_-]{1,80}");}
}
