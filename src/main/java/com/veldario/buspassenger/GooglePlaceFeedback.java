/*
 * Picks a Vietnamese place name from a geocoding response and measures great-circle distances.
 * read accepts only responses marked google_geocoding with language vi, scans at most the first
 * eight items and returns the first that passes the coordinate, distance and name checks.
 */
package com.veldario.buspassenger;

import org.json.JSONArray;
import org.json.JSONObject;

final class GooglePlaceFeedback {
	/** Returns {name, "", address, city, provider} for the first fitting Vietnamese result, or null. */
	static String[] read(JSONObject response, double latitude, double longitude, boolean city) {
		if (!"google_geocoding".equals(response.optString("provider")) || !"vi".equals(response.optString("language"))) return null;
		JSONArray items = response.optJSONArray("items");
		if (items == null) return null;
		for (int i = 0; i < Math.min(items.length(), 8); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null) continue;
			double itemLatitude = item.optDouble("latitude", Double.NaN);
			double itemLongitude = item.optDouble("longitude", Double.NaN);
			if (!LocationQuality.coordinates(itemLatitude, itemLongitude)) continue;
			// Without city, an item more than 150 m from the given point is skipped; with city,
			// position is not checked.
			if (!city && distance(latitude, longitude, itemLatitude, itemLongitude) > 150) continue;
			// With city set, the name slot holds the item's city, so name and cityName are the
			// same text.
			String name = item.optString(city ? "city" : "name").trim();
			String address = item.optString("address").trim();
			String cityName = item.optString("city").trim();
			if (name.isEmpty() || name.length() > 160 || address.length() > 300
					|| cityName.length() > 100 || !PlaceNameQuery.vietnamese(name)) continue;
			return new String[]{name, "", address, cityName, "Google Maps"};
		}
		return null;
	}

	/** Haversine distance in meters. */
	static double distance(double latitudeA, double longitudeA, double latitudeB,
			double longitudeB) {
		double latitudeRadians = Math.toRadians(latitudeB - latitudeA);
		double longitudeRadians = Math.toRadians(longitudeB - longitudeA);
		double value = Math.sin(latitudeRadians / 2) * Math.sin(latitudeRadians / 2)
				+ Math.cos(Math.toRadians(latitudeA)) * Math.cos(Math.toRadians(latitudeB))
				* Math.sin(longitudeRadians / 2) * Math.sin(longitudeRadians / 2);
		// Uses an Earth radius of 6,371,000 m; min(1, …) keeps asin in range when rounding pushes
		// the root above one. One degree of latitude gives about 111,195 m.
		return 6_371_000 * 2 * Math.asin(Math.min(1, Math.sqrt(value)));
	}
}
