package com.veldario.buspassenger;

import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONObject;

/**
 * Done callback for the listing screen; it appends the delivered JSONObject after the five
 * captured values.
 */
public final class TravelActivity$$ExternalSyntheticLambda55 implements NativeScreen.Done {
  public final  TravelActivity f$0;
  public final  LinearLayout f$1;
  public final  boolean f$2;
  public final  List f$3;
  public final  int f$4;
  public final  LinearLayout f$5;

  public  TravelActivity$$ExternalSyntheticLambda55(TravelActivity travelActivity, LinearLayout linearLayout, boolean z, List list, int i, LinearLayout linearLayout2) {
    this.f$0 = travelActivity;
    this.f$1 = linearLayout;
    this.f$2 = z;
    this.f$3 = list;
    this.f$4 = i;
    this.f$5 = linearLayout2;
  }

  @Override
  public final void run(JSONObject jSONObject) throws Exception {
    this.f$0._lambda$listing$40$com_veldario_buspassenger_TravelActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, jSONObject);
  }
}
