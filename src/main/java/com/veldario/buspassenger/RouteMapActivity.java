/*
 * Shows a Google Map in one of two modes, chosen by the "pick" intent extra. In route mode it
 * draws the stops from the "stations" JSON extra as numbered markers joined by dashed segments,
 * and offers navigation to a stop. In pick mode the user places one stop by tap, point of
 * interest, drag, geocoder search or phone fix, then returns its "lat"/"lng" through setResult.
 * onCreate builds every view in code, checks the API key and Play services before creating the
 * MapView, and ready() wires the map. The fields selected and selectionGps, selectionTime and
 * selectionAccuracy describe the pending pick, latest and searching describe the phone fix, and
 * resumed gates every asynchronous callback.
 */
package com.veldario.buspassenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// 原生 Google Maps 路线详情与站点地图。
public class RouteMapActivity extends Activity {
    /**
     * Created only after the key and Play services checks in onCreate pass; otherwise it stays
     * null and started stays false, so the lifecycle overrides skip forwarding to it.
     */
    private MapView view;
    private TextView notice, locationStatus, selectionStatus;
    private GoogleMap googleMap;
    private Marker pin, myPin;
    private Circle accuracyCircle;
    /**
     * Pending stop position in pick mode; it is set only through placeStop, from intent extras, or
     * restored from saved state after a bounds check.
     */
    private LatLng selected;
    /**
     * resumed gates the ticker, location callbacks and geocoder results; started records that view
     * exists and has had onCreate forwarded; searching is true while a locate request has not
     * delivered its final fix.
     */
    private boolean resumed = false, started = false, picking, searching;
    /// 选点是否来自手机定位；确认时据此重新校验定位时间和精度。
    private boolean selectionGps;
    /**
     * Fix time and accuracy captured by useCurrentLocation; they are only consulted while
     * selectionGps is true.
     */
    private long selectionTime;
    private float selectionAccuracy;
    private Button saveButton, locateButton, useLocation, roadLayer, skyLayer;
    /**
     * pendingLocate carries a permission grant that arrived while paused into the next onResume;
     * satelliteLayer starts true, so the satellite button is the one marked active on first load.
     */
    private boolean pendingLocate, satelliteLayer = true;
    private String language;
    private QmxTheme theme;
    private ForegroundLocation location;
    private Location latest;
    /**
     * Incremented by each search click and by onPause; a geocoder result is applied only if its
     * captured revision still equals this value.
     */
    private int searchEpoch;
    /**
     * Bound to the main looper, so the freshness runnable can update views directly.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    // 页面可见时每秒刷新定位状态。
    private final Runnable freshness = new Runnable() {
        public void run() {
            // Returning without reposting ends the once-per-second loop; onResume removes and
            // reposts it to start it again.
            if (!resumed) return;
            updateLocationStatus();
            ticker.postDelayed(this, 1000);
        }
    };

    /**
     * Picks one of the three strings by the current language code; "zhvi" joins Vietnamese and
     * Chinese, for example "Tìm / 搜索", and any other code, including null, falls back to Chinese.
     */
    private String localize(String zh, String en, String vi) {
        return "en".equals(language) ? en : "vi".equals(language) ? vi : "zhvi".equals(language) ? vi + " / " + zh : zh;
    }

    /**
     * Creates a padded label, adds it to parent before styling it with the theme, and returns it
     * so callers can keep a reference for later updates.
     */
    private TextView text(LinearLayout parent, String value, int size) {
        TextView label = new TextView(this);
        label.setText(value); label.setTextSize(size); label.setPadding(20, 14, 20, 14);
        parent.addView(label); theme.style(label);
        return label;
    }

    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle saved) {
        QmxTheme.before(this);
        super.onCreate(saved);
        theme = new QmxTheme(this);
        theme.window(this);
        language = AppLanguage.current(this);
        location = new ForegroundLocation(this);
        // Pick mode changes the heading, the notice, which buttons exist and which map listeners
        // ready() installs.
        picking = getIntent().getBooleanExtra("pick", false);
        LinearLayout root = new LinearLayout(this); root.setFitsSystemWindows(true); root.setOrientation(LinearLayout.VERTICAL); root.setTag("page"); theme.style(root); setContentView(root);
        text(root, picking
                        ? localize("确认地点", "Confirm location", "Xác nhận địa điểm")
                        : localize("路线与站点 · Google 地图", "Route and stops · Google Maps", "Tuyến và điểm dừng · Google Maps"),
                21);
        notice = text(root, picking
                        ? localize("轻点地图放置站点，可拖动标记调整。", "Tap to place the stop; drag its marker to adjust.", "Chạm để đặt điểm dừng; kéo ghim để chỉnh.")
                        : localize("虚线仅表示站点顺序，不是道路导航；时间为司机预计。",
                                "Dashed lines show stop order, not road navigation. Times are driver estimates.",
                                "Nét đứt chỉ thứ tự điểm dừng, không phải đường dẫn. Giờ do tài xế ước tính."), 14);
        if (!picking) {
            Button navigation = new Button(this);
            navigation.setText(localize("导航到站点", "Navigate to a stop", "Chỉ đường đến điểm dừng"));
            root.addView(navigation); theme.style(navigation);
            navigation.setOnClickListener(v -> chooseStop());
        }
        // 用所选点、最近定位或站名打开谷歌地图搜索。
        Button browser = new Button(this); browser.setAllCaps(false); browser.setText(NativeText.get(this, "浏览谷歌地图"));
        root.addView(browser); theme.style(browser);
        // Priority is the selected pin, then the latest phone fix, then the station name;
        // coordinates are joined as "lat,lng", for example "12.5,107.25".
        browser.setOnClickListener(v -> MapsBrowser.search(this, selected != null
                ? selected.latitude + "," + selected.longitude
                : (latest == null ? getIntent().getStringExtra("stationName")
                : latest.getLatitude() + "," + latest.getLongitude())));
        locationStatus = text(root, "", 13);
        if (picking) {
            // Starts out showing the station name; placeStop later replaces it with the source and
            // coordinates of the pick.
            selectionStatus = text(root, getIntent().getStringExtra("stationName"), 13);
            // Restores a pick saved by onSaveInstanceState, so a rotation keeps the pin and its
            // freshness data.
            if (saved != null && saved.containsKey("stopLat")) {
                double savedLatitude = saved.getDouble("stopLat"), savedLongitude = saved.getDouble("stopLng");
            // 恢复的站点必须通过同一坐标边界，避免配置变更后沿用越界数据。
            if (LocationQuality.coordinates(savedLatitude, savedLongitude)) {
                selected = new LatLng(savedLatitude, savedLongitude);
                selectionGps = saved.getBoolean("stopGps"); selectionTime = saved.getLong("stopTime"); selectionAccuracy = saved.getFloat("stopAccuracy");
            }
            }
        }
        try {
            // When the manifest has no meta-data, metaData is null and the resulting exception
            // falls to the catch below, which shows the generic unavailable message.
            Bundle metadata = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            String releaseKey = metadata.getString("com.google.android.geo.API_KEY", "");
            // A blank key stops onCreate here, before any map, layer or action buttons exist; view
            // stays null and started stays false.
            if (releaseKey.trim().isEmpty()) {
                notice.setText(localize("谷歌地图尚未配置。站点时间和位置资料可以继续保存；配置完成后可查看内嵌地图。",
                        "Google Maps is not configured. Stop times and locations can still be saved; the embedded map becomes available after configuration.",
                        "Chưa cấu hình Google Maps. Vẫn có thể lưu giờ và vị trí; bản đồ nhúng dùng được sau cấu hình."));
                return;
            }
            // 服务缺失、更新不可用或版本无效时停止初始化 MapView，避免打开详情就因地图组件崩溃。
            int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (availability != ConnectionResult.SUCCESS) {
                notice.setText(localize("此设备需要可用的 Google Play 服务才能显示地图。",
                        "Google Play services are required to display this map.",
                        "Cần dịch vụ Google Play để hiển thị bản đồ."));
                return;
            }
        } catch (Exception e) {
            notice.setText(localize("地图暂不可用", "Map unavailable", "Bản đồ chưa khả dụng")); return;
        }
        // The search row exists only in pick mode and only once the map checks have passed.
        if (picking) {
            LinearLayout searchRow = new LinearLayout(this); EditText query = new EditText(this); query.setSingleLine(true);
            query.setHint(localize("搜索地点", "Search places", "Tìm địa điểm")); searchRow.addView(query, new LinearLayout.LayoutParams(0, -2, 1)); Button find = new Button(this);
            find.setText(localize("搜索", "Search", "Tìm")); searchRow.addView(find); root.addView(searchRow); theme.style(searchRow);
            find.setOnClickListener(v -> {
                final String value = query.getText().toString().trim();
                // Empty queries are ignored, and so are clicks before ready() has set googleMap,
                // because the result handler needs the map.
                if (value.isEmpty() || googleMap == null) return;
                // The revision is captured before the background thread starts, and the button
                // stays disabled until that thread reports back on the UI thread.
                final int revision = ++searchEpoch; find.setEnabled(false);
                new Thread(() -> {
                    try {
                        // Throwing here sends a device without a geocoder to the same "search
                        // unavailable" branch as a network failure.
                        if (!Geocoder.isPresent()) throw new Exception();
                        // Asks for at most eight matches for the trimmed query in the device
                        // locale.
                        List<Address> results = new Geocoder(this, Locale.getDefault()).getFromLocationName(value, 8);
                        // 地理编码是联网阻塞调用；页面可能已退后台，必须丢弃过期结果避免后台制造对话框崩溃。
                        runOnUiThread(() -> {
                            find.setEnabled(true);
                            // A result is dropped if the page is paused, finishing, or superseded
                            // by a newer search; the button is re-enabled first either way.
                            if (!resumed || revision != searchEpoch || isFinishing()) return;
                            if (results == null || results.isEmpty()) {
                                notice.setText(localize("未找到地点，请调整关键词或点击地图。", "No places found. Change the search or tap the map.", "Không tìm thấy. Đổi từ khóa hoặc chạm bản đồ.")); return;
                            }
                            String[] names = new String[results.size()];
                            for (int i = 0; i < names.length; i++) {
                                // An address with no first line is listed under the typed query
                                // instead, so every entry has a label.
                                Address address = results.get(i); names[i] = address.getAddressLine(0) == null ? value : address.getAddressLine(0);
                            }
                            QmxTheme.dialog(this).setItems(names, (dialog, which) -> {
                                // The dialog can outlive a pause, so the revision is checked again
                                // before the chosen address becomes the pin.
                                if (!resumed || revision != searchEpoch) return;
                                Address chosenAddress = results.get(which); placeStop(new LatLng(chosenAddress.getLatitude(), chosenAddress.getLongitude()), false);
                                // Zooms to level 16 on selected, which placeStop has just set when
                                // the address passes the coordinate check.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selected, 16));
                            }).show();
                        });
                    } catch (Exception offline) {
                        // A failed search re-enables the button but changes the notice only while
                        // this is still the current, resumed search.
                        runOnUiThread(() -> { find.setEnabled(true); if (resumed && revision == searchEpoch) notice.setText(localize("地点搜索暂不可用，可点击地图选择。", "Place search unavailable. Tap the map to choose.", "Chưa tìm được địa điểm. Chạm bản đồ để chọn.")); });
                    }
                }).start();
            });
        }
        // Holds the road and satellite buttons side by side with equal weight; baseline alignment
        // is off so two-line labels do not shift either button.
        LinearLayout layers = new LinearLayout(this); layers.setBaselineAligned(false); root.addView(layers);
        // 在平面地图与卫星地图之间切换。
        // 图层按钮先不可用；地图完成加载后根据真实结果启用并刷新 selected 状态。
        roadLayer = layerButton(layers, false);
        skyLayer = layerButton(layers, true);
        view = new MapView(MapPresentation.context(this));
        // The MapView takes the remaining height through weight 1; started is set only after its
        // onCreate, matching the guards in every lifecycle override.
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1)); view.onCreate(saved); started = true;
        LinearLayout actions = new LinearLayout(this); root.addView(actions);
        // Starts a new locate run through requestMyLocation, which asks for permission first if
        // needed.
        locateButton = new Button(this); locateButton.setText(localize("获取当前位置", "Locate now", "Lấy vị trí hiện tại"));
        actions.addView(locateButton, new LinearLayout.LayoutParams(0,-2,1)); theme.style(locateButton);
        locateButton.setOnClickListener(v -> requestMyLocation());
        // 定位设置：打开系统定位开关或应用权限页。
        Button permissionSettings = new Button(this); permissionSettings.setText(localize("定位设置", "Location settings", "Cài đặt vị trí"));
        actions.addView(permissionSettings, new LinearLayout.LayoutParams(0,-2,1)); theme.style(permissionSettings);
        permissionSettings.setOnClickListener(v -> locationSettings());
        if (picking) {
            useLocation = new Button(this);
            useLocation.setText(localize("用当前位置选站", "Use my location for stop", "Dùng vị trí hiện tại làm điểm dừng"));
            // Stays disabled until updateLocationStatus finds a fix that passes canUseCurrent.
            root.addView(useLocation); theme.style(useLocation); useLocation.setEnabled(false);
            useLocation.setOnClickListener(v -> useCurrentLocation());
            saveButton = new Button(this); saveButton.setTag("primary");
            // Stays disabled until placeStop sets a point, so confirmStop normally runs with
            // selected set.
            saveButton.setText(localize("确认站点位置", "Confirm stop location", "Xác nhận vị trí điểm dừng")); root.addView(saveButton); theme.style(saveButton); saveButton.setEnabled(false);
            saveButton.setOnClickListener(v -> confirmStop());
        }
        // ready() runs later on the main thread; until then googleMap is null, and the search,
        // locate and layer controls guard against that.
        view.getMapAsync(this::ready);
    }
    /**
     * Builds one map type button; a click records the choice in satelliteLayer, applies it to the
     * map, and restyles both buttons. The minimum height is 48 dp in pixels, for example 132 px at
     * density 2.75.
     */
    private Button layerButton(LinearLayout row, final boolean sky) {
        Button button = new Button(this); button.setText(NativeText.map(this, sky ? "卫星地图" : "平面地图")); button.setAllCaps(false); button.setSingleLine(false);
        button.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density)); button.setTextSize(13);
        row.addView(button, new LinearLayout.LayoutParams(0,-2,1)); theme.style(button);
        button.setEnabled(false);
        button.setOnClickListener(v -> { satelliteLayer = sky; MapPresentation.layer(googleMap, sky); updateLayers(); });
        return button;
    }
    private void updateLayers() {
        // Both buttons are restyled each time so exactly one carries the primary tag.
        for (Button button : new Button[]{roadLayer, skyLayer}) {
            if (button == null) continue;
            // A button is active when its kind matches satelliteLayer; with the default true,
            // skyLayer is active and roadLayer is not.
            boolean active = (button == skyLayer && satelliteLayer) || (button == roadLayer && !satelliteLayer);
            // 当前图层用 primary 标签标出；重设样式后恢复固定字号。
            button.setEnabled(googleMap != null); button.setSelected(active);
            // Styling is reapplied after the tag changes, and the 13 sp size is set again
            // afterwards so the theme does not override it.
            button.setTag(active ? "primary" : null); theme.style(button); button.setTextSize(13);
        }
    }

    private void ready(GoogleMap map) {
        // The async callback can arrive after the activity is closing, and then the map is left
        // unused.
        if (isFinishing() || isDestroyed()) return;
        // From here on placeStop, the search, locate and layer handlers can use the map.
        googleMap = map;
        // 点击带站点资料的标记信息窗时开始导航。
        map.setOnInfoWindowClickListener(marker -> {
            // Only station markers carry a JSONObject tag; the picked pin and the phone fix marker
            // have none, so tapping their info windows does nothing.
            if (marker.getTag() instanceof JSONObject) BusNavigation.choose(this, (JSONObject) marker.getTag());
        });
        map.getUiSettings().setZoomControlsEnabled(true); map.getUiSettings().setMapToolbarEnabled(false);
        // Applies the layer currently in satelliteLayer and enables both layer buttons now that
        // googleMap is set.
        MapPresentation.layer(map, satelliteLayer); updateLayers();
        if (theme.night) {
            // 只调整基础底图的几何、文字和水体颜色。
            map.setMapStyle(new MapStyleOptions("[{\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#18242c\"}]},{\"elementType\":\"labels.text.fill\",\"stylers\":[{\"color\":\"#afc0c9\"}]},{\"featureType\":\"water\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#0c1523\"}]}]"));
        }
        // Sets a default wide view first; the pick or station code below moves the camera again
        // whenever it has a position.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(16.0,106.0), 5));
        // 使用自己的定位按钮，隐藏原生 MyLocation 按钮。
        map.getUiSettings().setMyLocationButtonEnabled(false);
        if (picking) {
            // 没有恢复的选点时，使用 Intent 传入的已有坐标。
            if (selected == null && getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
                double latitude = getIntent().getDoubleExtra("lat", Double.NaN);
                double longitude = getIntent().getDoubleExtra("lng", Double.NaN);
                if (LocationQuality.coordinates(latitude, longitude)) selected = new LatLng(latitude, longitude);
            }
            // Redraws the restored or passed point with its recorded source, so a restored
            // phone-fix pick still gets its age checked at confirmation.
            if (selected != null) { placeStop(selected, selectionGps); map.moveCamera(CameraUpdateFactory.newLatLngZoom(selected, 17)); }
            // placeStop resets the pin title, so the place name is set afterwards and shown in the
            // info window at once.
            map.setOnPoiClickListener(poi -> { placeStop(poi.latLng, false); if (pin != null) { pin.setTitle(PlaceNameRules.vietnameseFirst(poi.name)); pin.showInfoWindow(); } });
            map.setOnMapClickListener(point -> placeStop(point, false));
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                public void onMarkerDrag(Marker marker) {}
                // A dragged pin is treated as a manual map pick, so it no longer carries the time
                // and accuracy limits of a phone fix.
                public void onMarkerDragEnd(Marker marker) { if (marker.equals(pin)) placeStop(marker.getPosition(), false); }
                public void onMarkerDragStart(Marker marker) {}
            });
        } else try {
            // Any parse failure, including a bad or missing "stations" extra or a non-numeric lat
            // or lng, jumps to the catch below and replaces the notice.
            JSONArray stations = new JSONArray(getIntent().getStringExtra("stations"));
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            // count is the number of stations drawn and missing the number skipped; both feed the
            // camera choice and the notice.
            int count = 0, missing = 0;
            LatLng lastStation = null;
            // 站点缺坐标时断开虚线。
            PolylineOptions line = new PolylineOptions().color(theme.accent).width(6).pattern(Arrays.asList(new PatternItem[]{new Dash(16), new Gap(10)}));
            for (int index = 0; index < stations.length(); index++) {
                JSONObject station = stations.getJSONObject(index);
                // A station without coordinates closes the current dashed segment, drawn only if
                // it has two or more points, and starts a new one. For example, stations A, B, a
                // gap, D, E give segments A–B and D–E and missing = 1.
                if (station.isNull("lat") || station.isNull("lng")) {
                    if (++missing > 0 && line.getPoints().size() > 1) map.addPolyline(line);
                    line = new PolylineOptions().color(theme.accent).width(6).pattern(Arrays.asList(new PatternItem[]{new Dash(16), new Gap(10)}));
                    continue;
                }
                LatLng point = new LatLng(station.getDouble("lat"), station.getDouble("lng")); lastStation = point; bounds.include(point); line.add(point); count++;
                // The number in the title is the position in the full list, counting skipped
                // stations, so the third entry is titled "3 · name" even when the second had no
                // coordinates.
                Marker stationPin = map.addMarker(new MarkerOptions().position(point).title((index + 1) + " · " + PlaceNameRules.vietnameseFirst(station.optString("name"))).snippet(station.optString("address")));
                // Marker tag 保存站点资料，点击标记信息窗即可开始导航。
                if (stationPin != null) stationPin.setTag(station);
            }
            // Draws the last open segment; a lone trailing point draws no line.
            if (line.getPoints().size() > 1) map.addPolyline(line);
            // With two or more points the camera fits them with 70 px padding; the move is posted
            // to the view because newLatLngBounds without explicit dimensions needs the map laid
            // out first.
            if (count > 1) { final LatLngBounds area = bounds.build(); view.post(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(area, 70))); }
            else if (count == 1) map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastStation, 14));
            // Appended rather than replacing, so the dashed-line note stays; an empty or
            // all-missing list also reports the count, which is 0 for an empty list.
            if (missing > 0 || count == 0) notice.append("\n" + localize("尚未标注位置的站点：", "Stops without a map location: ", "Điểm chưa có vị trí: ") + missing);
        } catch (Exception parse) {
            notice.setText(localize("站点资料无法显示，请返回刷新。", "Cannot display stops. Go back and refresh.", "Không hiển thị được điểm dừng. Quay lại và làm mới."));
        }
    }

    /// 先选目标站，再进入站点导航流程。
    private void chooseStop() {
        try {
            JSONArray stations = new JSONArray(getIntent().getStringExtra("stations"));
            if (stations.length() == 0) throw new IllegalArgumentException();
            String[] names = new String[stations.length()];
            // Labels follow the list order, numbered from 1 like the map markers, and stations
            // without coordinates are still offered.
            for (int i = 0; i < names.length; i++) names[i] = (i + 1) + " · " + stations.getJSONObject(i).optString("name");
            QmxTheme.dialog(this).setTitle(localize("选择目的站点", "Choose destination stop", "Chọn điểm đến"))
                    .setItems(names, (dialog, which) -> BusNavigation.choose(this, stations.optJSONObject(which))).show();
        } catch (Exception e) {
            Toast.makeText(this, localize("暂无可导航的站点资料", "No stop details for navigation", "Chưa có thông tin điểm dừng để dẫn đường"), Toast.LENGTH_LONG).show();
        }
    }

    /// 地图就绪后申请定位权限，已授权时直接定位。
    @SuppressWarnings("deprecation")
    private void requestMyLocation() {
        // Permission is not requested before the map is ready, because showMyLocation needs
        // googleMap to draw the fix.
        if (googleMap == null) {
            locationStatus.setText(localize("地图加载后可查看当前位置。", "Wait for the map to load.", "Đợi bản đồ tải xong."));
            return;
        }
        if (!ForegroundLocation.permitted(this)) {
            // 使用运行时权限弹窗；谷歌地图内部的定位控件仍保持隐藏。
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 401);
        } else showMyLocation();
    }

    private void showMyLocation() {
        // 页面暂停、地图未就绪或没有权限时不开始定位。
        if (!resumed || googleMap == null || !ForegroundLocation.permitted(this)) return;
        // 每次定位都清空旧候选。
        latest = null; searching = true; locateButton.setEnabled(false);
        // Hides the previous marker and circle until the new run delivers a fix.
        if (useLocation != null) useLocation.setEnabled(false);
        if (myPin != null) myPin.setVisible(false);
        if (accuracyCircle != null) accuracyCircle.setVisible(false);
        locationStatus.setText(localize("正在定位，最多等待25秒；请尽量在室外停稳后操作。",
                "Locating for up to 25 seconds. Stop safely outdoors if possible.",
                "Đang định vị tối đa 25 giây. Hãy dừng xe an toàn ngoài trời."));
        // The callback can fire several times per run; only the call with finalFix set ends the
        // search and re-enables the locate button.
        location.locate(new ForegroundLocation.Result() {
            public void located(Location fix, boolean finalFix) {
                if (!resumed || !ForegroundLocation.permitted(RouteMapActivity.this)) return;
                // firstFix is computed before latest is replaced, so the camera animates only on
                // the first fix of a run, not on each later refinement.
                boolean firstFix = latest == null; latest = new Location(fix); searching = !finalFix;
                locateButton.setEnabled(finalFix);
                LatLng point = new LatLng(fix.getLatitude(), fix.getLongitude());
                if (myPin == null) myPin = googleMap.addMarker(new MarkerOptions().position(point)
                        .title(localize("手机定位", "Phone location", "Vị trí điện thoại"))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                else { myPin.setPosition(point); myPin.setVisible(true); }
                // The circle's radius is the fix accuracy in metres; its fill keeps the accent's
                // RGB and replaces the alpha with 0x22, so 0xFF2196F3 becomes 0x222196F3.
                if (accuracyCircle == null) accuracyCircle = googleMap.addCircle(new CircleOptions().center(point)
                        .radius(fix.getAccuracy()).strokeColor(theme.accent).strokeWidth(2)
                        .fillColor((theme.accent & 0x00ffffff) | 0x22000000));
                else { accuracyCircle.setCenter(point); accuracyCircle.setRadius(fix.getAccuracy()); accuracyCircle.setVisible(true); }
                // Zoom follows the accuracy: 50 m or better gives 17, up to 500 m gives 14, and
                // anything worse gives 11. A 120 m fix therefore opens at zoom 14.
                if (firstFix) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, fix.getAccuracy() <= 50 ? 17 : fix.getAccuracy() <= 500 ? 14 : 11));
                updateLocationStatus();
            }
            // Clears the fix and its map graphics so a failed run cannot leave a stale point
            // usable; the "disabled" reason selects the settings hint.
            public void unavailable(String reason) {
                if (!resumed) return;
                searching = false; latest = null; locateButton.setEnabled(true);
                if (useLocation != null) useLocation.setEnabled(false);
                if (myPin != null) myPin.setVisible(false);
                if (accuracyCircle != null) accuracyCircle.setVisible(false);
                locationStatus.setText("disabled".equals(reason)
                        ? localize("手机定位未开启或定位服务不可用，请打开定位设置。",
                        "Location is off or no provider is available. Open location settings.",
                        "Vị trí đang tắt hoặc không có dịch vụ. Mở cài đặt vị trí.")
                        : localize("没有获得足够新的位置。请到开阔处重新定位，或手动选择站点。",
                        "No fresh fix. Retry in an open area or select the stop manually.",
                        "Chưa có vị trí mới. Thử lại nơi thoáng hoặc chọn điểm thủ công."));
            }
        });
    }

    /// 最近定位仍有效，且精度、时间、权限和来源满足直接选站的要求。
    private boolean canUseCurrent() {
        // Checks validity first, then hands accuracy, fix time, current time, the
        // precise-permission state and the mock-provider flag to LocationQuality.canPick.
        return ForegroundLocation.valid(latest) && LocationQuality.canPick(latest.getAccuracy(),
                ForegroundLocation.time(latest), ForegroundLocation.now(),
                ForegroundLocation.precise(this), latest.isFromMockProvider());
    }

    private void updateLocationStatus() {
        if (latest == null) return;
        // Age is clamped at zero so a fix stamped slightly ahead of now reads "0 s"; 4,500 ms
        // rounds down to 4 s.
        long ageSeconds = Math.max(0, (ForegroundLocation.now() - ForegroundLocation.time(latest)) / 1000);
        boolean fresh = ForegroundLocation.valid(latest);
        boolean precise = ForegroundLocation.precise(this);
        String permission = precise
                ? localize("精确位置权限", "Precise permission", "Quyền vị trí chính xác")
                : localize("仅大概位置权限", "Approximate permission only", "Chỉ có quyền vị trí gần đúng");
        String message =
                (searching ? localize("正在改善定位 · ", "Improving fix · ", "Đang cải thiện · ") : "")
                + permission + "\n"
                + localize("预估误差半径 ", "Estimated accuracy radius ", "Bán kính sai số ước tính ")
                + Math.round(latest.getAccuracy())
                + localize("米 · ", "m · ", "m · ")
                + ageSeconds
                + localize("秒前", "s ago", " giây trước");
        // An expired fix gets the expiry line; a valid fix that fails canUseCurrent gets the
        // accuracy hint, which is shown only in pick mode.
        if (!fresh) message += "\n" + localize("位置已过期，请重新定位。", "Location expired. Locate again.", "Vị trí đã cũ. Hãy định vị lại.");
        else if (picking && !canUseCurrent()) message += "\n"
                + localize("精度不足以直接选站，请开启精确位置或手动选点。",
                "Not accurate enough to use as a stop. Enable precise location or select manually.",
                "Chưa đủ chính xác để chọn điểm. Bật vị trí chính xác hoặc chọn thủ công.");
        locationStatus.setText(message);
        // Called each second by the ticker, so the button turns off by itself once the fix ages
        // past the limit.
        if (useLocation != null) useLocation.setEnabled(canUseCurrent());
        // 过期的位置只作参考，标记标题随之改变。
        if (myPin != null) myPin.setTitle(fresh
                ? localize("手机定位", "Phone location", "Vị trí điện thoại")
                : localize("上次位置（已过期）", "Previous fix (expired)", "Vị trí cũ (hết hạn)"));
        // The marker stays as a reference when the fix expires, but the accuracy circle is hidden.
        if (accuracyCircle != null) accuracyCircle.setVisible(fresh);
    }

    /**
     * Must run in pick mode after ready(), because it uses googleMap, selectionStatus and
     * saveButton, which exist only on that path.
     */
    private void placeStop(LatLng point, boolean usedPhoneLocation) {
        // A point outside LocationQuality's coordinate bounds is ignored silently, and the
        // previous pick stays in place.
        if (!LocationQuality.coordinates(point.latitude, point.longitude)) return;
        selected = point; selectionGps = usedPhoneLocation;
        // The pin is created once, as a draggable marker, and moved afterwards, so the drag
        // listener's equals(pin) check keeps matching it.
        if (pin == null) pin = googleMap.addMarker(new MarkerOptions().position(point).draggable(true));
        else pin.setPosition(point);
        // A point-of-interest name set on an earlier pick does not follow the pin.
        pin.setTitle(localize("待确认站点", "Stop to confirm", "Điểm chờ xác nhận"));
        // Locale.US keeps the decimal point a dot with six places, so 10.5 is shown as
        // "10.500000".
        selectionStatus.setText((usedPhoneLocation
                ? localize("采用手机定位，仍需核对站点", "Using phone fix; check the stop", "Dùng vị trí điện thoại; kiểm tra điểm")
                : localize("地图选点，请核对实际停靠位置", "Map pin; check the actual boarding spot", "Ghim bản đồ; kiểm tra nơi đón thực tế"))
                + "\n" + String.format(Locale.US, "%.6f, %.6f", point.latitude, point.longitude));
        // Any accepted point enables confirmation; freshness is checked later in confirmStop.
        saveButton.setEnabled(true);
    }

    // 只在当前位置有效、精度足够且时间新鲜时填入地图选点。
    private void useCurrentLocation() {
        // 点击时再次校验有效性和精度。
        if (!canUseCurrent()) { updateLocationStatus(); return; }
        // 记录定位时间和精度，确认时再次校验。
        selectionTime = ForegroundLocation.time(latest); selectionAccuracy = latest.getAccuracy();
        // Marked as a phone-fix pick, so selectedFresh applies the captured time and accuracy at
        // confirmation.
        placeStop(new LatLng(latest.getLatitude(), latest.getLongitude()), true);
        // Zooms closer than a map pick, to level 18, so the user can check the exact boarding
        // spot.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selected, 18));
    }

    /// 确认前再次校验定位选点的有效期；地图选点不会过期。
    private boolean selectedFresh() {
        // 手动选点不检查时间；GPS 选点在确认时重新验收。
        return !selectionGps || LocationQuality.canPick(selectionAccuracy, selectionTime,
                ForegroundLocation.now(), ForegroundLocation.precise(this),
                false);
    }

    private void confirmStop() {
        // Guards against a call before any point has been placed.
        if (selected == null) return;
        // A phone-fix pick that has aged past the limit is refused before the dialog opens.
        if (!selectedFresh()) {
            Toast.makeText(this, localize("选用的位置已过期，请重新定位选站或手动调整标记。",
                    "The selected fix expired. Locate again or adjust the marker manually.",
                    "Vị trí đã chọn quá cũ. Định vị lại hoặc chỉnh ghim thủ công."), Toast.LENGTH_LONG).show();
            return;
        }
        // Captured so that the dialog text and the returned result use the same coordinates.
        final LatLng chosen = selected;
        // 坐标显示到小数点后 6 位。
        QmxTheme.dialog(this)
                .setTitle(localize("确认实际停靠站点", "Confirm actual boarding spot", "Xác nhận nơi đón thực tế"))
                .setMessage(
                (getIntent().getStringExtra("stationName") == null ? localize("站点", "Stop", "Điểm dừng") : getIntent().getStringExtra("stationName"))
                + "\n" + String.format(Locale.US, "%.6f, %.6f", chosen.latitude, chosen.longitude)
                + "\n\n" + (getIntent().getBooleanExtra("travelListing", false)
                ? localize("位置仅本人可见，确认后返回发布表单。",
                "Location stays private. Confirm to return to your listing.",
                "Vị trí chỉ bạn thấy. Xác nhận để trở lại tin đăng.")
                : localize("请核对站点标记。确认后填回司机资料，保存草稿或送审后才提交。",
                "Check the marker. Confirmation fills the driver form; submit by saving the draft or requesting review.",
                "Kiểm tra ghim. Xác nhận điền vào hồ sơ; lưu nháp hoặc gửi duyệt để nộp."))
                )
                .setPositiveButton(localize("确认位置", "Confirm", "Xác nhận"), (dialog, which) -> {
                    // 保存前再次验证选点是否仍然有效。
                    if (!selectedFresh()) {
                        // Checked again on confirm because the dialog can stay open while the
                        // phone fix ages.
                        Toast.makeText(this, localize("位置已过期，请重新定位", "Fix expired. Locate again.", "Vị trí đã cũ. Định vị lại."), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Returns only the coordinates in "lat"/"lng" and closes the activity; the
                    // caller receives nothing about the fix source.
                    setResult(RESULT_OK, new Intent().putExtra("lat", chosen.latitude).putExtra("lng", chosen.longitude)); finish();
                })
                .setNegativeButton(localize("返回调整", "Adjust", "Chỉnh lại"), null).show();
    }

    private void locationSettings() {
        // Index 0 opens the system location switch, and index 1 opens this app's details page,
        // where location permission is set.
        String[] choices = {localize("打开手机定位开关", "Phone location settings", "Cài đặt vị trí điện thoại"), localize("应用位置权限 / 精确位置", "App permission / precise location", "Quyền ứng dụng / vị trí chính xác")};
        QmxTheme.dialog(this).setItems(choices, (dialog, which) -> {
            try {
                // The package URI points the details screen at this app, built from
                // getPackageName().
                startActivity(which == 0 ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                // 系统设置无法打开时提示用户自行调整。
                Toast.makeText(this, localize("请在手机设置中调整位置权限", "Change location permission in phone settings", "Đổi quyền vị trí trong cài đặt điện thoại"), Toast.LENGTH_LONG).show();
            }
        }).show();
    }
    // 若用户从授权弹窗返回时页面已隐藏，保留请求直到恢复界面。
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the locate request's code is handled here.
        if (requestCode == 401) {
            // A grant while paused is deferred through pendingLocate, because showMyLocation
            // returns early unless the page is resumed.
            if (ForegroundLocation.permitted(this)) { if (resumed) showMyLocation(); else pendingLocate = true; }
            else locationStatus.setText(localize("未允许定位，仍可查看站点和打开导航。需要定位时可在手机应用权限中开启。",
                    "Location denied. Stops and external navigation remain available; enable permission in phone settings when needed.",
                    "Chưa cho phép vị trí. Vẫn xem điểm dừng và mở dẫn đường; bật quyền trong cài đặt khi cần."));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (started) view.onResume();
        // 用户可能从最近任务或系统设置返回；立即撤销已经失效的候选点。
        if (latest != null && !ForegroundLocation.permitted(this)) {
            // Permission revoked while away invalidates the stored fix, its graphics and the
            // use-location button before the ticker can show them.
            latest = null; locationStatus.setText(localize("位置权限已关闭，请重新授权或手动选点。",
                    "Location permission is off. Allow access or select manually.", "Quyền vị trí đã tắt. Cấp quyền hoặc chọn thủ công."));
            if (myPin != null) myPin.setVisible(false);
            if (accuracyCircle != null) accuracyCircle.setVisible(false);
            if (useLocation != null) useLocation.setEnabled(false);
        }
        // Runs the locate request that was deferred by a grant arriving while the page was paused.
        if (pendingLocate) { pendingLocate = false; showMyLocation(); }
        // Removing before posting makes sure only one freshness loop runs, even if onResume is
        // called again.
        ticker.removeCallbacks(freshness); ticker.post(freshness);
    }

    /**
     * Forwards onStart only if onCreate got as far as creating the MapView.
     */
    @Override protected void onStart() { super.onStart(); if (started) view.onStart(); }
    @SuppressWarnings("deprecation")
    @Override protected void onPause() {
        // Bumping searchEpoch discards any geocoder result still in flight, and clearing resumed
        // makes location callbacks return early.
        searchEpoch++; resumed = false;
        // A run that ended without any fix tells the user to locate again; a run that already had
        // a fix keeps showing it.
        if (searching && latest == null) locationStatus.setText(localize("定位已暂停，返回后请重新定位。",
                "Location paused. Tap Locate again when you return.", "Định vị đã tạm dừng. Hãy định vị lại khi quay về."));
        searching = false; ticker.removeCallbacks(freshness);
        // Stops any location run and re-enables the locate button so the user can start again
        // after returning.
        if (location != null) location.stop();
        if (locateButton != null) locateButton.setEnabled(true);
        // The map is paused before super.onPause, mirroring the order in onResume.
        if (started) view.onPause(); super.onPause();
    }
    /**
     * The map is stopped before super.onStop.
     */
    @Override protected void onStop() { if (started) view.onStop(); super.onStop(); }
    /**
     * Also stops the ticker and location updates, so no callback touches the activity after the
     * MapView is destroyed.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onDestroy() { ticker.removeCallbacks(freshness); if (location != null) location.stop(); if (started) view.onDestroy(); super.onDestroy(); }
    /**
     * Passes low-memory signals on to the MapView once it exists.
     */
    @Override public void onLowMemory() { super.onLowMemory(); if (started) view.onLowMemory(); }
    /**
     * Saves the map state and the pending pick; onCreate restores the pick only if its coordinates
     * pass the bounds check.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (started) view.onSaveInstanceState(outState);
        // The source flag, time and accuracy are saved with the point so that a restored phone-fix
        // pick is still checked for age at confirmation.
        if (selected != null) { outState.putDouble("stopLat", selected.latitude); outState.putDouble("stopLng", selected.longitude); outState.putBoolean("stopGps", selectionGps); outState.putLong("stopTime", selectionTime); outState.putFloat("stopAccuracy", selectionAccuracy); }
    }
}
