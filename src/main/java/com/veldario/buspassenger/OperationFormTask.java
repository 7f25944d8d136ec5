package com.veldario.buspassenger;

import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

/** Runs the operation form's submit step in FleetActivity. */
public final class OperationFormTask implements Runnable {
/**
 * The fields hold the views themselves, not their text. The FleetActivity method therefore gets
 * the widgets as they stand when run is called.
 */
public final FleetActivity activity;
public final String key;
public final JSONObject data;
public final String label;
public final EditText nameField;
public final EditText phoneField;
public final CheckBox checkBox;
public final EditText noteField;
public OperationFormTask(FleetActivity activity, String key, JSONObject data, String label, EditText nameField,
		EditText phoneField, CheckBox checkBox, EditText noteField) {
	this.activity = activity;
	this.key = key;
	this.data = data;
	this.label = label;
	this.nameField = nameField;
	this.phoneField = phoneField;
	this.checkBox = checkBox;
	this.noteField = noteField;
}

/**
 * Takes nothing of its own. It passes every field except activity, in constructor order.
 */
@Override public final void run() {
	activity._lambda$operationForm$67$com_veldario_buspassenger_FleetActivity(key, data, label, nameField, phoneField, checkBox, noteField);
}
}
