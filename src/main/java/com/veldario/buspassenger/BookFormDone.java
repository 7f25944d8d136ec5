package com.veldario.buspassenger;

import android.widget.Button;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Passes the booking form's response on to FleetActivity. */
public final class BookFormDone implements FleetActivity.Done {
/**
 * These references are captured when the booking form sends its request. They are passed back
 * unchanged to FleetActivity together with the value accept receives.
 */
public final FleetActivity activity;
public final JSONObject request;
public final JSONObject response;
public final Button button;
public final Consumer onSuccess;
public final Runnable after;
public BookFormDone(FleetActivity activity, JSONObject request, JSONObject response, Button button,
		Consumer onSuccess, Runnable after) {
	this.activity = activity;
	this.request = request;
	this.response = response;
	this.button = button;
	this.onSuccess = onSuccess;
	this.after = after;
}

/**
 * The received value goes last, after the captured fields. Exceptions from the FleetActivity
 * method propagate to whoever calls accept.
 */
@Override public final void accept(JSONObject value) throws Exception {
	activity._lambda$bookForm$31$com_veldario_buspassenger_FleetActivity(request, response, button, onSuccess, after, value);
}
}
