/*
 * Runs the account screen: a first-run language welcome, the signed-out login, registration and
 * password-recovery forms, and, for a signed-in user opened with the manageAccount extra, the
 * account management pages. Each page is rebuilt through inherited view helpers, and forms post to
 * the account transport through task, whose failures reach error. A successful login or
 * registration saves the returned native session, records the email and finishes with RESULT_OK.
 * The mode, busy, languageFields, languageConsent and privateInputs state is shared across
 * rebuilds: it drives back handling, blocks re-entry during requests, carries typed values across
 * a language switch and blanks password and code fields whenever a page is replaced.
 */
package com.veldario.buspassenger;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class NativeAccountActivity extends NativeScreen {
 private static final int TEXT=InputType.TYPE_CLASS_TEXT, EMAIL=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, PASS=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD;
 /**
  * mode is one of "welcome", "login", "register" or "recovery" and decides what onBackPressed
  * does; languageConsent is the current form's terms box, or null when the form has none.
  */
 private String mode="login"; private CheckBox languageConsent;
 /**
  * Set only by formBusy; the signed-out form handlers and onBackPressed return early while it is
  * true.
  */
 private volatile boolean busy;
 /**
  * Keyed by stable names (name, email, password, code, confirm) rather than by hint text, so
  * values survive a rebuild in which every hint is retranslated.
  */
 private final java.util.Map<String,EditText> languageFields=new java.util.LinkedHashMap<>();
 /**
  * Password and verification-code fields of the current page; wipe blanks them and forgets them.
  */
 private final java.util.List<EditText> privateInputs=new java.util.ArrayList<>();
 /**
  * Each language button stores its code and calls welcome again, so the page redraws in the chosen
  * language; names[i] pairs with AccountWelcomePolicy.LANGUAGES[i], so both must keep the same
  * order.
  */
 private void welcome() {
  wipe(); mode="welcome"; page("先选择界面语言"); refreshBack();
  label("Language · Ngôn ngữ · 语言",14); label("语言会立即应用，也可在“我的 → 设置 → 语言”中修改。",14);
  String[] names={t("跟随系统"),"Tiếng Việt","中文","English","Tiếng Việt / 中文"};
  String current=AppLanguage.preference(this);
  for(int i=0;i<names.length;i++){
   // A null tag on non-current buttons lets theme.style drop the primary look left from an earlier
   // selection.
   String code=AccountWelcomePolicy.LANGUAGES[i];Button b=button(names[i],()->{getSharedPreferences("settings",MODE_PRIVATE).edit().putString("language",code).apply();welcome();});b.setSelected(code.equals(current));b.setTag(code.equals(current)?"primary":null);theme.style(b);}
  label("选择语言后，可以注册、登录或先浏览。",16);label("查看路线、联系司机、管理自己的行程。",14);
  Button login=button("继续登录",()->completeWelcome("login"));login.setTag("primary");theme.style(login);
  button("新用户注册",()->completeWelcome("register"));button("跳过，直接浏览",this::skipWelcome);
 }
 /**
  * Stores the welcome policy version so onCreate can skip the welcome next time, then leaves with
  * RESULT_CANCELED and no session.
  */
 private void skipWelcome(){getSharedPreferences("settings",MODE_PRIVATE).edit().putInt(AccountWelcomePolicy.KEY,AccountWelcomePolicy.VERSION).apply();wipe();setResult(RESULT_CANCELED);finish();}
 private void completeWelcome(String destination){getSharedPreferences("settings",MODE_PRIVATE).edit().putInt(AccountWelcomePolicy.KEY,AccountWelcomePolicy.VERSION).apply();form(destination);}
 /**
  * Expects the first child of root to be a header whose first child is the back button; if that
  * shape is absent it silently does nothing.
  */
 private void refreshBack(){View header=root.getChildAt(0);View back=header instanceof ViewGroup?((ViewGroup)header).getChildAt(0):null;if(back instanceof Button)((Button)back).setText(t("返回"));}
 private void languagePicker(String destination){
  if(busy)return; String[] labels={t("跟随系统"),"Tiếng Việt","中文","English","Tiếng Việt / 中文"};
  // indexOf gives -1 when the stored preference is not in the list, which leaves no item checked
  // in the dialog.
  int checked=java.util.Arrays.asList(AccountWelcomePolicy.LANGUAGES).indexOf(AppLanguage.preference(this));
  QmxTheme.dialog(this).setTitle("Language · Ngôn ngữ · 语言").setSingleChoiceItems(labels,checked,(dialog,which)->{
   if(busy)return;
   getSharedPreferences("settings",MODE_PRIVATE).edit().putString("language",AccountWelcomePolicy.LANGUAGES[which]).apply();dialog.dismiss();
   // Keep what was typed while the form is rebuilt in the new language
   java.util.Map<String,String> entered=new java.util.LinkedHashMap<>();
   // Values are copied before form runs, because form clears languageFields and replaces every
   // field view.
   for(java.util.Map.Entry<String,EditText> entry:languageFields.entrySet())entered.put(entry.getKey(),entry.getValue().getText().toString());
   boolean accepted=languageConsent!=null&&languageConsent.isChecked();form(destination);
   // form is rebuilt with the same mode, so the same keys come back; the containsKey check simply
   // skips any that do not.
   for(java.util.Map.Entry<String,String> entry:entered.entrySet())if(languageFields.containsKey(entry.getKey()))languageFields.get(entry.getKey()).setText(entry.getValue());
   // Clearing the map drops the temporary copies of any typed password or code.
   if(languageConsent!=null)languageConsent.setChecked(accepted);entered.clear();
  }).setNegativeButton(t("取消"),null).show();
 }
 private void wipe(){for(EditText value:privateInputs)value.setText("");privateInputs.clear();}
 private EditText secret(String hint){EditText value=input(hint,"",PASS);privateInputs.add(value);return value;}
 /**
  * Field set by mode: name and terms only on register; code, its send button and confirm on
  * register and recovery; login has just email and password.
  */
 private void form(String m){
  wipe(); languageFields.clear();languageConsent=null;mode=m; page(m.equals("login")?"使用七芒星账户登录出行":m.equals("register")?"注册七芒星账户":"找回密码");
  refreshBack();button("Language · Ngôn ngữ · 语言",()->languagePicker(m)).setTextSize(13);label("登录不自动启用业务，首次使用需本人确认。",14);
  // Every view added after this index is moved into one card by groupFields.
  int fieldsStart=body.getChildCount();
  EditText name=m.equals("register")?input("姓名","",TEXT):null;
  // Prefilled with the last email saved by remember.
  EditText email=input("邮箱", getSharedPreferences("account-history",MODE_PRIVATE).getString("last",""),EMAIL);
  EditText code=m.equals("login")?null:input("邮箱验证码","",InputType.TYPE_CLASS_NUMBER);
  if(m.equals("login"))recentEmails(email);
  // The button is given an empty action first because its own listener refers to send, which
  // cannot be used in its own initializer; no session token is sent because the user is signed
  // out, and a failure reaches error, which clears busy.
  if(code!=null){privateInputs.add(code);Button send=button("发送验证码",()->{});send.setOnClickListener(view->{if(busy)return;String target=val(email).toLowerCase(Locale.ROOT);formBusy(true);task(send,()->NativeAccountTransport.call("email/send","POST",data("email",target,"purpose",m.equals("register")?"register":"recovery"),null),r->{formBusy(false);notice.setText(t("验证码已发送，请查看邮箱。"));});});}
  EditText pass=secret(m.equals("login")?"密码":"新密码（10—128位）");
  EditText pass2=m.equals("login")?null:secret("确认密码");
  CheckBox terms=m.equals("register")?check("已阅读并同意服务条款与隐私政策"):null;
  // Only fields registered here survive a language switch.
  if(name!=null)languageFields.put("name",name);languageFields.put("email",email);languageFields.put("password",pass);if(code!=null)languageFields.put("code",code);if(pass2!=null)languageFields.put("confirm",pass2);languageConsent=terms;
  groupFields(fieldsStart);
  Button action=button(m.equals("login")?"登录":m.equals("register")?"注册":"重设密码",()->{});action.setTag("primary");theme.style(action);ViewGroup.MarginLayoutParams actionLayout=(ViewGroup.MarginLayoutParams)action.getLayoutParams();actionLayout.topMargin=dp(20);actionLayout.bottomMargin=dp(10);action.setLayoutParams(actionLayout);
  action.setOnClickListener(v->{
   if(busy)return;
   String e=val(email).toLowerCase(Locale.ROOT),p=pass.getText().toString();
   if(!e.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")||p.isEmpty()||(pass2!=null&&(!p.equals(pass2.getText().toString())||p.length()<10||p.length()>128))||(terms!=null&&!terms.isChecked())){notice.setText(t("请检查必填资料、密码与条款确认。"));return;}
   String display=name==null?"":val(name),digits=code!=null?val(code):"";
   formBusy(true);
   // Login is one call; register and recovery first verify the email code to get a
   // verificationToken, then post it with the password. Recovery success returns to the login form
   // with a notice; the others save nativeSession, remember the email, blank secrets and finish
   // with RESULT_OK.
   task(action,()->{ if(m.equals("login"))return NativeAccountTransport.call("login","POST",data("identifier",e,"password",p,"deviceName","七芒星出行 Android","deviceType","mobile"),null); JSONObject verified=NativeAccountTransport.call("email/verify","POST",data("email",e,"code",digits,"purpose",m.equals("register")?"register":"recovery"),null); return NativeAccountTransport.call(m.equals("register")?"register":"password/reset","POST",m.equals("register")?data("email",e,"displayName",display,"password",p,"verificationToken",verified.getString("verificationToken"),"registrationSource","main","deviceName","七芒星出行 Android","deviceType","mobile"):data("password",p,"verificationToken",verified.getString("verificationToken")),null);},r->{formBusy(false); if(m.equals("recovery")){form("login");notice.setText(t("密码已更新，请登录。"));return;} api.session.save(r.getString("nativeSession")); remember(e); wipe(); setResult(RESULT_OK); finish();});
  });
  if(!m.equals("login"))button("返回登录",()->{if(!busy)form("login");});else{button("注册七芒星账户",()->{if(!busy)form("register");});button("找回密码",()->{if(!busy)form("recovery");});}
  legalLinks();
 }
 private void formBusy(boolean value){
  // Sets the flag and disables or re-enables every input in the page body.
  busy=value;enableControls(body,!value);
 }
 private void enableControls(View view,boolean enabled){
  // Recurses through groups so fields moved into the card by groupFields are reached too.
  if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int index=0;index<group.getChildCount();index++)enableControls(group.getChildAt(index),enabled);return;}
  // CheckBox is a Button subclass in Android, so the terms box is toggled as well; spinners are
  // not touched.
  if(view instanceof EditText||view instanceof Button)view.setEnabled(enabled);
 }
 @Override protected void error(Exception e){
  // Clears busy first so any failed request leaves the form usable.
  formBusy(false);
  // Codes starting with BUS_ go to the inherited handler; others are mapped to a message key with
  // the HTTP status, or 0, and IOException becomes "network".
  if(e instanceof BusApi.ApiException&&((BusApi.ApiException)e).code.startsWith("BUS_"))super.error(e);
  else{String key=e instanceof BusApi.ApiException?((BusApi.ApiException)e).code:e instanceof IOException?"network":"unknown";notice.setText(t(NativeAccountErrors.key(key,e instanceof BusApi.ApiException?((BusApi.ApiException)e).status:0)));}
 }
 private void groupFields(int start){
  LinearLayout group=new LinearLayout(this);group.setOrientation(LinearLayout.VERTICAL);group.setPadding(dp(16),dp(8),dp(16),dp(16));group.setTag("card");
  // Removing at the same index shifts the next child into place, so the loop moves each trailing
  // view in order until the body is back to start children.
  while(body.getChildCount()>start){View child=body.getChildAt(start);body.removeViewAt(start);group.addView(child);}
  body.addView(group,new LinearLayout.LayoutParams(-1,-2));theme.style(group);
 }
 private void recentEmails(EditText email){
  // Keeps at most five distinct non-empty entries; a malformed stored list is ignored, keeping
  // only what was read before the error.
  java.util.List<String>emails=new java.util.ArrayList<>();try{org.json.JSONArray stored=new org.json.JSONArray(getSharedPreferences("account-history",MODE_PRIVATE).getString("emails","[]"));for(int index=0;index<stored.length()&&emails.size()<5;index++){String item=stored.optString(index);if(!item.isEmpty()&&!emails.contains(item))emails.add(item);}}catch(Exception ignored){}
  // Falls back to the single last email when the list yields nothing; with neither, no button is
  // added.
  String last=getSharedPreferences("account-history",MODE_PRIVATE).getString("last","");if(emails.isEmpty()&&!last.isEmpty())emails.add(last);
  if(emails.isEmpty())return;Button recent=button("最近登录邮箱",()->{});recent.setTextSize(13);
  recent.setOnClickListener(v->{
   if(busy)return;
   QmxTheme.dialog(this).setTitle(t("最近登录邮箱")).setItems(emails.toArray(new String[0]),(dialog,which)->{
    // Choosing a different address blanks the password and code fields so nothing typed for one
    // account is sent with another.
    if(busy)return;if(!val(email).equals(emails.get(which)))for(EditText value:privateInputs)value.setText("");email.setText(emails.get(which));
   }).setNeutralButton(t("清除邮箱记录"),(dialog,which)->{
    // Clears the whole account-history store, both the list and the last email, and hides the
    // button.
    if(busy)return;getSharedPreferences("account-history",MODE_PRIVATE).edit().clear().apply();emails.clear();email.setText("");for(EditText value:privateInputs)value.setText("");recent.setVisibility(android.view.View.GONE);
   }).setNegativeButton(t("取消"),null).show();
  });
 }
 private void legalLinks(){
  LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);
  LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2);layout.topMargin=dp(16);body.addView(row,layout);
  String[]labels={"隐私政策","服务条款"},keys={"privacy","terms"};
  for(int index=0;index<labels.length;index++){
   // Two equal-weight buttons share the row; wrapping up to four lines keeps long translated
   // labels readable.
   String key=keys[index];Button link=new Button(this);link.setText(t(labels[index]));theme.style(link);link.setTextSize(12);link.setSingleLine(false);link.setMaxLines(4);link.setEllipsize(null);LinearLayout.LayoutParams item=new LinearLayout.LayoutParams(0,-2,1);item.setMargins(dp(3),0,dp(3),0);row.addView(link,item);link.setOnClickListener(v->{if(!busy)LegalActivity.open(this,key);});
  }
 }
 /**
  * Builds a most-recent-first list capped at five without duplicates: old [b,a,c,d,e] with value a
  * gives [a,b,c,d,e]; old [b,c,d,e,f] gives [a,b,c,d,e]. Any parse or write error leaves history
  * unchanged.
  */
 private void remember(String value){try{org.json.JSONArray old=new org.json.JSONArray(getSharedPreferences("account-history",MODE_PRIVATE).getString("emails","[]"));org.json.JSONArray items=new org.json.JSONArray();items.put(value);for(int index=0;index<old.length()&&items.length()<5;index++)if(!value.equals(old.getString(index)))items.put(old.getString(index));getSharedPreferences("account-history",MODE_PRIVATE).edit().putString("last",value).putString("emails",items.toString()).apply();}catch(Exception ignored){}}
 private void manage() {
  // Fetches the signed-in user with the session token and builds the menu only once the reply
  // arrives.
  wipe(); page("账户与安全"); task(null,() -> NativeAccountTransport.call("me","GET",null,api.session.token()),r -> {
   JSONObject u=r.getJSONObject("user"); label(u.optString("displayName")+"\n"+u.optString("email"),18);
   button("修改个人资料",()->profile(u)); button("修改手机号",()->phone(u)); button("修改登录邮箱",this::email);
   button("修改密码",this::password);button("通知偏好",this::notifications);button("撤回翻译同意",()->call("/v1/translation/consent",data("choice","revoke","policyVersion",TranslationPreview.POLICY),x->notice.setText(t("已撤回翻译同意"))));
   button("注销范围与出行业务状态",()->startActivity(new android.content.Intent(this,MembershipActivity.class)));button("隐私政策",()->LegalActivity.open(this,"privacy"));button("服务条款",()->LegalActivity.open(this,"terms"));
  });
 }
 private void phone(JSONObject currentUser){
  wipe();page("修改手机号");Spinner code=select("国家区号",new String[]{"+84 Việt Nam","+86 中国"});
  // Picks +86 when the stored phone starts with it, otherwise +84; the local part drops the first
  // three characters, matching the two-digit codes offered.
  String currentPhone=currentUser.optString("phone","");code.setSelection(currentPhone.startsWith("+86")?1:0);
  EditText local=input("手机号",currentPhone.startsWith("+")?currentPhone.substring(3):currentPhone,InputType.TYPE_CLASS_PHONE);
  EditText currentPassword=secret("当前密码");Button save=button("保存",()->{});
  save.setOnClickListener(v->{
   // "(090) 123-4567" under +84 loses spaces, brackets and dashes to "0901234567", drops the
   // leading zero to "901234567" and becomes "+84901234567", whose eleven digits pass the 9–15
   // check.
   String digits=val(local).replaceAll("[\\s()-]","");if(digits.startsWith("0"))digits=digits.substring(1);String phone=(code.getSelectedItemPosition()==0?"+84":"+86")+digits;String verifiedPassword=currentPassword.getText().toString();
   if(!phone.matches("\\+[0-9]{9,15}")||verifiedPassword.isEmpty()){notice.setText(t("请检查必填资料、密码与条款确认。"));return;}
   // The password field is cleared before the request, so it is gone even if the call fails.
   currentPassword.setText("");task(save,()->NativeAccountTransport.call("profile/phone","POST",data("phone",phone,"currentPassword",verifiedPassword),api.session.token()),r->manage());
  });
 }
 private void email() {
  wipe(); page("修改登录邮箱"); EditText e=input("新邮箱","",EMAIL); EditText c=input("邮箱验证码","",InputType.TYPE_CLASS_NUMBER); EditText p=secret("当前密码"); privateInputs.add(c);
  // The single-element array lets the listener update the resend time; the wait is at least 60
  // seconds or the server's resendAfter if larger, so 90 gives 90000 ms.
  final long[] nextSend={0};Button sendCode=button("发送验证码",()->{});
  sendCode.setOnClickListener(v->{
   if(System.currentTimeMillis()<nextSend[0])return;String target=val(e).toLowerCase(Locale.ROOT);
   task(sendCode,()->NativeAccountTransport.call("email/send","POST",data("email",target,"purpose","change_email"),api.session.token()),r->{nextSend[0]=System.currentTimeMillis()+Math.max(60,r.optInt("resendAfter",60))*1000L;notice.setText(t("验证码已发送，请查看邮箱。"));});
  });
  Button b=button("保存新登录邮箱",()->{}); b.setOnClickListener(v->{
   String target=val(e).toLowerCase(Locale.ROOT),verification=val(c),password=p.getText().toString(),session=api.session.token();
   // The code must be exactly six digits; otherwise nothing happens and no notice is shown.
   if(password.isEmpty()||!verification.matches("[0-9]{6}"))return;
   p.setText("");c.setText("");
   // The token is captured before verifying and compared afterwards; if another session became
   // active meanwhile, the email change is aborted instead of posted.
   task(b,()->{JSONObject proof=NativeAccountTransport.call("email/verify","POST",data("email",target,"code",verification,"purpose","change_email"),session);if(!java.util.Objects.equals(session,api.session.token()))throw new Exception("Account changed");return NativeAccountTransport.call("profile/email","POST",data("newEmail",target,"currentPassword",password,"verificationToken",proof.getString("verificationToken")),session);},r->{api.session.save(r.getString("nativeSession"));remember(target);manage();});
  });
 }
 /**
  * Saves name and tagline together, then returns to the management menu.
  */
 private void profile(JSONObject u){ page("个人信息"); EditText n=input("姓名",u.optString("displayName"),TEXT),g=input("个人介绍",u.optString("tagline"),TEXT); Button b=button("保存",()->{}); b.setOnClickListener(v->task(b,()->NativeAccountTransport.call("profile/identity","PATCH",data("displayName",val(n),"tagline",val(g)),api.session.token()),r->manage())); }
 /**
  * Uses the same 10–128 and match rule as registration, and on success stores the nativeSession
  * returned.
  */
 private void password(){ page("修改密码"); EditText curr=secret("当前密码"); EditText n=secret("新密码（10—128位）"),n2=secret("确认密码"); Button b=button("确认修改",()->{}); b.setOnClickListener(v->{ String np=n.getText().toString(),currentPassword=curr.getText().toString(); if(np.equals(n2.getText().toString())&&np.length()>=10&&np.length()<=128)task(b,()->NativeAccountTransport.call("password/change","POST",data("currentPassword",currentPassword,"newPassword",np),api.session.token()),r->{api.session.save(r.getString("nativeSession"));wipe();manage();});else notice.setText(t("请检查必填资料、密码与条款确认。")); }); }
 /**
  * keys[i] pairs with labels[i]; a setting missing from the reply shows unchecked, and saving
  * sends all four values.
  */
 private void notifications(){ page("通知偏好"); task(null,()->NativeAccountTransport.call("settings","GET",null,api.session.token()),r->{ JSONObject s=r.getJSONObject("settings"); String[] keys={"serviceNotifications","chatNotifications","businessNotifications","marketingNotifications"}; String[] labels={"服务通知","聊天通知","业务通知","推广通知"}; CheckBox[] boxes=new CheckBox[4]; for(int i=0;i<4;i++){boxes[i]=check(labels[i]);boxes[i].setChecked(s.optBoolean(keys[i]));} Button b=button("保存",()->{}); b.setOnClickListener(v->{ JSONObject body=new JSONObject(); try{for(int i=0;i<4;i++)body.put(keys[i],boxes[i].isChecked());}catch(Exception ignored){} task(b,()->NativeAccountTransport.call("settings","PATCH",body,api.session.token()),x->manage()); }); }); }
 /**
  * Ignored while busy; signed in finishes with RESULT_OK; welcome and login use normal back;
  * register and recovery return to login.
  */
 @Override public void onBackPressed(){if(busy)return;if(api.session.token()!=null){wipe();setResult(RESULT_OK);finish();}else if(mode.equals("welcome")||mode.equals("login"))super.onBackPressed();else form("login");}
 @Override public void onCreate(Bundle s){
  super.onCreate(s);
  // Management opens only with both a session and the manageAccount extra; otherwise the welcome
  // shows when the policy requires it, else the login form.
  if(api.session.token()!=null&&getIntent().getBooleanExtra("manageAccount",false))manage();
  else if(AccountWelcomePolicy.required(getSharedPreferences("settings",MODE_PRIVATE).getInt(AccountWelcomePolicy.KEY,0),api.session.token()!=null))welcome();
  else form("login");
 }
 /**
  * Blanks any remaining password and code fields before the screen is torn down.
  */
 @Override protected void onDestroy(){wipe();super.onDestroy();}
}
