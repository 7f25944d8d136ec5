/*
 * Holds the booking, trip, submit button, failure handler and unlock action captured when the
 * booking form was built. When accept is called, it hands them to FleetActivity.confirmQuote
 * together with the response value.
 */
package com.veldario.buspassenger;

import android.widget.Button;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Passes the booking form's response on to FleetActivity. */
public final class BookFormDone implements FleetActivity.Done {
public final FleetActivity activity;
public final JSONObject booking;
public final JSONObject trip;
public final Button submit;
public final Consumer<Exception> failed;
public final Runnable unlock;
public BookFormDone(FleetActivity activity, JSONObject booking, JSONObject trip, Button submit,
		Consumer<Exception> failed, Runnable unlock) {
	this.activity = activity;
	this.booking = booking;
	this.trip = trip;
	this.submit = submit;
	this.failed = failed;
	this.unlock = unlock;
}

/**
 * The response value goes last, after the captured fields, and any exception confirmQuote throws
 * propagates to the caller.
 */
@Override public final void accept(JSONObject value) throws Exception {
	activity.confirmQuote(booking, trip, submit, failed, unlock, value);
}
}
