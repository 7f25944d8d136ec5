/*
 * Holds the listing screen's state from when a page request is made until its response arrives,
 * then hands that state and the response to TravelActivity.drawListingPage, with the response as
 * the last argument.
 */
package com.veldario.buspassenger;

import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONObject;

/**
 * Done callback for the listing screen; it appends the delivered JSONObject after the five
 * captured values.
 */
public final class ListingPageDone implements NativeScreen.Done {
  public final  TravelActivity activity;
  public final  LinearLayout items;
  public final  boolean own;
  public final  List<Runnable> visible;
  public final  int from;
  public final  LinearLayout tail;

  public  ListingPageDone(TravelActivity activity, LinearLayout items, boolean own, List<Runnable> visible, int from, LinearLayout tail) {
    this.activity = activity;
    this.items = items;
    this.own = own;
    this.visible = visible;
    this.from = from;
    this.tail = tail;
  }

  @Override
  public final void run(JSONObject response) throws Exception {
    // The captured fields are the same references passed at construction, and any Exception from
    // drawListingPage goes back to the NativeScreen.Done caller.
    this.activity.drawListingPage(this.items, this.own, this.visible, this.from, this.tail, response);
  }
}
