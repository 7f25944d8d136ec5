/*
 * Runs a full-screen picker that returns either a map point with address details or a city or area
 * name to the caller through the activity result. The screen is built only after the account call
 * confirms an active membership, and that check is repeated just before the result is returned.
 * Map gestures, taps, search results, GPS fixes and manual entry all end in choosePoint or
 * chooseCity, and both start an asynchronous name and address lookup. Every background task
 * captures the operation counter as a ticket; cancelLookup bumps the counter, and each callback
 * drops its result unless current() still accepts the ticket.
 */
package com.veldario.buspassenger;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TravelPlaceActivity extends NativeScreen {
  private EditText query;
  private EditText caption;
  private EditText detailAddress;
  private EditText detailCity;
  private LinearLayout results;
  private MapView mapView;
  private GoogleMap map;
  private Marker marker;
  private TextView selected;
  private TextView placeNames;
  private View centerPin;
  private TextView pointFeedback;
  private Button readName;
  private Button recenterButton;
  private Button locate;
  private Button search;
  private Button aiName;
  private Button roadmap;
  private Button satellite;
  private VietnameseSpeech speech;
  private Button confirm;
  private ForegroundLocation gps;
  /**
   * Ticket counter for asynchronous work; worker runnables read it off the UI thread, hence
   * volatile, and any increment makes every outstanding ticket stale.
   */
  private volatile int operation;
  /**
   * True only while localizePoint writes map metadata into the detail fields, so their watchers do
   * not treat that as a user edit and cancel lookups.
   */
  private boolean applyingMetadata;
  /**
   * City mode keeps only a name (cityName) and may have no point at all; region mode keeps a point
   * but snaps it to a coarse grid in choosePoint.
   */
  private boolean city;
  private boolean region;
  /**
   * Mirror the activity lifecycle so a MapView created later, after the account call, can be
   * brought to the same state.
   */
  private boolean resumed;
  private boolean started;
  /**
   * Set when a location permission request is outstanding, so onResume or the permission callback
   * can start locate() once access is granted.
   */
  private boolean pendingPermission;
  private boolean satelliteLayer = true;
  /**
   * True while a selection comes from the camera centre, which tells marker() not to animate the
   * camera and so avoids a second camera move.
   */
  private boolean cameraPicking;
  /**
   * mapMoving is true between a gesture-started camera move and its idle, a cancelled touch, or
   * onPause; userCameraGesture marks that the next idle should pick a point.
   */
  private boolean mapMoving;
  private boolean userCameraGesture;
  /**
   * Last feedback text shown while the map was still; it is restored after a drag ends on the same
   * point.
   */
  private String pointFeedbackState = "";
  /**
   * Vietnamese name and Chinese reference for the current point; both are reset on every new
   * selection and filled in by localizePoint or translatePointName.
   */
  private String nameVi = "";
  private String nameZh = "";
  private InputMapLayout inputLayout;
  /**
   * Selected city name; in city mode confirm stays enabled only while this is non-null.
   */
  private String cityName;
  private LatLng point;
  /**
   * Session token captured at creation; a different token later makes onResume finish and makes
   * current() reject every ticket.
   */
  private String token;
  /**
   * User id and membership generation from the first account call; confirmFinal finishes without a
   * result if a fresh account response disagrees with either.
   */
  private String owner;
  private int memberGeneration;

  @Override protected String t(String key) { return NativeText.map(this, key); }

  /**
   * Picks the string for the app language; "zhvi" shows both as "vi / zh", and any other language
   * falls back to Chinese.
   */
  private String words(String zh, String en, String vi) {
    String language = AppLanguage.current(this);
    return "vi".equals(language) ? vi : "en".equals(language) ? en : "zhvi".equals(language) ? vi + " / " + zh : zh;
  }

  @Override public void onCreate(Bundle value) {
    super.onCreate(value);
    // Both flags come from intent extras and default to false, so with neither set the screen
    // picks an exact point.
    city = getIntent().getBooleanExtra("cityOnly", false);
    region = getIntent().getBooleanExtra("regionOnly", false);
    token = api.session.token();
    gps = new ForegroundLocation(this);
    // Uses the caller's placeTitle extra if present, otherwise a default title that depends on
    // city mode.
    page(getIntent().getStringExtra("placeTitle") == null
        ? city ? "\u9009\u62e9\u57ce\u5e02\u6216\u5730\u533a" : "\u9009\u62e9\u4f4d\u7f6e"
        : getIntent().getStringExtra("placeTitle"));
    // Nothing else is built until the account answers; an inactive membership or a generation
    // below 1 closes the screen with no result.
    call("/v1/account", null, account -> {
      JSONObject membership = account.getJSONObject("membership");
      if (!"active".equals(membership.getString("status")) || membership.getInt("generation") < 1) {
        finish();
        return;
      }
      owner = account.getJSONObject("user").getString("id");
      memberGeneration = membership.getInt("generation");
      build();
    });
  }

  /**
   * Creates the controls in a working order first, then arrangeMapControls removes them all and
   * adds them back in display order, so the view order here is not the final layout.
   */
  private void build() {
    label(getIntent().getBooleanExtra("publishedPlace", false)
            ? words("定位、搜索或选点，确认发布后地点随信息展示。",
            "Locate, search or choose. The point is shown after publishing.",
            "\u0110\u1ecbnh v\u1ecb, t\u00ecm ho\u1eb7c ch\u1ecdn. \u0110\u1ecba \u0111i\u1ec3m hi\u1ec3n th\u1ecb sau khi \u0111\u0103ng.")
      : getIntent().getBooleanExtra("chatOnly", false)
            ? "\u786e\u8ba4\u53ea\u9009\u62e9\u4f4d\u7f6e\uff0c\u8fd4\u56de\u804a\u5929\u540e\u518d\u6b21\u786e\u8ba4\u53d1\u9001\u3002"
      : city ? "\u53ea\u6dfb\u52a0\u57ce\u5e02\u6216\u5730\u533a\u540d\u79f0\uff0c\u4e0d\u516c\u5f00\u7cbe\u786e\u5750\u6807\u3001\u8857\u9053\u6216\u95e8\u724c\u3002"
            : region ? "\u9009\u62e9\u7ea6\u7565\u533a\u57df\uff0c\u4e0d\u516c\u5f00\u7cbe\u786e\u4f4d\u7f6e"
            : "\u5730\u56fe\u4f4d\u7f6e\u4ec5\u672c\u4eba\u53ef\u89c1", 14);
    locate = button("\u83b7\u53d6\u5f53\u524d\u4f4d\u7f6e", this::requestLocation);
    query = input(city ? "\u641c\u7d22\u57ce\u5e02\u6216\u5730\u533a" : "\u641c\u7d22\u5730\u70b9", "", InputType.TYPE_CLASS_TEXT);
    query.setSingleLine(true);
    // Caps the search text at 200 characters, the same limit stated in the message
    // findVietnameseName shows when PlaceNameQuery.safe rejects the text.
    query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
    query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    Button browse = button("\u6d4f\u89c8\u8c37\u6b4c\u5730\u56fe", () -> {
      hideKeyboard();
      cancelLookup();
      String value = val(query);
      // An empty query falls back to the chosen point as "lat,lng" outside city mode; otherwise it
      // uses cityName, which may still be null.
      if (value.isEmpty()) value = point != null && !city ? point.latitude + "," + point.longitude : cityName;
      MapsBrowser.search(this, value);
    });
    Button navigate = button("使用导航 App", () -> {
      hideKeyboard();
      cancelLookup();
      // City mode navigates by name, point mode by "lat,lng"; with nothing chosen the destination
      // is null or empty and only a notice is shown.
      String destination = city ? cityName : point != null ? point.latitude + "," + point.longitude : null;
      if (destination == null || destination.isEmpty()) notice.setText(t("请先选择有效的地点。"));
      else BusNavigation.chooseUrl(this, MapsBrowserTarget.search(destination));
    });
    LinearLayout mapType = new LinearLayout(this); mapType.setOrientation(LinearLayout.HORIZONTAL);
    body.addView(mapType);
    roadmap = layerButton(mapType, "\u5e73\u9762\u5730\u56fe", false);
    satellite = layerButton(mapType, "\u536b\u661f\u5730\u56fe", true);
    search = button("搜索", this::search);
    // The IME search action and the search button both go through search(); returning true
    // consumes the action.
    query.setOnEditorActionListener((view, id, event) -> { search(); return true; });
    query.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Any edit to the query invalidates running lookups and stale result buttons; in city mode
        // it also drops the chosen city, so a typed name never sits beside an old selection.
        cancelLookup(); results.removeAllViews(); if (city) clearSelection();
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    results = new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL); body.addView(results);
    Button pick = button("地图选择位置", () -> {
      hideKeyboard();
      cancelLookup();
      // Only scrolls the map into view and prompts the user; the actual pick happens when the
      // camera goes idle after a drag.
      if (mapView != null) mapView.requestRectangleOnScreen(new Rect(0, 0, mapView.getWidth(), mapView.getHeight()), false);
      notice.setText(t("拖动地图，让中心点对准位置，再确认。"));
    });
    // build runs inside the account callback, possibly after onStart or onResume, so the new
    // MapView is caught up on the lifecycle calls it missed.
    mapView = new MapView(MapPresentation.context(this));
    body.addView(mapView, new LinearLayout.LayoutParams(-1, dp(300)));
    mapView.onCreate(null);
    if (started) mapView.onStart();
    if (resumed) mapView.onResume();
    mapView.getMapAsync(google -> {
      // The map can arrive after the activity has started closing; in that case it is ignored and
      // map stays null.
      if (isFinishing() || isDestroyed()) return;
      map = google;
      // Applies the current layer choice and enables the layer buttons, which stay disabled until
      // the map exists.
      MapPresentation.layer(map, satelliteLayer); updateLayers();
      map.getUiSettings().setMapToolbarEnabled(false);
      map.getUiSettings().setMyLocationButtonEnabled(false);
      // Fixed starting camera at zoom 5, used until a point is selected and marker() moves the
      // camera.
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(16.1, 106.2), 5));
      if (theme.night) map.setMapStyle(new MapStyleOptions(
          "[{\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#18242c\"}]},"
              + "{\"elementType\":\"labels.text.fill\",\"stylers\":[{\"color\":\"#afc0c9\"}]}]"));
      map.getUiSettings().setZoomControlsEnabled(false);
      map.getUiSettings().setZoomGesturesEnabled(true);
      map.getUiSettings().setScrollGesturesEnabled(true);
      map.getUiSettings().setTiltGesturesEnabled(false);
      map.getUiSettings().setRotateGesturesEnabled(false);
      map.setOnCameraMoveStartedListener(reason -> {
        // Moves from animateCamera or moveCamera are ignored here, so only a finger drag enters
        // the moving state.
        if (reason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) return;
        userCameraGesture = true; mapMoving = true;
        showPointFeedback(words("正在调整地图，松手后读取选点信息",
            "Adjusting map; release to read the selected point",
            "\u0110ang ch\u1ec9nh b\u1ea3n \u0111\u1ed3; th\u1ea3 tay \u0111\u1ec3 \u0111\u1ecdc th\u00f4ng tin \u0111i\u1ec3m"));
        hideKeyboard(); cancelLookup(); stopSpeech();
        // Confirm and recenter stay disabled for the whole drag, because the point is about to
        // change when the camera settles.
        confirm.setEnabled(false);
        if (recenterButton != null) recenterButton.setEnabled(false);
        notice.setText(t("拖动地图，让中心点对准位置，再确认。"));
      });
      map.setOnCameraIdleListener(() -> {
        // Only camera moves started by a user gesture select a new point.
        if (!userCameraGesture) return;
        userCameraGesture = false; mapMoving = false;
        // A pause or a new session during the drag leaves the old point in place.
        if (!resumed || !Objects.equals(token, api.session.token())) return;
        LatLng target = map.getCameraPosition().target;
        // A drag that ends on the current point (within 1e-6 degrees, about 0.11 m of latitude)
        // keeps the selection and only restores the controls and the feedback text.
        if (point != null && Math.abs(point.latitude - target.latitude) < 1e-6
            && Math.abs(point.longitude - target.longitude) < 1e-6) {
          confirm.setEnabled(true); updateLayers(); showPointFeedback(pointFeedbackState);
          // Retries the address lookup if a previous lookup, cancelled by the drag, left a detail
          // field empty.
          if (!city && detailAddress != null && (val(detailAddress).isEmpty() || val(detailCity).isEmpty())) {
            localizePoint(point, val(caption));
          }
          return;
        }
        // Cancels first so no earlier lookup can overwrite the new point; cameraPicking is reset
        // in finally even if the pick throws.
        cancelLookup(); cameraPicking = true;
        try {
          results.removeAllViews();
          if (city) reverseCity(target); else choosePoint(target, t("出行地点"));
        } finally { cameraPicking = false; }
      });
      // Taps on a point of interest reuse its name as the caption; plain taps use the default
      // caption.
      map.setOnPoiClickListener(poi -> {
        hideKeyboard(); cancelLookup(); results.removeAllViews();
        if (city) reverseCity(poi.latLng); else choosePoint(poi.latLng, poi.name);
      });
      map.setOnMapClickListener(latLng -> {
        hideKeyboard(); cancelLookup(); results.removeAllViews();
        if (city) reverseCity(latLng); else choosePoint(latLng, t("出行地点"));
      });
      // A point chosen before the map was ready (from intent extras) gets its marker here, because
      // marker() did nothing while map was null.
      if (point != null) marker(point, city ? cityName : val(caption));
    });
    // placeNames exists before the intent point is applied below, because localizePoint writes to
    // it.
    selected = label("", 15); placeNames = label("", 13);
    if (!city) {
      caption = input("地点名称（选填）", "", InputType.TYPE_CLASS_TEXT);
      caption.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
      caption.setSingleLine(true); caption.setImeOptions(EditorInfo.IME_ACTION_DONE);
      caption.setOnEditorActionListener((view, id, event) -> { hideKeyboard(); return true; });
      // Editing the caption cancels running lookups, so a late address lookup cannot replace what
      // the user is typing.
      caption.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
          cancelLookup();
        }
        @Override public void afterTextChanged(Editable text) {}
      });
    }
    // City mode only: lets the user type a city without coordinates; the dialog starts with the
    // current query text.
    if (city) button("手动填写城市", () -> {
      EditText value = new EditText(this); value.setSingleLine(true);
      value.setText(val(query));
      value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
      theme.style(value);
      QmxTheme.dialog(this).setTitle(t("手动填写城市"))
          .setMessage(t("只添加城市或地区名称，不公开精确坐标、街道或门牌。")).setView(value)
          .setNegativeButton(t("取消"), null).setPositiveButton(t("确认"), (dialog, which) -> {
            String typed = val(value);
            if (!typed.isEmpty()) {
              cancelLookup();
              // A null point means no marker and no reverse lookup, so only the typed name is
              // returned.
              chooseCity(null, typed);
            }
          }).show();
    });
    confirm = button(city ? "确认添加城市" : "确认位置", this::confirm);
    // Stays disabled until a selection exists; cancelLookup and the selection methods re-enable
    // it.
    confirm.setEnabled(false);
    // Preselects a point passed by the caller; this runs before arrangeMapControls, so several
    // views used by choosePoint are still null and are checked for null there.
    if (!city && getIntent().hasExtra("lat")) {
      choosePoint(new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0)),
          getIntent().getStringExtra("name"));
    }
    Button cancel = button("取消", () -> { cancelLookup(); finish(); });
    // Hands the working controls to the layout pass, which rebuilds body in its final order.
    arrangeMapControls(mapType, locate, pick, browse, navigate, cancel);
  }

  private void arrangeMapControls(LinearLayout layers, Button locate, Button pick, Button browse, Button navigate,
      Button cancel) {
    // Relies on creation order: index 0 is the title view, index 2 is the first label added in
    // build, and the view just before caption is taken as its label.
    View title = body.getChildAt(0);
    View privacy = body.getChildAt(2);
    View captionLabel = caption == null ? null : body.getChildAt(body.indexOfChild(caption) - 1);
    Button manual = null;
    for (int i = 0; i < body.getChildCount(); i++) {
      View child = body.getChildAt(i);
      // The manual-city button has no field, so it is found by matching its text against the
      // translated label.
      if (child instanceof Button && t("手动填写城市").contentEquals(((Button) child).getText())) {
        manual = (Button) child;
      }
    }
    // Every view captured above is added back below; anything not re-added disappears from the
    // screen.
    body.removeAllViews(); body.setPadding(dp(16), dp(8), dp(16), dp(12));
    if (title instanceof TextView) {
      ((TextView) title).setTextSize(20); ((TextView) title).setPadding(0, 0, 0, dp(6));
    }
    body.addView(title); body.addView(notice);
    label(words("中文搜索自动匹配越南地名，再核对地图地址；仅发送输入的地名。",
        "Chinese search matches Vietnamese names, then map addresses. Only the typed name is sent.",
        "T\u00ecm ti\u1ebfng Trung t\u1ef1 kh\u1edbp t\u00ean Vi\u1ec7t r\u1ed3i t\u00ecm \u0111\u1ecba ch\u1ec9; ch\u1ec9 g\u1eedi t\u00ean \u0111\u00e3 nh\u1eadp."),
        12);
    query.setHint(t(city ? "搜索城市或地区" : "搜索地点")); query.setTextSize(14);
    query.setContentDescription(t(city ? "搜索城市或地区" : "搜索地点"));
    query.setPadding(dp(10), dp(8), dp(10), dp(8));
    LinearLayout searchRow = controlRow(); searchRow.addView(query,
        new LinearLayout.LayoutParams(0, -2, 1));
    compact(search); LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(dp(90), -2);
    searchParams.leftMargin = dp(6); searchRow.addView(search, searchParams);
    // Search results sit directly under the search row, which controlRow already appended.
    body.addView(results);
    aiName = new Button(this); aiName.setText(words("中文找越南地名 · AI",
        "Chinese → Vietnamese place · AI", "T\u00ecm t\u00ean Vi\u1ec7t t\u1eeb ti\u1ebfng Trung · AI"));
    // The AI name button is created hidden and is not made visible anywhere in this class.
    theme.style(aiName); compact(aiName); aiName.setVisibility(View.GONE); body.addView(aiName,
        new LinearLayout.LayoutParams(-1, -2)); aiName.setOnClickListener(view -> findVietnameseName());
    InputMapLayout.mark(layers); body.addView(layers,
        new LinearLayout.LayoutParams(-1, -2));
    compact(roadmap); compact(satellite);
    ((LinearLayout.LayoutParams) satellite.getLayoutParams()).leftMargin = dp(6);
    // Wraps the map so vertical drags on it are not taken over by the scrolling parent.
    FrameLayout mapFrame = new MapGestureFrame(this);
    InputMapLayout.mark(mapFrame); GradientDrawable mapBorder = new GradientDrawable();
    mapBorder.setColor(theme.surface); mapBorder.setCornerRadius(dp(14));
    mapBorder.setStroke(dp(1), theme.border); mapFrame.setBackground(mapBorder);
    mapFrame.setClipToOutline(true); mapFrame.setPadding(dp(1), dp(1), dp(1), dp(1)); mapFrame.addView(mapView,
        new FrameLayout.LayoutParams(-1, -1));
    LinearLayout zoom = new LinearLayout(this); zoom.setOrientation(LinearLayout.VERTICAL);
    // Builds a zoom-in (+1) and a zoom-out (-1) button; each click animates the zoom by its step.
    for (int step : new int[]{1, -1}) {
      Button control = new Button(this); control.setText(step > 0 ? "＋" : "−");
      control.setTextSize(22);
      control.setContentDescription(words(step > 0 ? "放大地图" : "缩小地图",
          step > 0 ? "Zoom in" : "Zoom out", step > 0 ? "Ph\u00f3ng to" : "Thu nh\u1ecf"));
      theme.style(control); zoom.addView(control, new LinearLayout.LayoutParams(dp(48), dp(48)));
      control.setOnClickListener(view -> {
        if (map != null) {
          hideKeyboard();
          map.animateCamera(CameraUpdateFactory.zoomBy(step));
        }
      });
    }
    FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(dp(48), -2,
        Gravity.END | Gravity.BOTTOM);
    zoomParams.rightMargin = dp(8); zoomParams.bottomMargin = dp(24);
    mapFrame.addView(zoom, zoomParams);
    // Fixed pin drawn over the map centre; the selection is whatever sits under the centre when a
    // drag ends, not a draggable marker.
    centerPin = new View(this) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final Path pin = new Path();

      @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example for a 120 px view: head centre at y 36 with radius 26.4, the triangle base at y
        // 49.2 spanning x 42.84 to 77.16, and the tip at 120 minus 1 dp.
        float center = getWidth() / 2f;
        float headCenterY = getHeight() * 0.30f;
        float headRadius = getWidth() * 0.22f;
        pin.reset();
        pin.moveTo(center - headRadius * 0.65f, headCenterY + headRadius * 0.50f);
        pin.lineTo(center, getHeight() - dp(1));
        pin.lineTo(center + headRadius * 0.65f, headCenterY + headRadius * 0.50f);
        pin.close();
        // A thick surface-coloured stroke is drawn first and the accent fill over it, leaving an
        // outline ring; a small surface dot forms the hole in the head.
        paint.setColor(theme.surface);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4));
        canvas.drawPath(pin, paint);
        canvas.drawCircle(center, headCenterY, headRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.accent);
        canvas.drawPath(pin, paint);
        canvas.drawCircle(center, headCenterY, headRadius, paint);
        paint.setColor(theme.surface);
        canvas.drawCircle(center, headCenterY, headRadius * 0.35f, paint);
      }
    };
    // Purely decorative, so screen readers skip it; the pointFeedback text below is the spoken
    // version.
    centerPin.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    FrameLayout.LayoutParams centerPinParams = new FrameLayout.LayoutParams(
        dp(40), dp(40), Gravity.CENTER);
    // The bottom margin lifts the pin above the exact centre of the frame.
    centerPinParams.bottomMargin = dp(40);
    mapFrame.addView(centerPin, centerPinParams);
    pointFeedback = new TextView(this);
    pointFeedback.setTextSize(12);
    pointFeedback.setMaxLines(3);
    pointFeedback.setPadding(dp(10), dp(7), dp(10), dp(7));
    // Polite live region, so lookup progress and results are announced without interrupting other
    // speech.
    pointFeedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    pointFeedback.setTag("surface");
    theme.style(pointFeedback);
    FrameLayout.LayoutParams feedbackParams = new FrameLayout.LayoutParams(
        -1, -2, Gravity.TOP);
    feedbackParams.setMargins(dp(8), dp(8), dp(8), 0);
    mapFrame.addView(pointFeedback, feedbackParams);
    // Shows the default hint, or the stored state, before any point exists.
    showPointFeedback("");
    // A shorter map in landscape leaves room for the controls.
    boolean landscape = getResources().getConfiguration().orientation
        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
        -1, dp(landscape ? 220 : 280));
    mapParams.topMargin = dp(6); mapParams.bottomMargin = dp(6); body.addView(mapFrame, mapParams);
    // addPair appends a new row, so the last child of body is that row; it is marked for
    // InputMapLayout.
    addPair(locate, navigate); InputMapLayout.mark(body.getChildAt(body.getChildCount() - 1));
    if (!city) {
      // Reuses the same locate and navigate row, so recenter becomes its third equal-width button.
      LinearLayout controls = (LinearLayout) body.getChildAt(body.getChildCount() - 1);
      recenterButton = new Button(this);
      recenterButton.setText(words("回到选点", "Recenter pin", "V\u1ec1 \u0111i\u1ec3m \u0111\u00e3 ch\u1ecdn"));
      theme.style(recenterButton);
      compact(recenterButton);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, -2, 1);
      params.leftMargin = dp(6);
      controls.addView(recenterButton, params);
      // Enabled only when both a map and a point exist; updateLayers keeps this in step later.
      recenterButton.setEnabled(map != null && point != null);
      recenterButton.setOnClickListener(view -> {
        // Ignored during a drag, so recentering cannot fight the user's gesture.
        if (map == null || point == null || mapMoving) return;
        hideKeyboard();
        map.animateCamera(CameraUpdateFactory.newLatLng(point));
      });
    }
    TextView hint = label(words("单指拖动 · 双指缩放 · 松手选点",
        "Drag with one finger · Pinch to zoom · Release to select",
        "K\u00e9o m\u1ed9t ng\u00f3n · Ch\u1ee5m hai ng\u00f3n \u0111\u1ec3 thu ph\u00f3ng · Th\u1ea3 \u0111\u1ec3 ch\u1ecdn"), 12);
    // The second setPadding call replaces the first one.
    hint.setPadding(0, 0, 0, dp(6)); InputMapLayout.mark(hint); selected.setTextSize(13); selected.setPadding(0, dp(6), 0, dp(6));
    selected.setTag("surface"); selected.setPadding(dp(12), dp(10), dp(12), dp(10));
    theme.style(selected); body.addView(selected); body.addView(placeNames);
    readName = new Button(this);
    readName.setText(words("朗读越南语", "Read Vietnamese", "\u0110\u1ecdc t\u00ean ti\u1ebfng Vi\u1ec7t"));
    theme.style(readName); compact(readName); body.addView(readName,
        new LinearLayout.LayoutParams(-2, -2));
    // The read button starts disabled because nameVi is empty until a lookup fills it.
    updateReadName();
    // The callback runs when Vietnamese speech cannot be used; the notice appears only while the
    // screen is in front.
    speech = new VietnameseSpeech(this, () -> {
      if (resumed && !isFinishing()) notice.setText(words(
          "越南语朗读暂不可用，请检查手机的文字转语音设置与越南语语音包。",
          "Vietnamese speech is unavailable. Check your phone’s text-to-speech settings and Vietnamese voice.",
          "Ch\u01b0a \u0111\u1ecdc \u0111\u01b0\u1ee3c ti\u1ebfng Vi\u1ec7t. Ki\u1ec3m tra c\u00e0i \u0111\u1eb7t chuy\u1ec3n v\u0103n b\u1ea3n th\u00e0nh gi\u1ecdng " +
              "n\u00f3i v\u00e0 gi\u1ecdng ti\u1ebfng Vi\u1ec7t."));
    });
    readName.setOnClickListener(view -> {
      hideKeyboard();
      // Reading is refused after a pause or a session change.
      if (!resumed || !Objects.equals(token, api.session.token())) return;
      speech.read(nameVi);
    });
    // The caption label and field are moved below the place names.
    if (caption != null) {
      if (captionLabel instanceof TextView) {
        ((TextView) captionLabel).setTextSize(13);
        ((TextView) captionLabel).setPadding(0, dp(4), 0, dp(4));
      }
      body.addView(captionLabel); caption.setTextSize(14);
      body.addView(caption, new LinearLayout.LayoutParams(-1, -2));
    }
    if (!city) {
      label(words("详细地址", "Detailed address", "\u0110\u1ecba ch\u1ec9 chi ti\u1ebft"), 13);
      detailAddress = input(words("地图地址，可补充", "Map address, editable", "\u0110\u1ecba ch\u1ec9 b\u1ea3n \u0111\u1ed3, c\u00f3 th\u1ec3 s\u1eeda"), "",
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      detailAddress.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
      label(words("城市 / 地区", "City / area", "Th\u00e0nh ph\u1ed1 / khu v\u1ef1c"), 13);
      detailCity = input(words("城市 / 地区", "City / area", "Th\u00e0nh ph\u1ed1 / khu v\u1ef1c"), "", InputType.TYPE_CLASS_TEXT);
      detailCity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
      // Address and city extras from the caller fill the fields; localizePoint then leaves them
      // alone, because it writes only into empty fields.
      if (getIntent().hasExtra("address")) detailAddress.setText(getIntent().getStringExtra("address"));
      if (getIntent().hasExtra("city")) detailCity.setText(getIntent().getStringExtra("city"));
      // Watchers are attached after the extras are applied, so that initial setText does not
      // cancel anything.
      watchDetailEdits(detailAddress); watchDetailEdits(detailCity);
    }
    // Present only in city mode, where the manual button was built.
    if (manual != null) { compact(manual); body.addView(manual, new LinearLayout.LayoutParams(-1, -2)); }
    compact(browse); body.addView(browse, new LinearLayout.LayoutParams(-1, -2));
    if (privacy instanceof TextView) {
      ((TextView) privacy).setTextSize(12); ((TextView) privacy).setPadding(0, dp(6), 0, 0);
    }
    body.addView(privacy);
    LinearLayout footer = new LinearLayout(this); footer.setBaselineAligned(false);
    footer.setGravity(Gravity.CENTER_VERTICAL); footer.setTag("surface");
    footer.setPadding(dp(16), dp(8), dp(16), dp(8));
    root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    confirm.setTag("primary"); theme.style(footer);
    compact(cancel); compact(confirm);
    footer.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, -2, 2);
    confirmParams.leftMargin = dp(8); footer.addView(confirm, confirmParams); theme.style(confirm);
    compact(confirm);
    // InputMapLayout gets the index of the layer row and a callback that ends any drag state,
    // cancels lookups and restores confirm for the current selection.
    inputLayout = new InputMapLayout(this, body, body.indexOfChild(layers), () -> {
      if (map != null) map.stopAnimation();
      userCameraGesture = false; mapMoving = false; cancelLookup();
      if (confirm != null) confirm.setEnabled(city ? cityName != null : point != null);
      updateLayers();
    });
    // Shrinks the toolbar's first child if it is a Button, assumed to be the back button.
    View toolbar = root.getChildAt(0);
    if (toolbar instanceof ViewGroup) {
      View back = ((ViewGroup) toolbar).getChildAt(0);
      if (back instanceof Button) { compact((Button) back); back.setLayoutParams(
          new LinearLayout.LayoutParams(-2, -2)); }
    }
  }

  /**
   * Adds the row to body immediately, so callers add views to a row already in place.
   */
  private LinearLayout controlRow() {
    LinearLayout row = new LinearLayout(this); row.setBaselineAligned(false);
    row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(4); params.bottomMargin = dp(4); body.addView(row, params);
    return row;
  }

  /**
   * Two equal-weight compact buttons in a new row, the second with a 6 dp gap.
   */
  private void addPair(Button first, Button second) {
    LinearLayout row = controlRow(); compact(first); compact(second);
    row.addView(first, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
    params.leftMargin = dp(6); row.addView(second, params);
  }

  /**
   * Common compact style: 13 sp text, a 48 dp minimum height, centred text that may wrap.
   */
  private void compact(Button value) {
    value.setTextSize(13); value.setMinHeight(dp(48)); value.setMinimumHeight(dp(48));
    value.setPadding(dp(8), dp(6), dp(8), dp(6));
    value.setLineSpacing(0, 1); value.setSingleLine(false); value.setGravity(Gravity.CENTER);
  }

  /**
   * Looks up names and address for a point in the background: server place details first,
   * on-device names if that fails, then applies them only if the point and ticket are still
   * current.
   */
  private void localizePoint(LatLng target, String title) {
    stopSpeech();
    nameVi = ""; nameZh = ""; updateReadName();
    showPointFeedback(words("已选点 · 正在读取附近地图地址…",
        "Point selected · Looking up nearby map address…",
        "\u0110\u00e3 ch\u1ecdn \u0111i\u1ec3m · \u0110ang tra \u0111\u1ecba ch\u1ec9 g\u1ea7n \u0111\u00e2y…"));
    // Mirrors the progress text into placeNames until results arrive.
    placeNames.setText(pointFeedbackState);
    // Taken after the caller's own setText calls and cancelLookup, so it outlives the watcher
    // increments that choosePoint triggers.
    int ticket = operation;
    // Saved to tell later whether the user edited the caption while the lookup ran.
    String previousCaption = caption == null ? "" : val(caption);
    worker.execute(() -> {
      // Checked again after the network call, so a cancelled lookup never runs the fallback or
      // posts to the UI.
      if (ticket != operation || Thread.currentThread().isInterrupted()) return;
      String[] parsed = null;
      try {
        JSONObject response = api.requestForSession("/v1/travel/listings/place-details",
            new JSONObject().put("latitude", target.latitude).put("longitude", target.longitude), token);
        parsed = GooglePlaceFeedback.read(response, target.latitude, target.longitude, city);
      } catch (Exception ignored) {}
      if (ticket != operation || Thread.currentThread().isInterrupted()) return;
      if (parsed == null) {
        // Fallback when the request throws or the parser returns null; the source slot is
        // "Android" only when the on-device lookup found an address.
        String[] local = VietnamesePlaceNames.lookup(this, target.latitude, target.longitude, title, city);
        // Result layout used below: 0 Vietnamese name, 1 Chinese name, 2 address, 3 city, 4 source
        // label (empty means no address was found).
        parsed = new String[]{local[0], local[1], local[2], local[3],
            local[2].isEmpty() ? "" : "Android"};
      }
      String[] names = parsed;
      runOnUiThread(() -> {
        // Also drops the result if a newer selection has already replaced target.
        if (!current(ticket) || point == null || !point.equals(target)) return;
        nameVi = names[0]; nameZh = names[1];
        if (detailAddress != null && names.length > 3) {
          // Fills only empty fields and truncates to the 300 and 100 character filters; the flag
          // keeps the detail watchers from calling cancelLookup.
          applyingMetadata = true;
          try {
            if (val(detailAddress).isEmpty()) detailAddress.setText(names[2].length() > 300
                ? names[2].substring(0, 300) : names[2]);
            if (val(detailCity).isEmpty()) detailCity.setText(names[3].length() > 100
                ? names[3].substring(0, 100) : names[3]);
          } finally { applyingMetadata = false; }
        }
        if (marker != null) {
          // PlaceNameRules.primary chooses between the caller's title and the Vietnamese name for
          // the marker.
          marker.setTitle(PlaceNameRules.primary(title, nameVi));
          marker.setSnippet(nameZh); marker.showInfoWindow();
        }
        // In city mode a Vietnamese lookup name replaces the picked or searched city name.
        if (city && !nameVi.isEmpty()) { cityName = nameVi; selected.setText(nameVi); }
        updateReadName();
        // Example: nameVi "Hội An" (6 chars) gets bold on 0 to 6, the newline sits at index 6, and
        // the smaller muted span covers index 7 to the end; an empty nameVi skips the bold span.
        SpannableString formatted = new SpannableString(nameVi + "\n" + (nameZh.isEmpty()
            ? words("暂无中文参考名，保留越南语原名。",
            "No Chinese reference available; Vietnamese name retained.",
            "Ch\u01b0a c\u00f3 t\u00ean ti\u1ebfng Trung; gi\u1eef t\u00ean ti\u1ebfng Vi\u1ec7t.")
            : words("中文参考名：", "Chinese reference: ", "T\u00ean tham kh\u1ea3o ti\u1ebfng Trung: ") + nameZh));
        if (!nameVi.isEmpty()) formatted.setSpan(new StyleSpan(Typeface.BOLD), 0, nameVi.length(), 0);
        if (formatted.length() > nameVi.length() + 1) {
          formatted.setSpan(new RelativeSizeSpan(0.88f), nameVi.length() + 1, formatted.length(), 0);
          formatted.setSpan(new ForegroundColorSpan(theme.muted), nameVi.length() + 1, formatted.length(), 0);
        }
        placeNames.setText(formatted);
        // An empty source slot means no address was found, so the user is asked to fill in the
        // details.
        notice.setText(names[4].isEmpty()
            ? words("未找到附近地图地址，已保留选点，可手动补充。",
            "No nearby map address; your point is kept and can be edited.",
            "Ch\u01b0a c\u00f3 \u0111\u1ecba ch\u1ec9 g\u1ea7n; gi\u1eef \u0111i\u1ec3m \u0111\u00e3 ch\u1ecdn v\u00e0 c\u00f3 th\u1ec3 b\u1ed5 sung.")
            : words("地图来源：", "Map source: ", "Ngu\u1ed3n b\u1ea3n \u0111\u1ed3: ") + names[4] + " · " +
                words("请核对实际入口", "Check the actual entrance", "Ki\u1ec3m tra l\u1ed1i v\u00e0o th\u1ef1c t\u1ebf"));
        showPointFeedback(names[4].isEmpty()
            ? words("地址暂未识别，可手动补充名称和地址",
            "Address not identified; add the name and address manually",
            "Ch\u01b0a x\u00e1c \u0111\u1ecbnh \u0111\u1ecba ch\u1ec9; c\u00f3 th\u1ec3 nh\u1eadp t\u00ean v\u00e0 \u0111\u1ecba ch\u1ec9")
            : words("附近地址参考 · ", "Nearby address reference · ", "\u0110\u1ecba ch\u1ec9 g\u1ea7n \u0111\u1ec3 tham kh\u1ea3o · ") +
                names[4] + (names[2].isEmpty() ? "" : "\n" + names[2]));
        // Replaces the caption only if it is unchanged since the lookup began and was a default
        // caption or empty, so typed names are never overwritten.
        if (caption != null && val(caption).equals(previousCaption)
            && (previousCaption.equals(t("出行地点")) || previousCaption.equals(t("当前位置"))
            || previousCaption.isEmpty())) {
          caption.setText(nameVi);
        }
      });
    });
  }

  /**
   * A null text redraws without changing the stored state; text given during a drag is shown
   * nowhere, because the moving message takes over.
   */
  private void showPointFeedback(String text) {
    if (text != null && !mapMoving) pointFeedbackState = text;
    if (pointFeedback == null) return;
    // Coordinates use Locale.US and six decimals, so the separator is always a dot; city mode
    // never shows them.
    String coordinates = point == null ? "" : String.format(Locale.US, "%.6f, %.6f",
        point.latitude, point.longitude);
    pointFeedback.setText((mapMoving ? words("正在调整地图，松手后读取选点信息",
        "Adjusting map; release to read the selected point",
        "\u0110ang ch\u1ec9nh b\u1ea3n \u0111\u1ed3; th\u1ea3 tay \u0111\u1ec3 \u0111\u1ecdc th\u00f4ng tin \u0111i\u1ec3m")
        : (pointFeedbackState.isEmpty() ? words("轻点选位置，双指缩放",
        "Tap to select, pinch to zoom", "Ch\u1ea1m \u0111\u1ec3 ch\u1ecdn, ch\u1ee5m hai ng\u00f3n \u0111\u1ec3 thu ph\u00f3ng")
        : pointFeedbackState)) + (city || coordinates.isEmpty() ? "" : "\n" + coordinates));
  }

  /**
   * User edits to the detail fields cancel pending lookups; writes made by localizePoint are
   * skipped through applyingMetadata.
   */
  private void watchDetailEdits(EditText field) {
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (!applyingMetadata) cancelLookup();
      }
      @Override public void afterTextChanged(Editable text) {}
    });
  }

  private void stopSpeech() { if (speech != null) speech.stop(); }

  /**
   * Enabled only when PlaceNameRules accepts the current Vietnamese name.
   */
  private void updateReadName() {
    if (readName != null) readName.setEnabled(PlaceNameRules.readableVietnamese(nameVi));
  }

  /**
   * The button starts disabled and updateLayers enables it once map exists, so the click handler
   * never sees a null map.
   */
  private Button layerButton(LinearLayout row, String label, boolean useSatellite) {
    Button layer = new Button(this);
    layer.setText(t(label)); layer.setAllCaps(false); layer.setMinHeight(dp(48)); layer.setSingleLine(false);
    row.addView(layer, new LinearLayout.LayoutParams(0, -2, 1));
    theme.style(layer); layer.setEnabled(false); layer.setOnClickListener(view -> {
      hideKeyboard();
      satelliteLayer = useSatellite;
      MapPresentation.layer(map, satelliteLayer);
      updateLayers();
    });
    return layer;
  }

  /**
   * Marks the active layer with the "primary" tag and restyles both buttons; recenter follows map,
   * point and drag state.
   */
  private void updateLayers() {
    if (recenterButton != null) recenterButton.setEnabled(map != null && point != null && !mapMoving);
    if (roadmap != null) {
      roadmap.setEnabled(map != null); roadmap.setSelected(!satelliteLayer);
      roadmap.setTag(!satelliteLayer ? "primary" : null); theme.style(roadmap);
    }
    if (satellite != null) {
      satellite.setEnabled(map != null); satellite.setSelected(satelliteLayer);
      satellite.setTag(satelliteLayer ? "primary" : null); theme.style(satellite);
    }
    // compact runs after theme.style, so its size and padding are the last ones applied.
    if (roadmap != null) compact(roadmap);
    if (satellite != null) compact(satellite);
  }

  /**
   * A ticket counts only while the screen is resumed and alive, no later cancelLookup has run, and
   * the session token is unchanged.
   */
  private boolean current(int ticket) {
    return resumed && !isFinishing() && !isDestroyed() && ticket == operation
        && Objects.equals(token, api.session.token());
  }

  /**
   * Also clears focus, so the focused field stops receiving input after the keyboard hides.
   */
  @Override protected void hideKeyboard() {
    View focus = getCurrentFocus();
    if (focus == null) return;
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
        focus.getWindowToken(), 0);
    focus.clearFocus();
  }

  /**
   * Invalidates every outstanding ticket, stops GPS, and resets the buttons that async work
   * disables; confirm reflects the current selection unless the map is being dragged.
   */
  private void cancelLookup() {
    operation++;
    if (gps != null) gps.stop();
    if (search != null) search.setEnabled(true);
    if (aiName != null) aiName.setEnabled(true);
    if (locate != null) locate.setEnabled(true);
    if (confirm != null) confirm.setEnabled(!mapMoving && (city ? cityName != null : point != null));
  }

  /**
   * Drops the city or point selection, its names and its marker; the text fields are left as they
   * are.
   */
  private void clearSelection() {
    stopSpeech();
    cityName = null; point = null; nameVi = ""; nameZh = "";
    updateReadName(); if (placeNames != null) placeNames.setText("");
    updateLayers();
    if (marker != null) { marker.remove(); marker = null; }
    if (selected != null) selected.setText("");
    if (confirm != null) confirm.setEnabled(false);
  }

  /** Returns the first non-empty locality, sub-admin or admin area name of at most 100 characters. */
  static String cityName(Address address) {
    // Fields are tried in order (locality, then sub-admin area, then admin area); blank values and
    // values over 100 characters are skipped.
    for (String value : new String[]{address.getLocality(), address.getSubAdminArea(),
        address.getAdminArea()}) {
      // NFC normalisation makes precomposed and decomposed Vietnamese accents give the same
      // string.
      String clean = value == null ? "" : Normalizer.normalize(value.trim(), Normalizer.Form.NFC);
      if (!clean.isEmpty() && clean.length() <= 100) return clean;
    }
    return null;
  }

  /**
   * Vietnamese (Vietnam) locale for reverse geocoding.
   */
  private Locale locale() { return new Locale("vi", "VN"); }

  /**
   * Replaces the result list with one button that searches with the suggested Vietnamese name.
   */
  private void showVietnameseName(String original, String name, int ticket) {
    results.removeAllViews();
    notice.setText(words("候选名称，请在地图核对地点。",
        "Suggested name; verify the place on the map.",
        "T\u00ean g\u1ee3i \u00fd; h\u00e3y ki\u1ec3m tra \u0111\u1ecba \u0111i\u1ec3m tr\u00ean b\u1ea3n \u0111\u1ed3."));
    Button candidate = new Button(this); candidate.setAllCaps(false);
    candidate.setText(name + " · " + words("采用越南语查找", "Search with Vietnamese name", "T\u00ecm b\u1eb1ng t\u00ean ti\u1ebfng Vi\u1ec7t"));
    theme.style(candidate); compact(candidate);
    results.addView(candidate);
    candidate.setOnClickListener(view -> {
      // Acts only if the ticket still holds and the query is unchanged; setText then fires the
      // query watcher, which cancels and clears results before search() runs.
      if (current(ticket) && original.equals(val(query))) {
        query.setText(name);
        search();
      }
    });
  }

  /**
   * Offers a Vietnamese name for a Chinese query: a reviewed term is used directly, otherwise the
   * user must consent before the query is sent.
   */
  private void findVietnameseName() {
    hideKeyboard();
    String original = val(query);
    // Rejected text never reaches the dialog or the server.
    if (!PlaceNameQuery.safe(original)) {
      notice.setText(words("请只输入200字以内的地名，不包含坐标或联系方式。",
          "Enter a place name within 200 characters, without coordinates or contact details.",
          "Ch\u1ec9 nh\u1eadp t\u00ean \u0111\u1ecba \u0111i\u1ec3m t\u1ed1i \u0111a 200 k\u00fd t\u1ef1, kh\u00f4ng c\u00f3 t\u1ecda \u0111\u1ed9 hay li\u00ean h\u1ec7."));
      return;
    }
    cancelLookup();
    // A reviewed term needs no consent or request and is shown as a suggestion at once.
    String reviewed = PlaceNameQuery.reviewed(original);
    // Any query edit while the dialog is open bumps operation through the watcher, so consent
    // given to older text is ignored.
    int consentTicket = operation;
    if (reviewed != null) { showVietnameseName(original, reviewed, consentTicket); return; }
    QmxTheme.dialog(this).setMessage(words(
            "仅把输入的地名交给平台自托管AI查找越南语名称，不附带定位或账户资料。",
            "Send only the typed place name to the platform's self-hosted AI, without location or account details.",
            "Ch\u1ec9 g\u1eedi t\u00ean \u0111\u00e3 nh\u1eadp cho AI do n\u1ec1n t\u1ea3ng v\u1eadn h\u00e0nh, kh\u00f4ng k\u00e8m \u0111\u1ecbnh v\u1ecb hay h\u1ed3 s\u01a1."))
        .setNegativeButton(t("取消"), null).setPositiveButton(t("确认"), (dialog, which) -> {
          if (!current(consentTicket) || !original.equals(val(query))) return;
          // A fresh ticket for the request, so closing the dialog does not count as a cancel.
          cancelLookup(); int ticket = operation; aiName.setEnabled(false);
          notice.setText(words("正在查找越南语名称…", "Finding Vietnamese name…", "\u0110ang t\u00ecm t\u00ean ti\u1ebfng Vi\u1ec7t…"));
          worker.execute(() -> {
            try {
              JSONObject response = api.requestForSession("/v1/travel/listings/search-translation",
                  new JSONObject().put("query", original).put("sourceLanguage", "zh")
                      .put("consentVersion", PlaceNameQuery.POLICY), token);
              String name = response.optString("translatedQuery");
              // The reply must echo the query, the languages and the consent version, use one of
              // two processing kinds, and give a name PlaceNameQuery accepts; otherwise it throws
              // and the failure notice is shown.
              if (!original.equals(response.optString("query"))
                  || !"zh".equals(response.optString("sourceLanguage"))
                  || !"vi".equals(response.optString("targetLanguage"))
                  || !PlaceNameQuery.POLICY.equals(response.optString("consentVersion"))
                  || !Arrays.asList("reviewed_terms", "ai_translation_assisted")
                      .contains(response.optString("processing"))
                  || !PlaceNameQuery.vietnamese(name)) throw new Exception();
              runOnUiThread(() -> {
                if (current(ticket) && original.equals(val(query))) {
                  aiName.setEnabled(true);
                  showVietnameseName(original, name, ticket);
                }
              });
            } catch (Exception ignored) {
              runOnUiThread(() -> {
                if (!current(ticket)) return;
                aiName.setEnabled(true);
                notice.setText(words("暂未找到可靠的越南语名称，可重试或直接选点。",
                    "No reliable Vietnamese name yet. Retry or choose on the map.",
                    "Ch\u01b0a t\u00ecm \u0111\u01b0\u1ee3c t\u00ean ti\u1ebfng Vi\u1ec7t \u0111\u00e1ng tin c\u1eady. Th\u1eed l\u1ea1i ho\u1eb7c ch\u1ecdn tr\u00ean b\u1ea3n \u0111\u1ed3."));
              });
            }
          });
        }).show();
  }

  /**
   * Geocodes the typed text, first turning Chinese text into a Vietnamese name, and lists the
   * results as buttons.
   */
  private void search() {
    hideKeyboard();
    cancelLookup();
    results.removeAllViews();
    // A new search in city mode drops the old city before results arrive.
    if (city) clearSelection();
    String typed = val(query); if (typed.isEmpty()) return;
    // An empty query returns before a ticket is taken, leaving search enabled.
    int ticket = operation;
    search.setEnabled(false);
    worker.execute(() -> {
      try {
        if (!Geocoder.isPresent()) throw new Exception();
        String value = typed;
        // Translation runs only when the text contains a Han character; other text goes to the
        // geocoder unchanged.
        if (Pattern.compile("\\p{IsHan}").matcher(value).find()) {
          if (!PlaceNameQuery.safe(value)) throw new Exception();
          String reviewed = PlaceNameQuery.reviewed(value);
          if (reviewed != null) {
            value = reviewed;
          } else {
            JSONObject response = api.requestForSession("/v1/travel/listings/search-translation",
                new JSONObject().put("query", value).put("sourceLanguage", "zh")
                    .put("consentVersion", PlaceNameQuery.POLICY), token);
            value = response.optString("translatedQuery");
            if (!typed.equals(response.optString("query"))
                || !"vi".equals(response.optString("targetLanguage"))
                || !"zh".equals(response.optString("sourceLanguage"))
                || !PlaceNameQuery.POLICY.equals(response.optString("consentVersion"))
                || !Arrays.asList("reviewed_terms", "ai_translation_assisted")
                    .contains(response.optString("processing"))
                || !PlaceNameQuery.vietnamese(value)) throw new Exception();
          }
        }
        // Up to 12 results, limited to the box from latitude 8 to 24 and longitude 102 to 110.
        List<Address> found = new Geocoder(this, new Locale("vi", "VN")).getFromLocationName(value, 12, 8,
            102, 24, 110);
        runOnUiThread(() -> {
          if (!current(ticket)) return;
          search.setEnabled(true); int visible = 0;
          if (found != null) for (Address address : found) {
            // City mode lists only addresses with a usable city name; other modes use the first
            // address line or the typed text, and results without coordinates are skipped.
            String label = city ? cityName(address) : address.getAddressLine(0);
            if ((city && label == null) || !address.hasLatitude() || !address.hasLongitude()) continue;
            if (label == null || label.isEmpty()) label = typed;
            String title = label; Button result = new Button(this); result.setAllCaps(false);
            result.setText(title); result.setMinHeight(dp(48)); results.addView(result); theme.style(result); visible++;
            // A result tapped after a newer search or a cancel is ignored; otherwise it becomes
            // the selection.
            result.setOnClickListener(view -> {
              if (!current(ticket)) return;
              hideKeyboard();
              cancelLookup();
              results.removeAllViews();
              if (city) chooseCity(new LatLng(address.getLatitude(), address.getLongitude()), title);
              else choosePoint(new LatLng(address.getLatitude(), address.getLongitude()), title);
            });
          }
          // visible counts only listed buttons, so a reply made up of skipped addresses still
          // shows the not-found notice.
          notice.setText(visible == 0 ? t("未找到城市或地点，请换个名称搜索。") : "");
        });
      } catch (Exception exception) {
        runOnUiThread(() -> { if (current(ticket)) { search.setEnabled(true); notice.setText(t("地点搜索暂不可用，请重试或返回手动填写。")); } });
      }
    });
  }

  /**
   * Turns a picked coordinate into a city name by reverse geocoding; invalid coordinates are
   * ignored and leave the current selection.
   */
  private void reverseCity(LatLng value) {
    if (!LocationQuality.coordinates(value.latitude, value.longitude)) return;
    clearSelection();
    // cameraPicking is reset as soon as the camera idle handler returns, so its value is saved
    // here and restored around chooseCity when the reply arrives.
    boolean fromCamera = cameraPicking;
    int ticket = operation; notice.setText(t("正在读取城市…"));
    worker.execute(() -> {
      try {
        List<Address> found = new Geocoder(this, locale()).getFromLocation(value.latitude, value.longitude, 8);
        String result = null;
        // Up to 8 addresses; the first one with a usable city name wins.
        if (found != null) for (Address address : found) {
          result = cityName(address);
          if (result != null) break;
        }
        String name = result;
        runOnUiThread(() -> {
          if (!current(ticket)) return;
          if (name == null) notice.setText(t("未找到城市或地点，请换个名称搜索。")); else {
            cameraPicking = fromCamera;
            try { chooseCity(value, name); }
            finally { cameraPicking = false; }
          }
        });
      } catch (Exception exception) { runOnUiThread(() -> { if (current(ticket)) notice.setText(t("地点搜索暂不可用，请重试或返回手动填写。")); }); }
    });
  }

  /**
   * Replaces the single marker and, except for camera picks, zooms to 10 for cities, 12 for
   * regions and 16 for exact points.
   */
  private void marker(LatLng value, String title) {
    if (map == null) return;
    if (marker != null) { marker.remove(); marker = null; }
    marker = map.addMarker(new MarkerOptions().position(value).title(title));
    if (!cameraPicking) map.animateCamera(CameraUpdateFactory.newLatLngZoom(
        value, city ? 10 : region ? 12 : 16));
  }

  /**
   * Sets the city selection; a blank title or invalid coordinates change nothing, and a null point
   * is allowed for typed names.
   */
  private void chooseCity(LatLng value, String title) {
    if (title == null || title.trim().isEmpty()) return;
    if (value != null && !LocationQuality.coordinates(value.latitude, value.longitude)) return;
    stopSpeech(); nameVi = ""; nameZh = ""; updateReadName(); placeNames.setText("");
    cityName = title; point = value; updateLayers(); selected.setText(title); notice.setText("");
    confirm.setEnabled(true);
    // Only a real coordinate gets a marker and a name lookup, and that lookup may rename the city.
    if (value != null) { marker(value, title); localizePoint(value, title); }
  }

  /**
   * Sets an exact or region point; used only outside city mode, where caption exists.
   */
  private void choosePoint(LatLng value, String title) {
    if (!LocationQuality.coordinates(value.latitude, value.longitude)) return;
    if (title == null || title.trim().isEmpty()) title = t("出行地点");
    if (region) {
      // Snaps to a 0.05 degree grid: latitude 10.7769 / 0.05 = 215.54, which rounds to 216, giving
      // 10.80.
      value = new LatLng(Math.round(value.latitude / 0.05) * 0.05,
          Math.round(value.longitude / 0.05) * 0.05);
      // During a camera pick the camera jumps to the snapped point so the centre pin matches it;
      // the move is not a gesture, so it starts no new pick.
      if (cameraPicking && map != null) map.moveCamera(CameraUpdateFactory.newLatLng(value));
    }
    // Address and city belong to the old point; clearing them fires the watchers, which call
    // cancelLookup.
    if (detailAddress != null) {
      detailAddress.setText(""); detailCity.setText("");
    }
    // Stores the point before updateLayers so recenter can enable, then caps the caption at 160
    // characters to match its filter.
    point = value; if (centerPin != null) centerPin.performHapticFeedback(
        android.view.HapticFeedbackConstants.CLOCK_TICK); updateLayers(); caption.setText(title.length() > 160 ? title.substring(0, 160) : title);
    selected.setText(String.format(Locale.US, "%.6f, %.6f", value.latitude, value.longitude)
        + " · " + (getIntent().getBooleanExtra("publishedPlace", false)
        ? words("已选地点", "Selected place", "\u0110\u1ecba \u0111i\u1ec3m \u0111\u00e3 ch\u1ecdn")
        : t(region ? "选择约略区域，不公开精确位置" : "地图位置仅本人可见")));
    // The marker title comes from the caption as it was just set, already truncated.
    notice.setText(""); confirm.setEnabled(true); marker(value, caption.getText().toString());
    // Must come after the setText calls above, because each watcher bumps operation and would void
    // a ticket taken earlier.
    localizePoint(value, title);
  }

  /**
   * Asks for location permission if needed; otherwise starts a fix at once.
   */
  private void requestLocation() {
    hideKeyboard();
    cancelLookup();
    if (!ForegroundLocation.permitted(this)) {
      pendingPermission = true;
      // Request code 902 is matched in onRequestPermissionsResult.
      requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION}, 902);
    } else locate();
  }

  /**
   * Starts a foreground GPS fix; only a complete fix under a current ticket changes the selection.
   */
  private void locate() {
    if (!resumed) return;
    pendingPermission = false;
    cancelLookup();
    int ticket = operation;
    locate.setEnabled(false); notice.setText(t("正在获取当前位置…"));
    gps.locate(new ForegroundLocation.Result() {
      @Override public void located(Location value, boolean complete) {
        if (!current(ticket)) return;
        // Partial fixes are skipped, and locate stays disabled until a complete fix or a failure.
        if (!complete) return;
        locate.setEnabled(true);
        LatLng latLng = new LatLng(value.getLatitude(), value.getLongitude());
        if (city) reverseCity(latLng);
        else { choosePoint(latLng, t("当前位置")); notice.setText("±" + Math.round(value.getAccuracy()) + " m"); }
      }

      @Override public void unavailable(String reason) {
        if (!current(ticket)) return;
        locate.setEnabled(true);
        notice.setText(t("未获取新位置，已选地点保持不变。请检查权限或重试。"));
      }
    });
  }

  /**
   * City mode confirms at once; point mode first shows a review dialog, and nothing happens during
   * a drag.
   */
  private void confirm() {
    hideKeyboard();
    cancelLookup();
    if (city) { confirmFinal(); return; }
    if (point == null || mapMoving) return;
    int ticket = operation;
    showPointReview(ticket);
  }

  /**
   * Shows the name, address and Chinese reference; confirming runs confirmFinal only if the ticket
   * still holds.
   */
  private void showPointReview(int ticket) {
    if (!current(ticket) || point == null || mapMoving) return;
    String name = nameVi;
    String reference = nameZh;
    // Falls back to the caption when no Vietnamese name was found.
    String message = (name.isEmpty() ? val(caption) : name) + "\n"
        + (detailAddress == null ? "" : val(detailAddress)) + "\n"
        + (reference.isEmpty() ? words("暂无中文参考译名。", "No Chinese reference translation.",
        "Ch\u01b0a c\u00f3 b\u1ea3n d\u1ecbch tham kh\u1ea3o ti\u1ebfng Trung.") :
        words("中文参考：", "Chinese reference: ", "Tham kh\u1ea3o ti\u1ebfng Trung: ") + reference) + "\n\n"
        + words("生成译名仅把所显示的越南语地名交给平台自托管AI，不发送坐标、账户或聊天记录。译名不验证实际地点。",
        "Translation sends only the displayed Vietnamese name to self-hosted AI, without coordinates, account details or chat history. Translation does not verify a place.",
        "Ch\u1ec9 g\u1eedi t\u00ean Vi\u1ec7t hi\u1ec3n th\u1ecb cho AI t\u1ef1 v\u1eadn h\u00e0nh \u0111\u1ec3 d\u1ecbch, kh\u00f4ng g\u1eedi t\u1ecda \u0111\u1ed9, t\u00e0i kho\u1ea3n hay tr\u00f2 chuy\u1ec7n. B\u1ea3n d\u1ecbch kh\u00f4ng x\u00e1c minh \u0111\u1ecba \u0111i\u1ec3m.");
    // The AI button is enabled after show(), the point at which the dialog's buttons can be
    // reached, and only for a safe Vietnamese name.
    QmxTheme.dialog(this).setTitle(words("核对所选地点", "Check the selected place",
        "Ki\u1ec3m tra \u0111\u1ecba \u0111i\u1ec3m \u0111\u00e3 ch\u1ecdn")).setMessage(message)
        .setNegativeButton(words("返回调整", "Adjust point", "Ch\u1ec9nh l\u1ea1i \u0111i\u1ec3m"), null)
        .setPositiveButton(words("确认使用此点", "Use this point", "D\u00f9ng \u0111i\u1ec3m n\u00e0y"), (dialog, which) -> {
          if (current(ticket)) confirmFinal();
        }).setNeutralButton(words("中文译名 · AI", "Chinese · AI", "Dịch Trung · AI"), (dialog, which) ->
            translatePointName(name, ticket))
        .show().getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(
            PlaceNameQuery.vietnamese(name) && PlaceNameQuery.safe(name));
  }

  /**
   * Asks the server for a Chinese reference for the shown Vietnamese name, then reopens the review
   * dialog on success or failure.
   */
  private void translatePointName(String name, int ticket) {
    if (!current(ticket) || !PlaceNameQuery.vietnamese(name) || !PlaceNameQuery.safe(name)) return;
    confirm.setEnabled(false); notice.setText(words("正在生成中文参考译名…",
        "Translating the Vietnamese name…", "\u0110ang d\u1ecbch t\u00ean ti\u1ebfng Vi\u1ec7t…"));
    worker.execute(() -> {
      try {
        JSONObject response = api.requestForSession("/v1/travel/listings/search-translation",
            new JSONObject().put("query", name).put("sourceLanguage", "vi")
                .put("consentVersion", PlaceNameQuery.POLICY), token);
        String translated = response.optString("translatedQuery");
        // Checks the mirrored request like the zh to vi call, and also requires at least one Han
        // character in the reply.
        if (!name.equals(response.optString("query"))
            || !"vi".equals(response.optString("sourceLanguage"))
            || !"zh".equals(response.optString("targetLanguage"))
            || !PlaceNameQuery.POLICY.equals(response.optString("consentVersion"))
            || !Arrays.asList("reviewed_terms", "ai_translation_assisted")
                .contains(response.optString("processing"))
            || !PlaceNameQuery.safe(translated)
            || !Pattern.compile("\\p{IsHan}").matcher(translated).find()) throw new Exception();
        runOnUiThread(() -> {
          // A name changed by a newer lookup is not overwritten with a translation of the old one.
          if (!current(ticket) || !name.equals(nameVi)) return;
          nameZh = translated; confirm.setEnabled(true);
          placeNames.setText(nameVi + "\n" + words("中文参考：", "Chinese reference: ",
              "Tham kh\u1ea3o ti\u1ebfng Trung: ") + nameZh);
          notice.setText(""); showPointReview(ticket);
        });
      } catch (Exception exception) {
        runOnUiThread(() -> {
          if (!current(ticket)) return;
          confirm.setEnabled(true);
          notice.setText(words("译名暂不可用，保留越南语原名，可继续确认。",
              "Translation unavailable; Vietnamese name retained. You can still confirm.",
              "Ch\u01b0a d\u1ecbch \u0111\u01b0\u1ee3c; gi\u1eef t\u00ean Vi\u1ec7t v\u00e0 v\u1eabn c\u00f3 th\u1ec3 x\u00e1c nh\u1eadn."));
          // On failure the review reopens with the existing names, so the user can still confirm.
          showPointReview(ticket);
        });
      }
    });
  }

  /**
   * Rechecks the account, then returns the selection as RESULT_OK extras and closes.
   */
  private void confirmFinal() {
    hideKeyboard();
    cancelLookup();
    // Cancels pending work first and takes its own ticket, so a later cancel or drag voids this
    // confirm.
    if (mapMoving || (city ? cityName == null : point == null)) return; int ticket = operation;
    // Takes the values now, so edits made during the account call do not change what is returned.
    LatLng chosenPoint = point; String chosenName = city ? cityName :
        val(caption).isEmpty() ? t("出行地点") : val(caption);
    String chosenNameVi = nameVi; String chosenNameZh = nameZh;
    // task is given the confirm button along with the request and the reply handler.
    task(confirm, () -> api.request("/v1/account", null), response -> {
      if (ticket != operation || mapMoving) return;
      JSONObject membership = response.getJSONObject("membership");
      // A different user, a changed generation or an inactive membership closes the screen without
      // a result.
      if (!owner.equals(response.getJSONObject("user").getString("id"))
          || memberGeneration != membership.optInt("generation")
          || !"active".equals(membership.optString("status"))) { finish(); return; }
      Intent result = new Intent().putExtra("name", chosenName)
          .putExtra("nameVi", chosenNameVi).putExtra("nameZh", chosenNameZh);
      // Coordinates and detail fields are returned only in point mode; city mode returns just the
      // names.
      if (!city) result.putExtra("lat", chosenPoint.latitude).putExtra("lng", chosenPoint.longitude)
          .putExtra("address", detailAddress == null ? "" : val(detailAddress))
          .putExtra("city", detailCity == null ? "" : val(detailCity));
      setResult(RESULT_OK, result); finish();
    });
  }

  /**
   * Only request 902 is handled; other codes go to the superclass alone.
   */
  @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
    super.onRequestPermissionsResult(code, names, results);
    if (code != 902) return;
    // A grant while paused is kept in pendingPermission, so onResume starts the fix; a denial
    // leaves the selection as it was.
    if (ForegroundLocation.permitted(this)) { if (resumed) locate(); else pendingPermission = true; }
    else { pendingPermission = false; notice.setText(t("未获取新位置，已选地点保持不变。请检查权限或重试。")); }
  }

  @Override protected void onStart() {
    super.onStart();
    started = true;
    if (mapView != null) mapView.onStart();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // token is null only before onCreate has read it; afterwards any session change ends the
    // screen.
    if (token != null && !Objects.equals(token, api.session.token())) { finish(); return; }
    if (mapView != null) mapView.onResume();
    // Resumes a location request whose permission was granted while the screen was not in front.
    if (pendingPermission && ForegroundLocation.permitted(this)) locate();
  }

  @Override protected void onPause() {
    // Clears drag state and cancels lookups before the map pauses; current() would reject every
    // ticket anyway while resumed is false.
    stopSpeech(); userCameraGesture = false; mapMoving = false; resumed = false; hideKeyboard(); cancelLookup();
    if (mapView != null) mapView.onPause();
    super.onPause();
  }

  /**
   * Clears the flag so a MapView built later is not started.
   */
  @Override protected void onStop() {
    started = false;
    if (mapView != null) mapView.onStop();
    super.onStop();
  }

  /**
   * Closes helpers and invalidates tickets before destroying the map, so late callbacks find every
   * ticket stale.
   */
  @Override protected void onDestroy() {
    if (inputLayout != null) inputLayout.close();
    if (speech != null) speech.close();
    cancelLookup();
    if (mapView != null) mapView.onDestroy();
    super.onDestroy();
  }

  @Override public void onLowMemory() { super.onLowMemory(); if (mapView != null) mapView.onLowMemory(); }

  /** Keeps map drags away from the enclosing parent's touch interception during the gesture only. */
  private final class MapGestureFrame extends FrameLayout {
    MapGestureFrame(Context context) { super(context); }

    /**
     * The disallow request is sent on every event, so the parent cannot take over part way through
     * a drag.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      ViewParent parent = getParent();
      if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
      try {
        return super.dispatchTouchEvent(event);
      } finally {
        // Releases the parent only at the end of the gesture, in finally so it also runs if
        // dispatch throws.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            && parent != null) parent.requestDisallowInterceptTouchEvent(false);
        // A cancelled touch ends drag mode without picking, keeping the previous point and saying
        // so in the feedback.
        if (action == MotionEvent.ACTION_CANCEL) {
          userCameraGesture = false;
          mapMoving = false;
          cancelLookup();
          updateLayers();
          showPointFeedback(words("操作已取消，原选点保留",
              "Gesture cancelled; selected point kept",
              "\u0110\u00e3 h\u1ee7y thao t\u00e1c; gi\u1eef \u0111i\u1ec3m \u0111\u00e3 ch\u1ecdn"));
        }
      }
    }
  }
}
