/*
 * Shows the signed-in account's bus membership status and offers first activation, a deletion
 * request, cancelling a pending deletion, or reopening a closed membership. load fills owner,
 * member and cap from the account, status and capabilities replies. The action flows read those
 * fields, so they are reached only through buttons that load adds after the replies arrive.
 * Activation, deletion and reopening keep their pending request ids in NativeVault so a retry
 * reuses the same id, and each flow calls load again on success.
 */
package com.veldario.buspassenger;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.UUID;

import org.json.JSONObject;

public class MembershipActivity extends NativeScreen {
    /**
     * owner is the account's user id, member is replaced by the status reply's membership, and cap
     * holds the capabilities reply.
     */
    private NativeVault vault; private String owner,csrf; private JSONObject member,cap;

    @Override public void onCreate(Bundle b){super.onCreate(b);vault=new NativeVault(this);load();}

    private void load(){
        page("查看出行业务状态");
        // Without a session token only sign-in is offered, and this screen finishes after opening
        // the account screen.
        if(api.session.token()==null){button("登录",() -> {startActivity(new Intent(this,AccountActivity.class));finish();});return;}
        call("/v1/account",null,d -> {
            owner=d.getJSONObject("user").getString("id"); member=d.getJSONObject("membership");
            String status=member.getString("status"); label(t("当前状态")+" · "+t(status),17);
            if(status.equals("not_enabled")){activation();return;}
            task(null,()->api.membership("status",null,null,null),m -> {
                csrf=m.getString("csrfToken"); member=m.getJSONObject("membership");
                JSONObject r=m.optJSONObject("request"); if(r!=null){
                    label(t("注销进度")+" · "+t(r.optString("status")),18);
                    if(r.optBoolean("canCancel")&&!"cancelling".equals(r.optString("status")))button("撤销注销并恢复使用",()->cancel(r));
                    if(!r.isNull("erasureNotBefore"))label(t("最早清理时间")+" · "+NativeDates.show(this,r.optString("erasureNotBefore")),16);
                    if("cancelling".equals(r.optString("status")))label("撤销处理中，服务器确认后恢复使用。",16);
                }
                button("刷新状态",this::load);
                // Reopen and delete buttons are added only after cap is set, because both flows
                // read it; any status other than closed or active gets neither button.
                task(null,()->api.membership("capabilities",null,null,null),c -> {cap=c;
                    if(member.optString("status").equals("closed"))button("重新启用出行业务",this::reopen);
                    else if(member.optString("status").equals("active"))button("仅注销出行业务",this::delete);
                });
            });
        });
    }

    /**
     * Language zhvi shows both texts with the Chinese line first; any other code picks the field
     * of that name, and a null object gives an empty string.
     */
    private String copy(JSONObject o){String l=AppLanguage.current(this);return o==null?"":l.equals("zhvi")?o.optString("zh")+"\n"+o.optString("vi"):o.optString(l);}

    private void activation(){
        task(null,()->api.membership("activation",null,null,null),n -> {
            JSONObject notice=n.getJSONObject("activationNotice");
            // The notice must be enabled, belong to this account, cover the bus scope and ask for
            // the expected confirmation.
            if(!n.optBoolean("enabled")||!owner.equals(n.optString("accountId"))||!"bus".equals(notice.optString("scope"))||!"ACTIVATE_BUS_MEMBERSHIP".equals(notice.optString("confirmation")))
            {label("首次启用暂不可用，请稍后重试。",16);return;}
            label(copy(notice.optJSONObject("title")),19);label(copy(notice.optJSONObject("description")),16);
            // The primary action starts empty so that the listener set below can pass the button
            // itself to task.
            Button primary=button("确认启用出行业务",()->{});button("暂不使用，继续浏览路线",this::finish);
            // The pending request is kept in the vault so a retry reuses the same requestId.
            primary.setOnClickListener(v->task(primary,()->{String key="activate:"+owner;String raw=vault.get(key);JSONObject req=raw==null?data("requestId",UUID.randomUUID().toString(),"scope","bus","purpose","activate","noticeVersion",notice.getString("noticeVersion"),"confirmation","ACTIVATE_BUS_MEMBERSHIP"):new JSONObject(raw);
                // A stored request with a different noticeVersion aborts the attempt and stays
                // stored. The entry is written before the call and removed only when the receipt
                // echoes its requestId, so a failed attempt leaves it for the next try.
                if(!req.getString("noticeVersion").equals(notice.getString("noticeVersion")))throw new Exception("Notice changed; check pending request");vault.put(key,req.toString());JSONObject a=api.membership("activate",req,n.getString("csrfToken"),null);JSONObject r=a.getJSONObject("activation");if(!req.getString("requestId").equals(r.getString("requestId")))throw new Exception("Receipt mismatch");vault.remove(key);return a;},d->load()));
        });
    }

    /**
     * A missing unconfiguredServices array counts as not ready, and so does any entry in it.
     */
    private boolean ready(){return cap!=null&&cap.optBoolean("enabled")&&cap.optBoolean("automaticCompletionAvailable")&&"bus".equals(cap.optString("scope"))&&cap.optJSONArray("unconfiguredServices")!=null&&cap.optJSONArray("unconfiguredServices").length()==0;}

    private void delete(){
        if(!ready()){notice.setText(t("出行业务注销服务尚未开放，请稍后在此重试。"));return;}
        page("仅注销出行业务");
        label("申请受理后至少等待15天（360小时），期间暂停出行业务，可查询或撤销恢复使用。到期再次核对未完成业务后清理。",16);
        label("清理本人出行资料、司机资格、乘车登记与联系人；保留七芒星账户和其他业务。他人内容及必要操作凭据按平台规则保留，重新开通不恢复旧资料。",16);
        // The calls run in this order: intents, whose statusToken is saved as receipt, then verify
        // with the password, then requests with the verification token. A failure at any step
        // keeps the vault entry.
        CheckBox agree=check("我已了解仅注销出行业务的影响");EditText pw=input("当前密码","",InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);Button btn=button("确认注销出行业务",()->{});button("返回",this::load);
        // An unchecked box ignores the click, and the password field is cleared before the
        // request. Status is fetched again so a generation change aborts and the latest csrf token
        // is used. The key includes the generation: a retry in the same generation reuses the
        // requestId and receipt, while a new generation starts fresh. The entry is removed once
        // the request is accepted, so a later deletion after a cancel gets a new requestId.
        btn.setOnClickListener(v->{if(!agree.isChecked())return;String current=pw.getText().toString();pw.setText("");task(btn,()->{JSONObject pre=api.membership("status",null,null,null);if(pre.getJSONObject("membership").getInt("generation")!=member.getInt("generation"))throw new Exception("Membership changed");String csrfNow=pre.getString("csrfToken");String key="delete:"+owner+":"+member.getInt("generation");String raw=vault.get(key);JSONObject r=raw==null?data("requestId",UUID.randomUUID().toString(),"generation",member.getInt("generation"),"noticeVersion",cap.getString("noticeVersion")):new JSONObject(raw);vault.put(key,r.toString());r.put("receipt",api.membership("intents",data("requestId",r.getString("requestId"),"generation",r.getInt("generation"),"noticeVersion",r.getString("noticeVersion")),csrfNow,null).getString("statusToken"));vault.put(key,r.toString());JSONObject proof=api.membership("verify",data("requestId",r.getString("requestId"),"generation",r.getInt("generation"),"purpose","delete","currentPassword",current),csrfNow,null);JSONObject done=api.membership("requests",data("requestId",r.getString("requestId"),"generation",r.getInt("generation"),"noticeVersion",r.getString("noticeVersion"),"verificationToken",proof.getString("verificationToken"),"confirmation","DELETE_BUS_MEMBERSHIP"),csrfNow,null);vault.remove(key);return done;},r -> load());});
    }

    private void reopen(){
        page("重新启用出行业务");
        label("重新启用会建立新的出行业务周期，不恢复旧资料、聊天或司机资格。",16);
        // The reopen id is stored per generation and not removed here, so repeated confirmations
        // in one generation send the same requestId; the status call only supplies a fresh csrf
        // token.
        button("确认重新启用",()->task(null,()->{String key="reopen:"+owner+":"+member.getInt("generation");String id=vault.get(key);if(id==null){id=UUID.randomUUID().toString();vault.put(key,id);}JSONObject s=api.membership("status",null,null,null);return api.membership("reactivate",data("requestId",id,"generation",member.getInt("generation"),"noticeVersion",cap.getString("noticeVersion"),"confirmation","REOPEN_BUS_MEMBERSHIP"),s.getString("csrfToken"),null);},d->load()));
        button("取消",this::load);
    }

    private void cancel(JSONObject r){
        // The cancel aborts if the refetched request is gone, has another id or can no longer be
        // cancelled. The password is cleared from the field, traded for a verification token with
        // purpose cancel, and that token is sent with the cancel call; no vault entry is used.
        page("撤销注销并恢复使用");label("撤销成功后恢复原出行业务周期与资料；登录不会自动撤销。",16);EditText pw=input("当前密码","",InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);Button btn=button("确认撤销",()->{});btn.setOnClickListener(v->{String current=pw.getText().toString();pw.setText("");task(btn,()->{JSONObject fresh=api.membership("status",null,null,null);if(fresh.optJSONObject("request")==null||!r.getString("id").equals(fresh.getJSONObject("request").optString("id"))||!fresh.getJSONObject("request").optBoolean("canCancel"))throw new Exception("Request changed");String csrfNow=fresh.getString("csrfToken");JSONObject proof=api.membership("verify",data("requestId",r.getString("id"),"generation",r.getInt("generation"),"purpose","cancel","currentPassword",current),csrfNow,null);return api.membership("cancel",data("requestId",r.getString("id"),"generation",r.getInt("generation"),"verificationToken",proof.getString("verificationToken"),"confirmation","CANCEL_BUS_DELETION"),csrfNow,null);},d->load());});
    }
}
