package com.veldario.buspassenger;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click listener for the TravelActivity editor that carries sixteen captured values and hands
 * them, with the clicked view, to the matching TravelActivity method.
 */
public final class TravelActivity$$ExternalSyntheticLambda40 implements View.OnClickListener {
  public final  TravelActivity f$0;
  public final  Button f$1;
  public final  Spinner f$2;
  public final  CheckBox[] f$3;
  public final  CheckBox f$4;
  public final  CheckBox f$5;
  public final  JSONArray f$6;
  public final  String[] f$7;
  public final  TravelChoiceField f$8;
  public final  String[] f$9;
  public final  TravelChoiceField f$10;
  public final  Spinner f$11;
  public final  Spinner f$12;
  public final  CheckBox f$13;
  public final  JSONObject f$14;
  public final  boolean f$15;
  public final  boolean f$16;

  /**
   * Argument order must match the target method, because several parameters share a type and a
   * swap would still compile.
   */
  public  TravelActivity$$ExternalSyntheticLambda40(TravelActivity travelActivity, Button button, Spinner spinner, CheckBox[] checkBoxArr, CheckBox checkBox, CheckBox checkBox2, JSONArray jSONArray, String[] strArr, TravelChoiceField travelChoiceField, String[] strArr2, TravelChoiceField travelChoiceField2, Spinner spinner2, Spinner spinner3, CheckBox checkBox3, JSONObject jSONObject, boolean z, boolean z2) {
    this.f$0 = travelActivity;
    this.f$1 = button;
    this.f$2 = spinner;
    this.f$3 = checkBoxArr;
    this.f$4 = checkBox;
    this.f$5 = checkBox2;
    this.f$6 = jSONArray;
    this.f$7 = strArr;
    this.f$8 = travelChoiceField;
    this.f$9 = strArr2;
    this.f$10 = travelChoiceField2;
    this.f$11 = spinner2;
    this.f$12 = spinner3;
    this.f$13 = checkBox3;
    this.f$14 = jSONObject;
    this.f$15 = z;
    this.f$16 = z2;
  }

  @Override
  public final void onClick(View view) {
    // Captured values go in declaration order f$1 to f$16, followed by the clicked view.
    this.f$0._lambda$editor$76$com_veldario_buspassenger_TravelActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, view);
  }
}
