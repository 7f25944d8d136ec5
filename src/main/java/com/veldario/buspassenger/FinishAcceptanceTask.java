package com.veldario.buspassenger;

import org.json.JSONObject;

/**
 * Runnable for a legal review step that replays nine captured values into TravelActivity.
 */
public final class TravelActivity$$ExternalSyntheticLambda49 implements Runnable {
  public final  TravelActivity f$0;
  public final  int f$1;
  public final  String f$2;
  public final  String f$3;
  public final  TravelTermsDialog f$4;
  public final  TravelLegalReadMemory f$5;
  public final  String f$6;
  public final  JSONObject f$7;
  public final  TranslationPreview.Confirm f$8;
  public final  JSONObject f$9;

  /**
   * Two String and two JSONObject parameters share types, so their order must match the target
   * method.
   */
  public  TravelActivity$$ExternalSyntheticLambda49(TravelActivity travelActivity, int i, String str, String str2, TravelTermsDialog travelTermsDialog, TravelLegalReadMemory travelLegalReadMemory, String str3, JSONObject jSONObject, TranslationPreview.Confirm confirm, JSONObject jSONObject2) {
    this.f$0 = travelActivity;
    this.f$1 = i;
    this.f$2 = str;
    this.f$3 = str2;
    this.f$4 = travelTermsDialog;
    this.f$5 = travelLegalReadMemory;
    this.f$6 = str3;
    this.f$7 = jSONObject;
    this.f$8 = confirm;
    this.f$9 = jSONObject2;
  }

  @Override
  public final void run() {
    this.f$0._lambda$reviewLegal$9$com_veldario_buspassenger_TravelActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
  }
}
