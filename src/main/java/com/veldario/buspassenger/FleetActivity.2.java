package com.veldario.buspassenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetActivity extends Activity {
    private LinearLayout root;
    private LinearLayout body;
    private LinearLayout nav;
    private ScrollView scroll;
    private BusApi api;
    private QmxTheme theme;
    private String language;
    private boolean passengerDetail;
    private String section = "trips";
    private String mode = "user"; // user | driver | review
    private String verifiedUserId;
    private boolean canReview = false;
    private boolean isSuper = false;
    private JSONObject pendingTrip;
    private RouteForm selectedRoute;
    private StationForm selectedStation;
    private String uploadKind;
    private String routeQuery = "";
    private final List<RouteForm> routes = new ArrayList<>();
    private int generation = 0;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle state) {
        QmxTheme.before(this);
        super.onCreate(state);
        theme = new QmxTheme(this);
        theme.window(this);
        api = new BusApi(this);
        language = AppLanguage.current(this);
        root = new LinearLayout(this);
        root.setFitsSystemWindows(true);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setTag("page");
        root.setPadding(dp(16), dp(12), dp(16), dp(10));
        label(root, w("七芒星出行", "SevenStar Travel", "SevenStar · Di chuyển"), 22);
        nav = new LinearLayout(this);
        nav.setTag("surface");
        scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll area take the space left above the navigation
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(ScrollingNavigation.wrap(this, nav));
        setContentView(root);
        updateTheme();
        navigation();
        loadAccess();
        showSection(getIntent().getStringExtra("section"));
    }

    private void goMain(String tab) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, and this screen finishes.
        startActivity(new Intent(this, MainActivity.class)
            .putExtra("bottomTab", tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void navigation() {
        nav.removeAllViews();
        addTab(w("首页路线", "Home & routes", "Trang chủ & tuyến"), () -> goMain("home"), "trips".equals(section));
        addTab(w("沟通订购", "Chat & trips", "Chat & chuyến"), () -> {
            // When the page was opened on one booking, the tab drops that extra and shows the full
            // list instead of leaving.
            if ("bookings".equals(section) && getIntent().hasExtra("bookingId")) {
                getIntent().removeExtra("bookingId");
                showBookings("user");
            } else goMain("contacts");
        }, "bookings".equals(section));
        // Me is the selected tab for every section other than trips and bookings.
        addTab(w("我的", "Me", "Cá nhân"), () -> goMain("mine"),
            !("trips".equals(section) || "bookings".equals(section)));
    }

    private void addTab(String text, Runnable action, boolean selected) {
        Button b = new MarqueeButton(this);
        b.setText(text);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setTag(selected ? "primary" : null);
        b.setSelected(selected);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
        p.setMargins(dp(3), dp(4), dp(3), dp(4));
        nav.addView(b, p);
        theme.style(b); ScrollingNavigation.style(b); b.setOnClickListener(v -> action.run());
        if (selected) ScrollingNavigation.reveal(b);
    }

    private void showSection(String value) {
        // A missing section opens trips. mode is derived from the section, so driver and review
        // map to themselves and all others to user.
        section = value == null ? "trips" : value;
        mode = "driver".equals(section) ? "driver" : "review".equals(section) ? "review" : "user";
        navigation();
        // Trips and rules need no sign-in. Every other section stops here until a session token
        // exists.
        if ("trips".equals(section)) { showTrips(); return; }
        if ("rules".equals(section)) { showRoleRules(); return; }
        if (!login()) {
            page(w("请登录后继续", "Sign in to continue", "Đăng nhập để tiếp tục"));
            // login() only opens the account screen when there is still no token.
            button(body, w("七芒星登录", "SevenStar sign in", "Đăng nhập SevenStar"), () -> login());
            return;
        }
        if ("driver".equals(section)) showApplications(false);
        else if ("bookings".equals(section)) showBookings("user");
        else if ("points".equals(section)) showBusinessPoints();
        else if ("review".equals(section)) { page(w("正在核验管理权限", "Checking access", "Đang kiểm tra quyền")); call("/v1/fleet/access", null, data -> {
                verifiedUserId = data.optString("userId"); canReview = data.optBoolean("review"); isSuper = data.optBoolean("platformAdmin");
                if (canReview) showApplications(true); else label(body, w("当前账户没有管理权限", "No administrator access", "Không có quyền quản trị"), 16);
            }); }
        else showTrips();
    }

    private boolean login() {
        // A non-null token counts as signed in. Otherwise the account screen opens with request
        // code 301.
        if (api.session.token() != null) return true;
        startActivityForResult(new Intent(this, AccountActivity.class), 301);
        return false;
    }

    private void loadAccess() {
        verifiedUserId = null;
        canReview = false;
        isSuper = false;
        navigation();
        String requestToken = api.session.token();
        if (requestToken == null) return;

        // The token is read on the UI thread before the request starts, so the check below
        // compares the session the request was sent for with the current one.
        worker.execute(() -> {
            try {
                JSONObject data = api.requestForSession("/v1/fleet/access", null, requestToken);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Ignore answers for a session that has since changed.
                    if (!Objects.equals(requestToken, api.session.token())) return;

                    verifiedUserId = data.optString("userId");
                    canReview = data.optBoolean("review");
                    isSuper = data.optBoolean("platformAdmin");
                    navigation();
                });
            } catch (Exception ignored) {
                // On failure the access flags stay cleared.
            }
        });
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 906) {
            if (result == RESULT_OK && data != null) acceptRoutePoint(data);
            else selectedRoute = null;
        } else if (code == 301) {
            // Reloads access on every return from the account screen, cancelled or not, because
            // the session may have changed either way.
            loadAccess();
            // Cleared whatever the result, so a trip chosen before sign-in is never resumed. A
            // successful sign-in goes to the Me tab instead.
            pendingTrip = null;
            if (result == RESULT_OK) goMain("mine");
        } else if (code == 303 && result == RESULT_OK && data != null && selectedStation != null) {
            // Locale.US keeps a dot as the decimal separator on any device locale. A missing extra
            // becomes 0.000000.
            selectedStation.lat.setText(String.format(Locale.US, "%.6f", data.getDoubleExtra("lat", 0)));
            selectedStation.lng.setText(String.format(Locale.US, "%.6f", data.getDoubleExtra("lng", 0)));
            String vi = data.getStringExtra("nameVi"), zh = data.getStringExtra("nameZh");
            // The address is replaced only when a Vietnamese name is present. A Chinese name is
            // then added on a second line.
            if (vi != null && !vi.isEmpty()) selectedStation.address.setText(vi + (zh == null || zh.isEmpty() ? "" : "\n" + zh));
            // Cleared so a later picker result cannot write into this station again.
            selectedStation = null;
        } else if (code == 302 && result == RESULT_OK && data != null && data.getData() != null) upload(data.getData(), uploadKind);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (root != null) updateTheme();
    }

    @Override
    protected void onDestroy() {
        generation++;
        // shutdownNow interrupts an access request still running. Any result already posted is
        // dropped by the isFinishing/isDestroyed check.
        worker.shutdownNow();
        super.onDestroy();
    }

    private String status(String value) {
        // Unknown statuses are shown as sent. A null value throws here.
        return switch (value) {
            case "draft" -> w("草稿", "Draft", "Bản nháp");
            case "pending" -> w("待审核", "Pending", "Chờ duyệt");
            case "approved" -> w("已审核通过", "Approved", "Đã duyệt");
            case "rejected" -> w("退回修改", "Changes needed", "Cần sửa");
            case "suspended" -> w("已停用", "Suspended", "Đã tạm dừng");
            default -> value;
        };
    }

    private String tripText(JSONObject t) {
        return t.optString("from") + " → " + t.optString("to") + "\n"
            + t.optString("vehicleModel") + " · " + t.optString("plate") + " · "
            + t.optInt("seats") + w(" 座", " seats", " chỗ") + "\n"
            + t.optString("operatingFrom") + " ~ " + t.optString("operatingUntil") + "\n"
            + w("运营星期（1周一至7周日）：", "Days (1 Mon to 7 Sun): ", "Ngày chạy (1 T2 đến 7 CN): ") + join(t.optJSONArray("weekdays")) + "\n"
            + w("发车：", "Departures: ", "Khởi hành: ") + join(t.optJSONArray("departures")) + "\n"
            + w("停靠：", "Stops: ", "Điểm dừng: ") + join(t.optJSONArray("stops")) + "\n"
            + t.optInt("fare") + " VND";
    }

    @Override
    public void onBackPressed() {
        // From a passenger detail view, Back returns to the route list instead of closing the
        // screen.
        if (passengerDetail) showTrips();
        else super.onBackPressed();
    }

    // Parses a yyyy-MM-dd date into local midnight milliseconds.
    private long pickerDay(String date) {
        // Expects exactly yyyy-MM-dd. Other input throws from split indexing or parseInt.
        String[] parts = date.split("-");
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and other fields that getInstance fills from the current
        // time.
        c.clear();
        // The month is zero-based, so "03" becomes index 2.
        c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]), 0, 0, 0);
        return c.getTimeInMillis();
    }

    private void showTrips() {
        section = "trips";
        navigation();
        page(w("查找乘车路线", "Find a route", "Tìm tuyến xe"));
        label(body, w("已审核路线", "Approved routes", "Tuyến đã duyệt"), 14);
        EditText search = input(body,
            w("搜索出发地、目的地或站点",
                "Search origin, destination or stop",
                "Tìm điểm đi, điểm đến hoặc điểm dừng"),
            routeQuery, false);
        // Single-line text so the keyboard offers the Done action handled below.
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                search.clearFocus();
                return true;
            }
            return false;
        });
        Button clear = button(body,
            w("清空搜索", "Clear search", "Xóa tìm kiếm"),
            () -> search.setText(""));

        button(body,
            w("路线示例 · 河内 ⇄ 友谊关", "Route example · Hanoi ⇄ Friendship Pass", "Tuyến mẫu · Hà Nội ⇄ Hữu Nghị"),
            () -> showRouteTemplate(false));

        LinearLayout results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        body.addView(results);
        label(results, w("正在加载路线…", "Loading routes…", "Đang tải tuyến…"), 15);
        // A one-element array so the callback can store the items. It stays null until the load
        // finishes, so typing before then only records routeQuery.
        final JSONArray[] loaded = {null};
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                routeQuery = value.toString();
                clear.setVisibility(routeQuery.isEmpty() ? View.GONE : View.VISIBLE);
                if (loaded[0] != null) renderTrips(results, loaded[0], routeQuery);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Set once here because the watcher fires only on later edits.
        clear.setVisibility(routeQuery.isEmpty() ? View.GONE : View.VISIBLE);
        call("/v1/fleet/trips", null, data -> {
            loaded[0] = data.getJSONArray("items");
            renderTrips(results, loaded[0], routeQuery);
        }, exception -> {
            results.removeAllViews();
            label(results, w("路线加载失败，请检查网络后重试。",
                "Could not load routes. Check your connection and retry.",
                "Không tải được tuyến. Kiểm tra mạng rồi thử lại."), 16);
            // Retry rebuilds the page, keeping routeQuery.
            button(results, w("重新加载", "Retry", "Thử lại"), this::showTrips);
        });
    }

    private void renderTrips(LinearLayout results, JSONArray items, String query) {
        results.removeAllViews();
        int visible = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.optJSONObject(i);
            if (t == null) continue;
            // Only origin, destination and stops are matched, not plate or driver.
            String searchable = t.optString("from") + " " + t.optString("to") + " " + join(t.optJSONArray("stops"));
            if (!PassengerRules.matches(searchable, query)) continue;
            visible++;
            LinearLayout r = card(results);
            label(r, t.optString("from") + " → " + t.optString("to"), 21);
            label(r, t.optString("vehicleModel") + " · "
                + w("车辆核载 ", "Vehicle capacity ", "Sức chứa xe ") + t.optInt("seats")
                + w(" 人", " passengers", " người")
                + " · " + t.optString("plate"), 14);
            label(r, w("始发班次：", "Origin departures: ",
                    "Giờ xuất phát: ") + join(t.optJSONArray("departures")), 17);
            label(r,
                money(t.optLong("defaultFare", t.optLong("fare")))
                    + w(" VND / 位 · 基础价", " VND / person · base fare", " VND / người · giá cơ bản"), 20);
            if (t.optBoolean("hasAdjustments")) {
                label(r, w("部分日期或班次价格不同，以确认时查询的价格为准。",
                    "Some departures have adjusted fares. Review your quote.",
                    "Một số ngày/chuyến có giá khác. Vui lòng xem báo giá."), 13);
            }
            JSONArray operations = t.optJSONArray("operations");
            if (operations != null && operations.length() > 0) {
                label(r, w("有休息或停运通知，请查看详情",
                    "Rest or suspension notice available",
                    "Có thông báo nghỉ hoặc ngừng chạy"), 14);
            }
            button(r,
                w("站点时间与地图", "Stop times and map", "Giờ điểm dừng và bản đồ"),
                () -> { hideKeyboard(); routeDetails(t); });
            Button choose = button(r,
                w("选择班次", "Choose departure", "Chọn chuyến"),
                () -> { hideKeyboard(); chooseTrip(t); });
            choose.setTag("primary");
            theme.style(choose);
        }
        // An empty list and a filter that hides everything get different messages.
        if (visible == 0) {
            label(results, items.length() == 0
                ? w("暂时没有可展示的路线", "No routes available yet", "Chưa có tuyến để hiển thị")
                : w("没有找到匹配的路线", "No matching routes", "Không tìm thấy tuyến phù hợp"), 20);
            label(results, items.length() == 0
                ? w("审核通过的路线会显示在这里，可以稍后刷新。",
                    "Approved routes will appear here. Please check again later.",
                    "Tuyến được duyệt sẽ xuất hiện ở đây. Hãy quay lại sau.")
                : w("试试城市名或站点名，也可以清空搜索查看全部。",
                    "Try a city or stop name, or clear the search.",
                    "Thử tên thành phố hoặc điểm dừng, hoặc xóa tìm kiếm."), 15);
        }
        // Refresh rebuilds the whole page and reloads from the server.
        button(results, w("刷新路线", "Refresh routes", "Làm mới tuyến"), this::showTrips);
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager input =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private void chooseTrip(JSONObject summary) {
        // Kept while sign-in is pending. The 301 result clears it in every case.
        pendingTrip = summary;
        if (!login()) return;
        pendingTrip = null;
        bookForm(summary);
        button(body, NativeText.get(this, "联系司机"), () -> contact(summary));
    }

    private void contact(JSONObject t) {
        startActivity(new Intent(this, ChatActivity.class)
            .putExtra("companyId", "bus:" + t.optString("applicationId") + ":" + t.optString("routeId"))
            .putExtra("contactName", t.optString("driverName"))
            .putExtra("contactRoute", t.optString("from") + " → " + t.optString("to")));
    }

    /**
     * Weekdays run from 1 (Monday) to 7 (Sunday). A missing array gives an empty set, and
     * non-numeric entries become 0.
     */
    private Set<Integer> operatingDays(JSONObject trip) {
        Set<Integer> selected = new HashSet<>();
        JSONArray a = trip.optJSONArray("weekdays");
        if (a != null) for (int i = 0; i < a.length(); i++) selected.add(a.optInt(i));
        return selected;
    }

}
