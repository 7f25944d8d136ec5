/*
 * Captures an id, the app object, a kind string, the start, end and note fields and the immediate
 * checkbox, and hands them to FleetActivity.previewOperation when run. The views themselves are
 * passed, not text or a checked state read at construction.
 */
package com.veldario.buspassenger;

import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

/** Runs the operation form's submit step in FleetActivity. */
public final class OperationFormTask implements Runnable {
public final FleetActivity activity;
public final String id;
public final JSONObject app;
public final String kind;
public final EditText start;
public final EditText end;
public final CheckBox immediate;
public final EditText note;
public OperationFormTask(FleetActivity activity, String id, JSONObject app, String kind, EditText start,
		EditText end, CheckBox immediate, EditText note) {
	this.activity = activity;
	this.id = id;
	this.app = app;
	this.kind = kind;
	this.start = start;
	this.end = end;
	this.immediate = immediate;
	this.note = note;
}

@Override public final void run() {
	activity.previewOperation(id, app, kind, start, end, immediate, note);
}
}
