/*
 * Defers a call to TravelActivity.sendAcceptance, holding its twelve arguments as final fields
 * that are set once in the constructor. The constructor and run take them in the same order.
 * Several share a type: four Strings, two JSONObjects and two ints. A swap between same-typed
 * arguments would still compile.
 */
package com.veldario.buspassenger;

import org.json.JSONObject;

public final class SendAcceptanceTask implements Runnable {
  public final  TravelActivity activity;
  public final  String token;
  public final  boolean accepted;
  public final  JSONObject legal;
  public final  int generation;
  public final  String language;
  public final  String userId;
  public final  int current;
  public final  TravelTermsDialog dialog;
  public final  TravelLegalReadMemory reading;
  public final  String key;
  public final  TranslationPreview.Confirm next;
  public final  JSONObject selected;

  public  SendAcceptanceTask(TravelActivity activity, String token, boolean accepted, JSONObject legal, int generation, String language, String userId, int current, TravelTermsDialog dialog, TravelLegalReadMemory reading, String key, TranslationPreview.Confirm next, JSONObject selected) {
    this.activity = activity;
    this.token = token;
    this.accepted = accepted;
    this.legal = legal;
    this.generation = generation;
    this.language = language;
    this.userId = userId;
    this.current = current;
    this.dialog = dialog;
    this.reading = reading;
    this.key = key;
    this.next = next;
    this.selected = selected;
  }

  @Override
  public final void run() {
    // Unlike FinishAcceptanceTask, this task has no receipt field. It carries accepted, legal,
    // generation and userId instead.
    this.activity.sendAcceptance(this.token, this.accepted, this.legal, this.generation, this.language, this.userId, this.current, this.dialog, this.reading, this.key, this.next, this.selected);
  }
}
