/*
 * Defers a call to TravelActivity.finishAcceptance until the task is run, carrying the nine
 * arguments captured when it was built. Each field is final and is passed unchanged in its
 * declared order, so the call uses the values captured at construction.
 */
package com.veldario.buspassenger;

import org.json.JSONObject;

public final class FinishAcceptanceTask implements Runnable {
  public final  TravelActivity activity;
  public final  int current;
  public final  String token;
  public final  String language;
  public final  TravelTermsDialog dialog;
  public final  TravelLegalReadMemory reading;
  public final  String key;
  public final  JSONObject receipt;
  public final  TranslationPreview.Confirm next;
  public final  JSONObject selected;

  /**
   * Three String and two JSONObject parameters share types, so their order must match the target
   * method.
   */
  public  FinishAcceptanceTask(TravelActivity activity, int current, String token, String language, TravelTermsDialog dialog, TravelLegalReadMemory reading, String key, JSONObject receipt, TranslationPreview.Confirm next, JSONObject selected) {
    this.activity = activity;
    this.current = current;
    this.token = token;
    this.language = language;
    this.dialog = dialog;
    this.reading = reading;
    this.key = key;
    this.receipt = receipt;
    this.next = next;
    this.selected = selected;
  }

  @Override
  public final void run() {
    // run does nothing beyond this call. Any exception thrown by finishAcceptance propagates out
    // of run to whatever executes the task.
    this.activity.finishAcceptance(this.current, this.token, this.language, this.dialog, this.reading, this.key, this.receipt, this.next, this.selected);
  }
}
