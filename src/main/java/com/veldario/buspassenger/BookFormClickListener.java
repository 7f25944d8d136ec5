package com.veldario.buspassenger;

import android.content.DialogInterface;
import android.widget.Button;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Forwards the booking form's dialog clicks to FleetActivity. */
public final class BookFormClickListener implements DialogInterface.OnClickListener {
public final FleetActivity activity;
/**
 * The checked array is held by reference. A click sees its state at that moment, not a copy taken
 * at construction.
 */
public final boolean[] checked;
public final Button button;
public final JSONObject data;
public final Consumer callback;
public BookFormClickListener(FleetActivity activity, boolean[] checked, Button button, JSONObject data,
		Consumer callback) {
	this.activity = activity;
	this.checked = checked;
	this.button = button;
	this.data = data;
	this.callback = callback;
}

/**
 * The dialog and the clicked index go after the captured values.
 */
@Override public final void onClick(DialogInterface dialog, int which) {
	activity._lambda$bookForm$29$com_veldario_buspassenger_FleetActivity(checked, button, data, callback, dialog, which);
}
}
