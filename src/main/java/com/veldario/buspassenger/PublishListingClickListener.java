/*
 * Ties a click to TravelActivity.publishListing, passing along the listing form's widgets, option
 * arrays and two flags, all captured at construction, together with the clicked view. The listener
 * keeps only final references and does no work itself. Each click forwards the same widget, array
 * and JSON objects rather than copies of their values.
 */
package com.veldario.buspassenger;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublishListingClickListener implements View.OnClickListener {
  public final  TravelActivity activity;
  public final  Button primary;
  public final  Spinner mode;
  /**
   * The days array is held by reference, so the next click sees any later change to its elements.
   */
  public final  CheckBox[] days;
  public final  CheckBox allDay;
  public final  CheckBox overnight;
  /**
   * windows is a shared JSONArray reference, so the next click sees entries added or removed after
   * construction.
   */
  public final  JSONArray windows;
  public final  String[] kinds;
  public final  TravelChoiceField kind;
  public final  String[] categories;
  public final  TravelChoiceField category;
  public final  Spinner currency;
  public final  Spinner unit;
  public final  CheckBox forever;
  public final  JSONObject existing;
  public final  boolean republish;
  public final  boolean create;

  public  PublishListingClickListener(TravelActivity activity, Button primary, Spinner mode, CheckBox[] days, CheckBox allDay, CheckBox overnight, JSONArray windows, String[] kinds, TravelChoiceField kind, String[] categories, TravelChoiceField category, Spinner currency, Spinner unit, CheckBox forever, JSONObject existing, boolean republish, boolean create) {
    this.activity = activity;
    this.primary = primary;
    this.mode = mode;
    this.days = days;
    this.allDay = allDay;
    this.overnight = overnight;
    this.windows = windows;
    this.kinds = kinds;
    this.kind = kind;
    this.categories = categories;
    this.category = category;
    this.currency = currency;
    this.unit = unit;
    this.forever = forever;
    this.existing = existing;
    this.republish = republish;
    this.create = create;
  }

  /**
   * Each click makes a fresh call with the same captured arguments. Only the view argument can
   * differ from one click to the next.
   */
  @Override
  public final void onClick(View view) {
    // Captured values go in declaration order, primary to create, followed by the clicked view.
    this.activity.publishListing(this.primary, this.mode, this.days, this.allDay, this.overnight, this.windows, this.kinds, this.kind, this.categories, this.category, this.currency, this.unit, this.forever, this.existing, this.republish, this.create, view);
  }
}
