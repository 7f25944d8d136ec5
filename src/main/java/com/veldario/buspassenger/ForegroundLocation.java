/*
 * Runs one bounded location lookup: locate registers a single listener on the network provider,
 * and on GPS as well when fine permission is granted. It keeps the best valid fix in best and
 * reports it through the Result callback. A generation counter, bumped by every stop, makes
 * listeners and timeouts from earlier lookups ignore late events. The lookup ends when a precise
 * fix reaches TARGET_METERS or when the SEARCH_MS timeout fires. Both endings and every failure
 * call stop before the callback runs, which removes the listener, cancels the timeout and clears
 * the state. Updates and the timeout are delivered on the main looper.
 */
package com.veldario.buspassenger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/** One short foreground location lookup that removes its listener when done. */
final class ForegroundLocation {
interface Result {
	void located(Location location, boolean complete);
	void unavailable(String reason);
}

private final Activity activity;
private final LocationManager manager;
private final Handler handler = new Handler(Looper.getMainLooper());
private LocationListener listener;
private Runnable timeout;
private Result callback;
private Location best;
private long requestTime;
/**
 * Bumped by every stop; each lookup keeps its value as run, and events from a lookup whose run
 * differs are dropped.
 */
private int generation;

ForegroundLocation(Activity activity) {
	this.activity = activity;
	manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
}

static boolean permitted(Activity activity) {
	return precise(activity)
			|| activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
}

static boolean precise(Activity activity) {
	return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED;
}

static long now() {
	return SystemClock.elapsedRealtime();
}

static long time(Location location) {
	// Fix time in milliseconds on the elapsedRealtime clock, so it is comparable with now(); for
	// example 3_000_000_000 ns becomes 3_000 ms.
	return location.getElapsedRealtimeNanos() / 1_000_000L;
}

static boolean valid(Location location) {
	return location != null && location.hasAccuracy()
			&& LocationQuality.valid(location.getLatitude(), location.getLongitude(),
					location.getAccuracy(), time(location), now());
}

void locate(Result result) {
	stop();
	callback = result;
	final int run = generation;
	// accept rejects fixes timestamped before this moment, so positions cached from before the
	// request are not used.
	requestTime = now();
	if (!permitted(activity)) {
		fail("permission");
		return;
	}
	if (manager == null) {
		fail("unavailable");
		return;
	}
	listener = new LocationListener() {
		@Override public void onLocationChanged(Location location) {
			// Ignore updates that arrive after this lookup was stopped or replaced.
			if (run == generation) accept(location);
		}
		@Override public void onProviderEnabled(String provider) {}
		@Override public void onProviderDisabled(String provider) {}
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	boolean active = false;
	List<String> providers = new ArrayList<String>();
	if (precise(activity)) providers.add(LocationManager.GPS_PROVIDER);
	providers.add(LocationManager.NETWORK_PROVIDER);
	for (String provider : providers) {
		try {
			if (!manager.isProviderEnabled(provider)) continue;
			// Asks for updates about every second with no distance filter; a disabled or refusing
			// provider is skipped, and the lookup fails only when none registered.
			manager.requestLocationUpdates(provider, 1_000L, 0f, listener, Looper.getMainLooper());
			active = true;
		} catch (SecurityException | IllegalArgumentException ignored) {}
	}
	if (!active) {
		fail("disabled");
		return;
	}
	timeout = () -> {
		if (run != generation) return;
		// At timeout, a best fix that is still within MAX_AGE_MS is reported as complete; one that
		// has aged past it fails as timeout.
		if (valid(best)) finish();
		else fail("timeout");
	};
	handler.postDelayed(timeout, LocationQuality.SEARCH_MS);
}

private void accept(Location location) {
	if (callback == null || !valid(location) || time(location) < requestTime) return;
	// Mock locations are ignored.
	if (location.isFromMockProvider()) return;
	if (best == null || LocationQuality.better(location.getAccuracy(), time(location),
			best.getAccuracy(), time(best), now())) {
		best = new Location(location);
	}
	if (best == null) return;
	// Precise lookups end early at 25 m or better. Otherwise each accepted fix is reported as not
	// complete, and the timeout decides the end.
	if (precise(activity) && best.getAccuracy() <= LocationQuality.TARGET_METERS) finish();
	else callback.located(new Location(best), false);
}

private boolean active() {
	return !activity.isFinishing() && !activity.isDestroyed();
}

private void finish() {
	Result target = callback;
	// Copied before stop clears best and callback, so the result survives the reset.
	Location location = best == null ? null : new Location(best);
	stop();
	// Nothing is delivered to a finishing or destroyed activity.
	if (target == null || !active()) return;
	if (valid(location)) target.located(location, true);
	else target.unavailable("timeout");
}

private void fail(String reason) {
	Result target = callback;
	stop();
	if (target != null && active()) target.unavailable(reason);
}

void stop() {
	generation++;
	if (timeout != null) handler.removeCallbacks(timeout);
	timeout = null;
	if (manager != null && listener != null) {
		try { manager.removeUpdates(listener); } catch (SecurityException ignored) {}
	}
	listener = null;
	callback = null;
	best = null;
}
}
