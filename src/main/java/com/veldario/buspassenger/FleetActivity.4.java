package com.veldario.buspassenger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for fleet applications, in an applicant mode or a reviewer mode.
 */
public class FleetActivity extends Activity {
    private LinearLayout body;
    private QmxTheme theme;
    private String verifiedUserId;
    private boolean isSuper = false;

    /**
     * Builds the applications page. The review flag selects the reviewer query and shortcuts;
     * otherwise the page shows the applicant's own entries.
     */
    private void showApplications(boolean review) {
        page(review
                ? w("大巴管理中心", "Bus administration", "Quản trị xe")
                : w("申请认证", "Apply for verification", "Đăng ký xác minh"));
        button(body,w("身份说明","Account guide","Hướng dẫn tài khoản"), () -> startActivity(new Intent(this,FleetActivity.class).putExtra("section","rules")));
        // Created before the request so that buttons for approved applicants can be appended to
        // this card once the data arrives.
        LinearLayout shortcuts = card(body);
        if (!review){
            button(shortcuts, w("姓名与证件认证","Name and document verification","Xác minh tên và giấy tờ"), () -> editApplication(null));
            button(shortcuts, w("人车证件审核","Driver and vehicle verification","Xác minh người, xe và giấy tờ"), () -> editApplication(null,false));
            button(shortcuts, w("查看乘车路线","Find routes","Tìm tuyến xe"), this::showTrips);
        }else{
            button(shortcuts, w("查看乘车登记与行程核实","Registrations and trip verification","Đăng ký và xác minh chuyến"), () -> showBookings("admin"));
            if(isSuper) button(shortcuts, w("分配 / 撤销管理员","Assign / revoke administrator","Cấp / thu hồi quyền quản trị"), this::showAdmins);
        }
        TextView loading = label(body, w("正在加载资料…","Loading applications…","Đang tải hồ sơ…"),15);
        call("/v1/fleet/applications"+(review?"?review=1":""), null, data -> {
            loading.setVisibility(View.GONE);
            JSONArray items = data.getJSONArray("items");
            if(!review){
                boolean approved=false;
                // Only a non-identity application (vehicle and route) unlocks the driver
                // shortcuts. An approved identity-only entry does not.
                for(int i=0;i<items.length();i++) if("approved".equals(items.getJSONObject(i).optString("status")) && !identity(items.getJSONObject(i))) approved=true;
                if(approved) button(shortcuts, w("我的乘客登记","My passenger registrations","Đăng ký hành khách của tôi"), ()->showBookings("driver"));
                if(approved) button(shortcuts, w("休息 / 停运 / 开工安排","Rest / suspension / resumption","Nghỉ / ngừng / chạy lại"), this::showOperations);
            }
            // Applicants with no items stop here. Reviewers still get the filter, with every count
            // at zero.
            if(!review && items.length()==0){
                label(body,w("尚未提交申请，填写资料后可提交审核。","No application submitted. Complete your details to apply.","Chưa gửi hồ sơ. Điền thông tin để đăng ký."),16);
                return;
            }
            // counts, labels and RoleRules filter indices must stay aligned at five entries in the
            // same order. For example, three pending items make label 2 read "Pending (3)".
            int[] counts=new int[5];
            for(int i=0;i<items.length();i++) for(int f=0;f<5;f++) if(RoleRules.matches(items.getJSONObject(i).optString("status"),f)) counts[f]++;
            String[] labels = {w("全部","All","Tất cả"), w("待完善","Needs changes","Cần hoàn thiện"), w("待审核","Pending","Chờ duyệt"), w("已通过","Approved","Đã duyệt"), w("已停用","Suspended","Đã tạm dừng")};
            for(int f=0;f<labels.length;f++) labels[f]=labels[f]+" ("+counts[f]+")";
            label(body, w("按资料状态查看","Filter by status","Lọc theo trạng thái"), 14);
            Spinner filter = new Spinner(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            filter.setAdapter(adapter);
            body.addView(filter, new LinearLayout.LayoutParams(-1,dp(52)));
            LinearLayout list = new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);body.addView(list);
            filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int position, long id) {
                    // The selected view can be null, so style it only when present.
                    if(v != null) theme.style(v);
                    renderApplications(list,items,review,position);
                }
                @Override public void onNothingSelected(AdapterView<?> p) { }
            });
            // Reviewers start on the "pending" filter, applicants on "all".
            filter.setSelection(review?2:0);
            // Renders directly rather than waiting for the listener. renderApplications clears the
            // list first, so a later listener call for the same position does not duplicate rows.
            renderApplications(list,items,review,review?2:0);
        }, e -> {
            loading.setText(w("资料加载失败，请重试。","Could not load applications. Retry.","Không tải được hồ sơ. Hãy thử lại."));
            // Retry rebuilds the whole page with the same review flag.
            button(body,w("重新加载","Retry","Thử lại"), () -> showApplications(review));
        });
    }

    private void renderApplications(LinearLayout list, JSONArray items, boolean review, int filter){
        list.removeAllViews();
        int shown=0;
        // Walks the array from the last item to the first.
        for(int i=items.length()-1;i>=0;i--){
            JSONObject a=items.optJSONObject(i); if(a==null || !RoleRules.matches(a.optString("status"),filter)) continue;
            // Null items and items without a profile are skipped and not counted. The empty
            // message can therefore appear even when the filter label shows a nonzero count.
            JSONObject p=a.optJSONObject("profile"); if(p==null) continue;
            shown++;LinearLayout row=card(list);String status=a.optString("status");
            label(row,identity(a)?w("司机身份认证","Driver identity","Xác minh tài xế")+" · "+p.optString("realName"):p.optString("plate",w("未填写车牌","Plate not entered","Chưa nhập biển số"))+" · "+p.optString("vehicleModel"),20);
            label(row,status(status)+" · "+a.optString("displayName"),16);
            if(a.optJSONObject("review")!=null&&!a.optJSONObject("review").optString("note").isEmpty()) label(row,w("审核说明：","Review note: ","Ghi chú duyệt: ")+a.optJSONObject("review").optString("note"),14);
            label(row,identity(a)?w("这里只审核姓名和证件；车辆、路线单独设置。","Name and documents only; configure vehicles and routes separately.","Chỉ xét tên và giấy tờ; cài đặt xe và tuyến riêng."):applicationHint(status),14);
            if(review){
                // A null verifiedUserId never matches, so own stays false. Own entries still open
                // reviewApplication; only the label differs.
                boolean own=verifiedUserId!=null&&verifiedUserId.equals(a.optString("owner"));
                button(row,own?w("查看本人资料 · 由其他管理员审核","View own details · Another reviewer required","Xem hồ sơ của mình · Cần quản trị viên khác duyệt"):w("查看资料与处理","View and process","Xem và xử lý"),()->reviewApplication(a));
            }else{
                if(!identity(a)){button(row,w("路线管理","Manage routes","Quản lý tuyến"),()->manageApplication(a,"routes"));button(row,w("运营安排","Operating schedule","Lịch hoạt động"),()->manageApplication(a,"schedule"));}
                if("approved".equals(status) && !identity(a)) button(row,w("调整费用 · 保留资料审核状态","Adjust fares · Keep review status","Sửa giá · Giữ trạng thái duyệt"),()->showFares(a));
                // Identity entries always get the name/document label. Otherwise the label follows
                // status, and any other status falls through to "Complete details".
                button(row,identity(a)?w("修改姓名与证件","Edit name and documents","Sửa tên và giấy tờ"):"pending".equals(status)?w("修改并重新送审","Edit and resubmit","Sửa và gửi duyệt lại"):"approved".equals(status)?w("修改人车证件","Edit driver and vehicle documents","Sửa giấy tờ người và xe"):w("继续完善资料","Complete details","Hoàn thiện hồ sơ"),()->editApplication(a));
            }
        }
        if(shown==0) label(list,w("此状态下暂无资料，可切换上方筛选。","No applications in this status. Change the filter above.","Không có hồ sơ ở trạng thái này. Đổi bộ lọc phía trên."),16);
    }

    private String applicationHint(String status){
        // The default branch covers drafts and any unrecognised or empty status.
        switch(status){case "pending":return w("已提交，等待管理员审核。修改后需要重新送审。","Submitted for review. Changes require resubmission.","Đã gửi, đang chờ duyệt. Sửa hồ sơ cần gửi duyệt lại.");case "approved":return w("审核已通过；仅在证件有效、运营日期有效且未停运时接受登记。修改车辆或路线资料后需重新审核。","Approved; registrations require valid documents, operating dates and no pause. Editing vehicle or route details requires review again.","Đã duyệt; chỉ nhận đăng ký khi giấy tờ, lịch hoạt động hợp lệ và không nghỉ. Sửa hồ sơ xe hoặc tuyến cần duyệt lại.");case "suspended":return w("资料已停用，线路不展示。请按审核说明修改送审，开工操作不能解除管理员停用。","Suspended and hidden. Address the review note and resubmit; resumption cannot override suspension.","Đã tạm dừng và ẩn tuyến. Sửa theo ghi chú rồi gửi duyệt; chạy lại không bỏ được lệnh đình chỉ.");case "rejected":return w("请按审核说明补充资料，再提交审核。","Address the review note, then resubmit.","Bổ sung theo ghi chú rồi gửi duyệt lại.");default:return w("草稿尚未提交。补齐资料后提交审核。","This draft has not been submitted. Complete your details and submit for review.","Bản nháp chưa được gửi. Hoàn thiện hồ sơ rồi gửi xét duyệt.");}
    }

    private void roleNote(String title, String text){
        LinearLayout c=card(body);
        label(c,title,19);
        label(c,text,15);
    }

}
