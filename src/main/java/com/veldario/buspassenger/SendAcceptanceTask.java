package com.veldario.buspassenger;

import org.json.JSONObject;

/**
 * Runnable for another legal review step that replays twelve captured values into TravelActivity.
 */
public final class TravelActivity$$ExternalSyntheticLambda5 implements Runnable {
  public final  TravelActivity f$0;
  public final  String f$1;
  public final  boolean f$2;
  public final  JSONObject f$3;
  public final  int f$4;
  public final  String f$5;
  public final  String f$6;
  public final  int f$7;
  public final  TravelTermsDialog f$8;
  public final  TravelLegalReadMemory f$9;
  public final  String f$10;
  public final  TranslationPreview.Confirm f$11;
  public final  JSONObject f$12;

  /**
   * Argument order must match the target method, because there are four String, two int and two
   * JSONObject parameters that a swap would not catch.
   */
  public  TravelActivity$$ExternalSyntheticLambda5(TravelActivity travelActivity, String str, boolean z, JSONObject jSONObject, int i, String str2, String str3, int i2, TravelTermsDialog travelTermsDialog, TravelLegalReadMemory travelLegalReadMemory, String str4, TranslationPreview.Confirm confirm, JSONObject jSONObject2) {
    this.f$0 = travelActivity;
    this.f$1 = str;
    this.f$2 = z;
    this.f$3 = jSONObject;
    this.f$4 = i;
    this.f$5 = str2;
    this.f$6 = str3;
    this.f$7 = i2;
    this.f$8 = travelTermsDialog;
    this.f$9 = travelLegalReadMemory;
    this.f$10 = str4;
    this.f$11 = confirm;
    this.f$12 = jSONObject2;
  }

  @Override
  public final void run() {
    this.f$0._lambda$reviewLegal$11$com_veldario_buspassenger_TravelActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
  }
}
