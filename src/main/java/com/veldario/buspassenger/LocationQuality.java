package com.veldario.buspassenger;

/** Checks for location fixes, timed with the device's monotonic clock. */
final class LocationQuality {
	/** Maximum age of a usable fix. */
	static final long MAX_AGE_MS = 15_000;
	/** Target precision. The lookup stops early when this is reached. */
	static final float TARGET_METERS = 25f;
	/** Coarsest accuracy accepted for picking a point. */
	static final float PICK_METERS = 50f;
	/** How long a lookup waits for fixes. */
	static final long SEARCH_MS = 25_000;

	/**
	 * Rejects NaN and infinities, then anything outside ±90 latitude or ±180 longitude.
	 */
	static boolean coordinates(double latitude, double longitude) {
		return Double.isFinite(latitude) && Double.isFinite(longitude)
				&& latitude >= -90 && latitude <= 90
				&& longitude >= -180 && longitude <= 180;
	}

	/**
	 * elapsedMs > 0 rejects fixes without a timestamp. A time after now is also rejected.
	 */
	static boolean valid(double latitude, double longitude, float accuracy, long elapsedMs,
			long nowElapsedMs) {
		return coordinates(latitude, longitude) && Float.isFinite(accuracy) && accuracy > 0
				&& elapsedMs > 0 && nowElapsedMs >= elapsedMs
				&& nowElapsedMs - elapsedMs <= MAX_AGE_MS;
	}

	/**
	 * Whether a new fix should replace the previous best one: it must not be older, and must be at
	 * least as accurate, or at most 1.5 times less accurate but 5 seconds newer.
	 */
	static boolean better(float candidateAccuracy, long candidateElapsedMs, float bestAccuracy,
			long bestElapsedMs, long nowElapsedMs) {
		// A missing best, or one older than 15 s, is always replaced.
		if (bestElapsedMs <= 0 || nowElapsedMs - bestElapsedMs > MAX_AGE_MS) return true;
		if (candidateElapsedMs < bestElapsedMs) return false;
		// Example: with a best of 20 m, a candidate 5 s newer may be up to 30 m. A 20 m candidate
		// of the same time also replaces it.
		return candidateAccuracy <= bestAccuracy
				|| candidateElapsedMs - bestElapsedMs >= 5_000
						&& candidateAccuracy <= bestAccuracy * 1.5f;
	}

	/** Whether a precise, fresh, non-mock fix is accurate enough to pick a point. */
	static boolean canPick(float accuracy, long elapsedMs, long nowElapsedMs, boolean precise,
			boolean mock) {
		return precise && !mock && Float.isFinite(accuracy) && accuracy > 0
				&& accuracy <= PICK_METERS && elapsedMs > 0 && nowElapsedMs >= elapsedMs
				&& nowElapsedMs - elapsedMs <= MAX_AGE_MS;
	}
}
