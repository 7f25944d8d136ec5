package com.veldario.buspassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetActivity extends Activity {
  /**
   * Matches picker results back to selectedStation, which is set just before launching the picker.
   */
  private static final int REQUEST_LOCATION_PICKER = 303;
  interface Done { void accept(JSONObject data) throws Exception; }

/**
 * This order sets the order of the document buttons. Keys missing from the profile are skipped.
 */
private static final String[] IDENTITY_DOCS=new String[]{"id_front","id_back","license"};
  private LinearLayout body;
  private StationForm selectedStation;
  private QmxTheme theme;
  private boolean canReview=false;
  private String verifiedUserId;
  private String managementMode="";


private void reviewIdentity(JSONObject a){
 try{page(w("审核司机身份","Review driver identity","Xét duyệt tài xế"));
  JSONObject p=a.getJSONObject("profile");label(body,p.optString("realName"),20);label(body,status(a.optString("status")),14);
  JSONObject docs=p.optJSONObject("documents"); if(docs!=null)for(String k:IDENTITY_DOCS)if(docs.has(k))button(body,docName(k),()->viewDocument(docs.optString(k)));
  // Document buttons are shown to everyone, but the note and decision actions appear only when
  // RoleRules allows reviewing this owner's application.
  if(!RoleRules.reviewOther(canReview,verifiedUserId,a.optString("owner")))return;
  EditText note=input(body,w("审核备注（必填）","Review note (required)","Ghi chú xét duyệt (bắt buộc)"),"",false);
  Map<String,CheckBox> checks=new LinkedHashMap<>();
  // Confirmation checkboxes exist only for pending applications. For suspend, the checks object is
  // sent empty.
  if("pending".equals(a.optString("status")))for(String key:new String[]{"personIdentity","licenseHolder"}){CheckBox cb=new CheckBox(this);cb.setText("personIdentity".equals(key)?w("姓名与身份证明一致，图片清晰有效","Name matches clear, valid identity documents","Tên khớp giấy tờ tùy thân rõ và hợp lệ"):w("驾驶证属于本人且有效","Driving licence belongs to this person and is valid","Giấy phép lái xe đúng người và còn hiệu lực"));body.addView(cb);theme.style(cb);checks.put(key,cb);}
  if("pending".equals(a.optString("status"))){button(body,w("通过身份认证","Approve identity","Duyệt danh tính"),()->review(a,"approve",note,checks));button(body,w("退回修改","Return for changes","Trả về sửa"),()->review(a,"reject",note,checks));}else if("approved".equals(a.optString("status")))button(body,w("停用身份认证","Suspend identity verification","Tạm dừng xác minh"),()->review(a,"suspend",note,checks));
 }catch(Exception error){error(error);}
}
private void review(JSONObject a,String decision,EditText note,Map<String,CheckBox> checks){
 // The version read with the application is sent back with the decision. On success, the
 // application list is reloaded.
 try{JSONObject result=new JSONObject();for(Map.Entry<String,CheckBox> item:checks.entrySet())result.put(item.getKey(),item.getValue().isChecked());
 JSONObject body=new JSONObject().put("applicationId",a.getString("id")).put("version",a.getInt("version"))
 .put("decision",decision).put("note",value(note)).put("checks",result);
 // Nothing is submitted until the confirmation dialog's positive button is pressed.
 QmxTheme.dialog(this).setMessage(w("确认提交本次审核决定？","Submit this review decision?","Xác nhận gửi quyết định xét duyệt?"))
 .setPositiveButton(w("确认","Confirm","Xác nhận"),(dialog,which)->call("/v1/fleet/reviews",body,x->showApplications(true)))
 .setNegativeButton(w("取消","Cancel","Hủy"),null).show();}catch(Exception error){error(error);}
}

private void showAdmins(){page(w("大巴管理员分配","Bus administrator assignments","Phân quyền quản trị xe"));EditText query=input(body,w("搜索ExampleApp注册邮箱","Search ExampleApp registered email","Tìm email ExampleApp đã đăng ký"),"",false);
 // The query is URL-encoded so that characters such as "@" and "+" in an email survive in the
 // query string.
 button(body,w("搜索账户","Search accounts","Tìm tài khoản"),()->{try{call("/v1/fleet/admin/candidates?q="+URLEncoder.encode(value(query),"UTF-8"),null,r->{JSONArray rows=r.getJSONArray("items");if(rows.length()==0)label(body,w("未找到已验证账户","No verified account found","Không tìm thấy tài khoản đã xác minh"),15);for(int i=0;i<rows.length();i++){JSONObject x=rows.getJSONObject(i);button(body,x.getString("displayName")+" · "+x.getString("email"),()->grantAdmin(x));}});}catch(Exception error){error(error);}});
 // Each toggle sends the opposite of the row's current enabled flag, together with its version.
 call("/v1/fleet/admins",null,r->{JSONArray rows=r.getJSONArray("items");for(int i=0;i<rows.length();i++){JSONObject x=rows.getJSONObject(i);label(body,x.optString("displayName")+" · "+x.optString("email")+"\n"+w(x.optBoolean("enabled")?"已授权":"已停用",x.optBoolean("enabled")?"Enabled":"Disabled",x.optBoolean("enabled")?"Đã cấp quyền":"Đã tắt"),15);button(body,w(x.optBoolean("enabled")?"撤销权限":"重新授权",x.optBoolean("enabled")?"Revoke access":"Enable access",x.optBoolean("enabled")?"Thu hồi quyền":"Cấp lại quyền"),()->changeAdmin(x,!x.optBoolean("enabled"),x.optInt("version")));}});}
/**
 * Looks up the existing admin row to send its current version. If the candidate has never been an
 * admin, version stays 0.
 */
private void grantAdmin(JSONObject x){call("/v1/fleet/admins",null,r->{int version=0;JSONArray rows=r.getJSONArray("items");for(int i=0;i<rows.length();i++)if(rows.getJSONObject(i).optString("userId").equals(x.optString("id")))version=rows.getJSONObject(i).optInt("version");changeAdmin(x,true,version);});}
/**
 * The confirm listener is attached in onShow, so an empty reason keeps the dialog open instead of
 * auto-dismissing. Candidate rows carry "id" and admin rows carry "userId", hence the fallback.
 */
private void changeAdmin(JSONObject x,boolean enable,int version){LinearLayout dialogBody=new LinearLayout(this);dialogBody.setOrientation(LinearLayout.VERTICAL);label(dialogBody,x.optString("displayName")+" · "+x.optString("email"),16);EditText note=input(dialogBody,w("授权或撤销原因（必填）","Reason for grant or revocation (required)","Lý do cấp hoặc thu hồi quyền (bắt buộc)"),"",false);AlertDialog dialog=QmxTheme.dialog(this).setView(dialogBody).setPositiveButton(w("确认","Confirm","Xác nhận"),null).setNegativeButton(w("取消","Cancel","Hủy"),null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{if(value(note).isEmpty()){note.setError(w("请填写原因","Reason required","Cần nhập lý do"));return;}call("/v1/fleet/admins",new JSONObject().put("userId",x.optString("id",x.optString("userId"))).put("email",x.optString("email")).put("enabled",enable).put("version",version).put("note",value(note)),r->{dialog.dismiss();showAdmins();});}catch(Exception error){error(error);}}));dialog.show();QmxTheme.decorate(dialog);}

  private final class RouteForm {
    final List<StationForm> stationForms=new ArrayList<>();
    LinearLayout panel,stationPanel;
    EditText from,to,stops,departures,fare;
    CheckBox useStations;
    JSONArray keptStations; String id;
    /**
     * In schedule mode, kept station details are copied through a string round trip and sent
     * unchanged, so form edits to stations are ignored. In routes mode, if any stop lacks a time,
     * every stop's times are sent as null, so partial timetables never go out. An empty fare is
     * sent as JSON null.
     */
    JSONObject data() throws Exception{JSONObject result=new JSONObject().put("id",id).put("from",value(from)).put("to",value(to)).put("stops",list(value(stops))).put("departures",list(value(departures))).put("fare",value(fare).isEmpty()?JSONObject.NULL:number(fare));if("schedule".equals(managementMode)&&keptStations!=null)result.put("stationDetails",new JSONArray(keptStations.toString()));else if(useStations.isChecked()){JSONArray details=new JSONArray();boolean complete=true;for(StationForm form:stationForms){JSONObject station=form.data();if(station.isNull("arrivalMinutes")||station.isNull("departureMinutes"))complete=false;details.put(station);}if("routes".equals(managementMode)&&!complete)for(int i=0;i<details.length();i++){details.getJSONObject(i).put("arrivalMinutes",JSONObject.NULL).put("departureMinutes",JSONObject.NULL);}result.put("stationDetails",details);}return result;}
    /**
     * Rebuilds every station card from scratch in the order from, stops, to. An old entry at the
     * same index is reused only when its name still matches, so renaming or reordering stops
     * clears that stop's saved times and coordinates.
     */
    void stations(JSONArray old){stationPanel.removeAllViews();stationForms.clear();List<String> names=new ArrayList<>();names.add(value(from));JSONArray between=list(value(stops));for(int i=0;i<between.length();i++)names.add(between.optString(i));names.add(value(to));for(int i=0;i<names.size();i++){JSONObject previous=old==null?null:old.optJSONObject(i);if(previous!=null&&!previous.optString("name").equals(names.get(i)))previous=null;StationForm form=new StationForm();form.name=names.get(i);LinearLayout card=card(stationPanel);label(card,(i+1)+" · "+form.name,17);form.arrival=input(card,w("预计到达：始发后分钟数","Arrival: minutes after departure","Dự kiến đến: phút sau xuất phát"),previous==null||previous.isNull("arrivalMinutes")?"":previous.optString("arrivalMinutes"),true);form.departure=input(card,w("预计离开：始发后分钟数","Leave: minutes after departure","Dự kiến rời: phút sau xuất phát"),previous==null||previous.isNull("departureMinutes")?"":previous.optString("departureMinutes"),true);form.address=input(card,w("站点地址或地标","Stop address or landmark","Địa chỉ hoặc địa danh"),previous==null?"":previous.optString("address"),false);form.lat=input(card,w("纬度（可选）","Latitude (optional)","Vĩ độ (tùy chọn)"),previous==null||previous.isNull("lat")?"":previous.optString("lat"),false);form.lng=input(card,w("经度（可选）","Longitude (optional)","Kinh độ (tùy chọn)"),previous==null||previous.isNull("lng")?"":previous.optString("lng"),false);if("routes".equals(managementMode)){hideField(card,form.arrival);hideField(card,form.departure);}form.lat.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);form.lng.setInputType(form.lat.getInputType());button(card,w("在 Google 地图上选点","Choose on Google map","Chọn trên bản đồ Google"),() -> {try{selectedStation=form;Intent intent=new Intent(FleetActivity.this,TravelPlaceActivity.class).putExtra("placeTitle","选择位置").putExtra("name",form.name);if(!value(form.lat).isEmpty()&&!value(form.lng).isEmpty()){double latitude=Double.parseDouble(value(form.lat));double longitude=Double.parseDouble(value(form.lng));if(!LocationQuality.coordinates(latitude,longitude))throw new IllegalArgumentException("Invalid stop coordinates");intent.putExtra("lat",latitude).putExtra("lng",longitude);}startActivityForResult(intent,REQUEST_LOCATION_PICKER);}catch(Exception ex){error(ex);}});stationForms.add(form);}}
  }
  /**
   * Times and coordinates are each all-or-nothing. Both times empty become nulls, and exactly one
   * time throws. For coordinates, one empty value fails in parseDouble, and out-of-range pairs
   * throw.
   */
  private final class StationForm { String name; EditText address,arrival,departure,lat,lng; JSONObject data()throws Exception{JSONObject result=new JSONObject().put("name",name).put("address",value(address));if(value(arrival).isEmpty()&&value(departure).isEmpty())result.put("arrivalMinutes",JSONObject.NULL).put("departureMinutes",JSONObject.NULL);else if(!value(arrival).isEmpty()&&!value(departure).isEmpty())result.put("arrivalMinutes",Integer.parseInt(value(arrival))).put("departureMinutes",Integer.parseInt(value(departure)));else throw new IllegalArgumentException("Station times required");if(value(lat).isEmpty()&&value(lng).isEmpty())result.put("lat",JSONObject.NULL).put("lng",JSONObject.NULL);else{double latitude=Double.parseDouble(value(lat));double longitude=Double.parseDouble(value(lng));if(!LocationQuality.coordinates(latitude,longitude))throw new IllegalArgumentException("Invalid stop coordinates");result.put("lat",latitude).put("lng",longitude);}return result;}}
  /**
   * An empty fare throws before anything is built. A non-integer fare fails in Long.parseLong.
   */
  private final class FareRow { String id; EditText from,until,time,fare,note; LinearLayout panel; JSONObject data()throws Exception{if(value(fare).isEmpty())throw new IllegalArgumentException();return new JSONObject().put("id",id).put("from",value(from)).put("until",value(until)).put("time",value(time)).put("fare",Long.parseLong(value(fare))).put("note",value(note));}}
}
