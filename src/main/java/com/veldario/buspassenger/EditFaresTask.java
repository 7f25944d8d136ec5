/*
 * Captures the fare list, the app and policy objects, a request id and the base and note fields,
 * then forwards them unchanged to FleetActivity.saveFares when run. The EditText views themselves
 * are passed, not text read at construction.
 */
package com.veldario.buspassenger;

import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

/** Runs the fare editor's save step in FleetActivity. */
public final class EditFaresTask implements Runnable {
public final FleetActivity activity;
public final List fares;
public final JSONObject app;
public final JSONObject policy;
public final String requestId;
public final EditText base;
public final EditText note;
public EditFaresTask(FleetActivity activity, List fares, JSONObject app, JSONObject policy,
		String requestId, EditText base, EditText note) {
	this.activity = activity;
	this.fares = fares;
	this.app = app;
	this.policy = policy;
	this.requestId = requestId;
	this.base = base;
	this.note = note;
}

@Override public final void run() {
	activity.saveFares(fares, app, policy, requestId, base, note);
}
}
