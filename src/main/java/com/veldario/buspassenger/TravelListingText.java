/*
 * Derives a listing's display text from its title and description. It provides an automatic title
 * taken from the start of the description, a test for whether a title was derived that way, and a
 * summary that avoids showing the same text twice.
 */
package com.veldario.buspassenger;

final class TravelListingText {
 private TravelListingText(){}

 /** First 90 characters of the trimmed description, without splitting a surrogate pair. */
 static String automaticTitle(String value){
  String text=value==null?"":value.trim();
  int end=Math.min(90,text.length());
  // When the cut falls inside a surrogate pair, end moves back one so the pair is dropped whole.
  // For example, in a 95-character text with an emoji at indices 89–90, the result has 89
  // characters.
  if(end>0&&end<text.length()&&Character.isHighSurrogate(text.charAt(end-1))
    &&Character.isLowSurrogate(text.charAt(end)))end--;
  return text.substring(0,end);
 }

 static boolean generated(String title,String description){
  String name=title==null?"":title.trim();
  String body=description==null?"":description.trim();
  return !name.isEmpty()&&(name.equals(body)||name.equals(automaticTitle(body)));
 }

 static String summary(String title,String description,boolean compact){
  String name=title==null?"":title.trim();
  String body=description==null?"":description.trim();
  if(name.isEmpty())return body;
  if(compact||body.isEmpty())return name;
  // A generated title is dropped in favour of the full body; otherwise the title and body go on
  // two lines. For example, title "Hi" and body "Hi" give "Hi".
  return generated(name,body)?body:name+"\n"+body;
 }
}
