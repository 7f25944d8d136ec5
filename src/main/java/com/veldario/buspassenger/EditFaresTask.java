package com.veldario.buspassenger;

import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

/** Runs the fare editor's save step in FleetActivity. */
public final class EditFaresTask implements Runnable {
/**
 * Only references are held. Changes made elsewhere to the fares list are visible when run is
 * called.
 */
public final FleetActivity activity;
public final List fares;
public final JSONObject request;
public final JSONObject response;
public final String key;
public final EditText first;
public final EditText second;
public EditFaresTask(FleetActivity activity, List fares, JSONObject request, JSONObject response,
		String key, EditText first, EditText second) {
	this.activity = activity;
	this.fares = fares;
	this.request = request;
	this.response = response;
	this.key = key;
	this.first = first;
	this.second = second;
}

/**
 * Passes every field except activity, in constructor order.
 */
@Override public final void run() {
	activity._lambda$editFares$117$com_veldario_buspassenger_FleetActivity(fares, request, response, key, first, second);
}
}
