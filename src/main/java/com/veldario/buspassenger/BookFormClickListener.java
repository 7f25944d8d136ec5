package com.veldario.buspassenger;

import android.content.DialogInterface;
import android.widget.Button;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Forwards the booking form's dialog clicks to FleetActivity. */
public final class BookFormClickListener implements DialogInterface.OnClickListener {
public final FleetActivity activity;
/**
 * The confirmed array is held by reference. A click sees its state at that moment, not a copy taken
 * at construction.
 */
public final boolean[] confirmed;
public final Button submit;
public final JSONObject booking;
public final Consumer<Exception> failed;
public BookFormClickListener(FleetActivity activity, boolean[] confirmed, Button submit, JSONObject booking,
		Consumer<Exception> failed) {
	this.activity = activity;
	this.confirmed = confirmed;
	this.submit = submit;
	this.booking = booking;
	this.failed = failed;
}

/**
 * The dialog and the clicked index go after the captured values.
 */
@Override public final void onClick(DialogInterface dialog, int which) {
	activity.submitBooking(confirmed, submit, booking, failed, dialog, which);
}
}
