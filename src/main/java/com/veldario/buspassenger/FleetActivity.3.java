package com.veldario.buspassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetActivity extends Activity {
    private QmxTheme theme;
    private LinearLayout body;
    private String section = "trips";
    private boolean passengerDetail;

    private List<String> departureTimes(JSONObject trip, String date) {
        List<String> result = new ArrayList<>();
        JSONArray source = trip.optJSONArray("departures");
        long now = System.currentTimeMillis();
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                String departure = source.optString(i);
                if (PassengerRules.scheduled(date, departure,
                        trip.optString("operatingFrom"), trip.optString("operatingUntil"),
                        operatingDays(trip), now)) {
                    result.add(departure);
                }
            }
        }
        // The times are sorted as strings. The first entry becomes the default departure.
        Collections.sort(result);
        return result;
    }

    private String firstTravelDate(JSONObject trip) {
        long now = System.currentTimeMillis();
        // This looks at today and up to 90 days ahead, the same window the date picker allows. It
        // falls back to today, and the form then shows the "no departure" hint.
        for (int offset = 0; offset <= 90; offset++) {
            String date = PassengerRules.date(now + offset * 86_400_000L);
            if (!departureTimes(trip, date).isEmpty()) return date;
        }
        return PassengerRules.date(now);
    }

    /**
     * This sets or clears the field's error. The checks below run in order and stop at the first
     * failure, so only one field shows an error and takes focus.
     */
    private boolean required(EditText field, boolean valid, String description) {
        if (valid) { field.setError(null); return true; }
        field.setError(description); field.requestFocus(); return false;
    }

    private void bookForm(JSONObject trip) {
        page(w("确认行程与费用", "Confirm journey and fare", "Xác nhận chuyến và giá"));
        passengerDetail = true;
        button(body, w("返回路线列表", "Back to routes", "Về danh sách tuyến"), this::showTrips);
        label(body, trip.optString("from") + " → " + trip.optString("to"), 22);
        notices(trip);
        label(body, w("1 · 选择日期和始发班次（越南时间 UTC+7）",
                "1 · Choose date and origin departure (Vietnam UTC+7)",
                "1 · Chọn ngày và giờ xuất phát (giờ Việt Nam UTC+7)"), 17);
        EditText date = input(body, w("乘车日期 · 点击选择", "Travel date · tap to choose",
                "Ngày đi · chạm để chọn"), firstTravelDate(trip), false);
        EditText time = input(body, w("始发班次 · 点击选择", "Origin departure · tap to choose",
                "Giờ xuất phát · chạm để chọn"), "", false);
        TextView scheduleHint = label(body, "", 14);
        // These fields are not focusable, so a tap opens a picker instead of the keyboard.
        date.setFocusable(false); time.setFocusable(false);
        Runnable refreshDepartures = () -> {
            List<String> values = departureTimes(trip, value(date));
            time.setText(values.isEmpty() ? "" : values.get(0));
            time.setEnabled(!values.isEmpty());
            scheduleHint.setText(w(
                    values.isEmpty() ? "当天暂无可选班次，请选择其他日期。" : "仅显示尚未发车的班次；停运和余座以提交时核验为准。",
                    values.isEmpty() ? "No departure on this date. Choose another date." : "Only upcoming departures shown. Pauses and available seats are checked when submitting.",
                    values.isEmpty() ? "Không có chuyến ngày này. Hãy chọn ngày khác." : "Chỉ hiện chuyến chưa khởi hành. Lịch nghỉ và chỗ trống được kiểm tra khi gửi."));
        };
        refreshDepartures.run();
        date.setOnClickListener(ignored -> {
            // The calendar uses PassengerRules.ZONE, so the preset year, month and day are read in
            // that zone rather than the device's.
            Calendar calendar = Calendar.getInstance(PassengerRules.ZONE);
            // Only a positive result moves the picker to the chosen date. Otherwise it opens on
            // the current day.
            long currentDeparture = PassengerRules.departure(value(date), "12:00");
            if (currentDeparture > 0) calendar.setTimeInMillis(currentDeparture);
            DatePickerDialog picker = new DatePickerDialog(QmxTheme.dialogContext(this), (picked, y, m, d) -> {
                // DatePicker months are zero-based. For example, January arrives as 0 and is
                // written as "01".
                date.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d));
                date.setError(null); time.setError(null); refreshDepartures.run();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            long now = System.currentTimeMillis();
            picker.getDatePicker().setMinDate(pickerDay(PassengerRules.date(now)));
            // 90 × 86,400,000 ms = 7,776,000,000, which is beyond int range. The L suffix keeps
            // the arithmetic in long.
            picker.getDatePicker().setMaxDate(pickerDay(PassengerRules.date(now + 90 * 86_400_000L)));
            picker.show(); QmxTheme.decorate(picker);
        });
        time.setOnClickListener(ignored -> {
            List<String> values = departureTimes(trip, value(date));
            // With no departures, the field is reset and the hint is shown instead of an empty
            // chooser.
            if (values.isEmpty()) { refreshDepartures.run(); return; }
            String[] options = values.toArray(new String[0]);
            QmxTheme.dialog(this).setTitle(w("选择始发班次", "Choose origin departure", "Chọn giờ xuất phát"))
                .setItems(options, (dialog, which) -> { time.setText(options[which]); time.setError(null); }).show();
        });
        label(body, w("2 · 填写乘车信息", "2 · Passenger details", "2 · Thông tin hành khách"), 17);
        EditText seats = input(body, w("乘车人数（1–10）", "Passengers (1–10)", "Số người (1–10)"), "1", true);
        EditText name = input(body, w("乘客姓名", "Passenger name", "Tên hành khách"), "", false);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        EditText phone = input(body, w("联系电话 · 可含国家区号", "Contact phone · country code accepted", "Điện thoại · có thể thêm mã quốc gia"), "", false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        Button submit = button(body, w("查看费用与到站时间", "Review fare and stop times", "Xem giá và giờ đến điểm dừng"), () -> {});
        submit.setTag("primary"); theme.style(submit);
        String originalSubmitText = submit.getText().toString();
        View[] controls = new View[]{date, time, seats, name, phone, submit};
        Runnable unlock = () -> {
            for (View control : controls) control.setEnabled(true);
            submit.setText(originalSubmitText);
            // Re-enabling everything would also enable the time field on a date with no
            // departures, so its state is set again afterwards.
            time.setEnabled(!departureTimes(trip, value(date)).isEmpty());
        };
        submit.setOnClickListener(ignored -> {
            // The list is recomputed at submit time, so a departure that has already left since it
            // was picked is rejected here.
            if (!required(time, departureTimes(trip, value(date)).contains(value(time)),
                    w("请选择有班次的日期及尚未发车的时间", "Choose a date and upcoming departure", "Chọn ngày có chuyến chưa khởi hành"))) return;
            if (!required(seats, number(seats) >= 1 && number(seats) <= 10,
                    w("请输入1至10人", "Enter 1 to 10 passengers", "Nhập từ 1 đến 10 người"))) return;
            // The length limit matches the 80-character input filter on the name field.
            if (!required(name, !value(name).isEmpty() && value(name).length() <= 80,
                    w("请填写乘客姓名", "Enter passenger name", "Nhập tên hành khách"))) return;
            if (!required(phone, PassengerRules.validPhone(value(phone)),
                    w("请输入8至15位号码，可在开头加 +", "Use 8–15 digits, optionally starting with +", "Nhập 8–15 chữ số, có thể bắt đầu bằng +"))) return;
            hideKeyboard();
            for (View control : controls) control.setEnabled(false);
            submit.setText(w("正在查询费用…", "Getting fare…", "Đang lấy giá…"));
            // On every failure the form is restored first and then the error is shown. This
            // applies to the quote, the JSON building and the registration call.
            Consumer<Exception> failed = problem -> { unlock.run(); error(problem); };
            try {
                JSONObject booking = new JSONObject().put("applicationId", trip.getString("applicationId"))
                        .put("routeId", trip.getString("routeId"))
                        .put("revision", trip.getInt("revision"))
                        .put("date", value(date)).put("time", value(time))
                        .put("seats", number(seats)).put("name", value(name))
                        .put("phone", PassengerRules.phone(value(phone)));
                call("/v1/fleet/quote", booking, quote -> {
                    JSONObject accepted = quote.getJSONObject("quote");
                    // The accepted fare and its version travel with the registration. They also
                    // become part of the pending-request key.
                    booking.put("fareVersion", accepted.getInt("fareVersion"));
                    booking.put("quotedFare", accepted.getLong("fare"));
                    StringBuilder message = new StringBuilder(trip.optString("from") + " → " + trip.optString("to"))
                            .append("\n").append(booking.getString("date")).append(" ").append(booking.getString("time")).append(" (UTC+7)")
                            .append("\n").append(booking.getString("name")).append(" · ").append(booking.getString("phone"))
                            .append("\n").append(money(accepted.getLong("fare"))).append(" VND × ").append(booking.getInt("seats"))
                            .append("\n").append(w("合计：", "Total: ", "Tổng: ")).append(money(accepted.getLong("fare") * booking.getInt("seats"))).append(" VND")
                            .append("\n").append(accepted.optString("fareNote"));
                    JSONArray stops = accepted.optJSONArray("stationSchedule");
                    if (stops != null) for (int i = 0; i < stops.length(); i++) {
                        JSONObject stop = stops.getJSONObject(i);
                        message.append("\n\n").append(stop.getString("name")).append("\n")
                                .append(localTime(stop.getString("arrival"))).append(" → ").append(localTime(stop.getString("departure")));
                    }
                    message.append("\n\n").append(w("站点时间为司机预计。确认后提交乘车登记，不代表已购票。",
                            "Stop times are driver estimates. Confirmation creates a registration, not a purchased ticket.",
                            "Giờ dừng do tài xế ước tính. Xác nhận tạo đăng ký, không phải vé đã mua."));
                    // This is an array so the dialog lambdas can change a captured local.
                    boolean[] confirmed = {false};
                    AlertDialog dialog = QmxTheme.dialog(this).setTitle(w("确认费用", "Confirm fare", "Xác nhận giá"))
                            .setMessage(message.toString())
                            .setPositiveButton(w("确认并登记", "Confirm registration", "Xác nhận đăng ký"), (d, which) -> {
                                confirmed[0] = true;
                                submit.setText(w("正在提交登记…", "Submitting…", "Đang gửi đăng ký…"));
                                try {
                                    // The same booking reuses its stored request id, so a retry is not registered twice.
                                    String key = booking.toString();
                                    SharedPreferences prefs = getSharedPreferences("fleet_pending", MODE_PRIVATE);
                                    String requestId = prefs.getString(key, null);
                                    // The id is committed synchronously before any request goes
                                    // out. If the write fails, the IOException stops submission,
                                    // so a registration is never sent under an id that a retry
                                    // could not find again.
                                    if (requestId == null) { requestId = UUID.randomUUID().toString(); if (!prefs.edit().putString(key, requestId).commit()) throw new IOException(); }
                                    // The requestId is added only after the key is taken, so the
                                    // key covers just the journey, passenger and quoted-fare
                                    // fields. Identical details map to the same stored id. A
                                    // different fareVersion or quotedFare gives a new key and a
                                    // new id.
                                    booking.put("requestId", requestId);
                                    call("/v1/fleet/bookings", booking, result -> {
                                        Toast.makeText(this, w("乘车登记已提交，可在沟通订购中查看", "Registration submitted. View it in Chat & trips.",
                                                "Đã gửi đăng ký. Xem tại Chat & chuyến."), Toast.LENGTH_LONG).show();
                                        // The stale bookingId is dropped so the list shows all
                                        // registrations instead of filtering to an older one.
                                        getIntent().removeExtra("bookingId"); showBookings("user");
                                    }, failed);
                                } catch (Exception e) { failed.accept(e); }
                            })
                            .setNegativeButton(w("返回修改", "Edit", "Sửa"), null).create();
                    // Controls stay disabled after "Confirm registration", because confirmed is
                    // set in the button handler before the dialog is dismissed. From then on, only
                    // the failure path unlocks them. Any other way of closing the dialog unlocks
                    // them at once.
                    dialog.setOnDismissListener(closed -> { if (!confirmed[0]) unlock.run(); });
                    dialog.show(); QmxTheme.decorate(dialog);
                }, failed);
            } catch (Exception e) { failed.accept(e); }
        });
    }

    private void showBookings(String scope) {
        if ("user".equals(scope)) {
            section = "bookings";
            navigation();
        }
        page(w("乘车登记", "Registrations", "Đăng ký"));
        if ("user".equals(scope)) {
            button(body, NativeText.get(this, "出行联系人"), () -> goMain("contacts"));
        }
        // Filtering by a single registration applies only to the user scope.
        String selected = "user".equals(scope) ? getIntent().getStringExtra("bookingId") : null;
        if (selected != null) {
            button(body, w("查看全部登记", "All registrations", "Tất cả đăng ký"), () -> {
                getIntent().removeExtra("bookingId");
                showBookings(scope);
            });
        }
        TextView loading = label(body, w("正在加载登记…", "Loading registrations…", "Đang tải đăng ký…"), 15);
        call("/v1/fleet/bookings?scope=" + scope, null, data -> {
            loading.setVisibility(View.GONE);
            JSONArray items = data.getJSONArray("items");
            int shown = 0;
            // Newest registrations first.
            for (int i = items.length() - 1; i >= 0; i--) {
                JSONObject booking = items.getJSONObject(i);
                if (selected != null && !selected.equals(booking.optString("id"))) continue;
                shown++;
                String status = "registered".equals(booking.optString("status"))
                        ? w("已登记", "Registered", "Đã đăng ký")
                        : w("测试登记", "Test registration", "Đăng ký thử");
                label(body, booking.optString("date") + " " + booking.optString("time") + "\n"
                        + booking.optString("from") + " → " + booking.optString("to") + "\n"
                        + booking.optString("name") + " · " + booking.optString("phone") + "\n"
                        + booking.optInt("seats") + w(" 人 · ", " passengers · ", " người · ") + status, 15);
                label(body, w("登记价格：", "Registered price: ", "Giá đã đăng ký: ") + money(booking.optLong("fare"))
                        + " VND · " + w("合计 ", "Total ", "Tổng ") + money(booking.optLong("total")) + " VND", 16);
                JSONArray stops = booking.optJSONArray("stationSchedule");
                if (stops != null) for (int j = 0; j < stops.length(); j++) {
                    JSONObject stop = stops.getJSONObject(j);
                    label(body, stop.optString("name") + "\n" + localTime(stop.optString("arrival")) + " → "
                            + localTime(stop.optString("departure")), 14);
                }
                notices(booking);
                completionActions(booking, scope);
                // Rating is offered outside the admin scope, and only for bookings the server
                // marks as eligible.
                if (!"admin".equals(scope) && booking.optBoolean("ratingEligible")) {
                    button(body, NativeText.get(this, "出行评价"),
                            () -> startActivity(new Intent(this, RewardsActivity.class)
                                    .putExtra("bookingId", booking.optString("id"))));
                }
            }
            // This covers both an empty list and a selected id that is not among the items.
            if (shown == 0) {
                label(body, w("暂无可查看的登记", "No registration available", "Không có đăng ký để xem"), 16);
                if ("user".equals(scope)) {
                    button(body, w("去查找路线", "Find a route", "Tìm tuyến"), this::showTrips);
                }
            }
        }, e -> {
            loading.setText(w("登记加载失败，已有登记不会因此丢失。",
                    "Could not load registrations. Your saved records are kept.",
                    "Không tải được đăng ký. Hồ sơ đã lưu vẫn được giữ."));
            button(body, w("重试", "Retry", "Thử lại"), () -> showBookings(scope));
        });
    }

}
