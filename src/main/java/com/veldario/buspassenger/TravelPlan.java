/*
 * Validates and normalizes a route plan kept as JSON: an optional origin and destination plus up
 * to 20 stops. Each point has a cleaned name, address and city and numeric coordinates. read
 * rebuilds a plan through point and clean and rejects the whole plan on any bad part. points
 * flattens a plan into travel order, and directions turns it into driving-direction URLs;
 * available separately tests whether a listing item is shown.
 */
package com.veldario.buspassenger;

import android.content.Intent;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TravelPlan {
    static JSONObject empty() {
        try {
            return new JSONObject()
                .put("version", 1)
                .put("origin", JSONObject.NULL)
                .put("destination", JSONObject.NULL)
                .put("stops", new JSONArray());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static JSONObject point(JSONObject source) {
        if (source == null) return null;
        try {
            Object lat = source.opt("latitude");
            Object lng = source.opt("longitude");
            // Coordinates must be JSON numbers, must pass LocationQuality.coordinates, and must
            // stay within 85 degrees of latitude.
            if (!(lat instanceof Number) || !(lng instanceof Number)
                || !LocationQuality.coordinates(((Number) lat).doubleValue(), ((Number) lng).doubleValue())
                || Math.abs(((Number) lat).doubleValue()) > 85) return null;
            String name = clean(source.optString("name"), 160);
            String address = clean(source.optString("address"), 300);
            String city = clean(source.optString("city"), 100);
            // A bad address or city is kept as empty text, but an empty name rejects the point.
            if (name.isEmpty()) return null;
            return new JSONObject().put("name", name).put("address", address).put("city", city)
                .put("latitude", ((Number) lat).doubleValue()).put("longitude", ((Number) lng).doubleValue());
        } catch (Exception ignored) {
            return null;
        }
    }

    static String clean(String value, int limit) {
        // Tabs and line breaks become spaces first, so they don't fail the control-character test
        // below.
        if (value != null) value = value.replaceAll("[\\r\\n\\t]", " ");
        // An empty string results from null, from text longer than limit before whitespace is
        // collapsed, from ASCII control characters, or from bidirectional embedding, override or
        // isolate marks.
        if (value == null || value.length() > limit || Pattern.compile(
            "[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]").matcher(value).find()) {
            return "";
        }
        // For example, "  Bus   Stop 5 " becomes "Bus Stop 5", and NFC normalization is then
        // applied.
        return Normalizer.normalize(value.replaceAll("\\s+", " ").trim(), Normalizer.Form.NFC);
    }

    static JSONObject fromIntent(Intent intent) {
        try {
            // A missing lat or lng defaults to NaN, which JSONObject.put rejects with an
            // exception, so the result is null.
            return point(new JSONObject()
                .put("name", intent.getStringExtra("name"))
                .put("address", intent.getStringExtra("address") == null ? "" : intent.getStringExtra("address"))
                .put("city", intent.getStringExtra("city") == null ? "" : intent.getStringExtra("city"))
                .put("latitude", intent.getDoubleExtra("lat", Double.NaN))
                .put("longitude", intent.getDoubleExtra("lng", Double.NaN)));
        } catch (Exception ignored) {
            return null;
        }
    }

    static JSONObject read(JSONObject source) {
        try {
            // A missing version reads as 0, and stops must be an array of at most 20 entries.
            if (source == null || source.optInt("version") != 1
                || source.optJSONArray("stops") == null || source.getJSONArray("stops").length() > 20) return null;
            JSONObject result = empty();
            for (String field : new String[]{"origin", "destination"}) {
                // isNull treats a missing key and JSON null alike; any other value must be a valid
                // point or the plan is rejected.
                if (source.isNull(field)) continue;
                JSONObject value = point(source.optJSONObject(field));
                if (value == null) return null;
                result.put(field, value);
            }
            JSONArray stops = new JSONArray();
            for (int i = 0; i < source.getJSONArray("stops").length(); i++) {
                JSONObject value = point(source.getJSONArray("stops").optJSONObject(i));
                // One invalid stop rejects the whole plan rather than being skipped.
                if (value == null) return null;
                stops.put(value);
            }
            // A plan with stops must have both endpoints.
            if (stops.length() > 0 && (result.isNull("origin") || result.isNull("destination"))) return null;
            return result.put("stops", stops);
        } catch (Exception ignored) {
            return null;
        }
    }

    static List<JSONObject> points(JSONObject plan) {
        List<JSONObject> result = new ArrayList<>();
        if (plan == null) return result;
        // The order is origin, then stops, then destination; absent or non-object entries are
        // skipped.
        if (plan.optJSONObject("origin") != null) result.add(plan.optJSONObject("origin"));
        JSONArray stops = plan.optJSONArray("stops");
        if (stops != null) for (int i = 0; i < stops.length(); i++) if (stops.optJSONObject(i) != null) {
            result.add(stops.optJSONObject(i));
        }
        if (plan.optJSONObject("destination") != null) result.add(plan.optJSONObject("destination"));
        return result;
    }

    static String coordinate(JSONObject point) {
        // Locale.US keeps a dot as the decimal separator, so 10.5, 106.7 gives
        // 10.500000,106.700000.
        return String.format(Locale.US, "%.6f,%.6f", point.optDouble("latitude"), point.optDouble("longitude"));
    }

    static List<String> directions(JSONObject source) {
        List<String> result = new ArrayList<>();
        JSONObject plan = read(source);
        if (plan == null || plan.isNull("origin") || plan.isNull("destination")) return result;
        List<JSONObject> points = points(plan);
        // Chunks of up to five points step by four, so each URL starts where the previous one
        // ended. Seven points give chunks 0–4 and 4–6, and the maximum of 22 points gives six
        // URLs.
        for (int start = 0; start < points.size() - 1; start += 4) {
            List<JSONObject> chunk = points.subList(start, Math.min(start + 5, points.size()));
            String value = "https://www.google.com/maps/dir/?api=1&travelmode=driving&origin="
                + encoded(coordinate(chunk.get(0)))
                + "&destination=" + encoded(coordinate(chunk.get(chunk.size() - 1)));
            if (chunk.size() > 2) {
                List<String> middle = new ArrayList<>();
                for (int i = 1; i < chunk.size() - 1; i++) middle.add(coordinate(chunk.get(i)));
                // The inner points are joined with a pipe and encoded as a single waypoints value.
                value += "&waypoints=" + encoded(String.join("|", middle));
            }
            // One refused URL empties the whole result instead of returning a partial list.
            if (!MapsBrowserTarget.allowed(value)) return Collections.emptyList();
            result.add(value);
        }
        return result;
    }

    private static String encoded(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception error) {
            // UTF-8 is always supported, so this only converts the checked exception.
            throw new IllegalArgumentException(error);
        }
    }

    static boolean available(JSONObject item) {
        JSONObject moderation = item == null ? null : item.optJSONObject("moderation");
        // An item is shown only when it is published, not expired, not quota-restricted and not
        // closed by moderation; a null item gives false.
        return item != null && "published".equals(item.optString("status"))
            && !item.optBoolean("expired", false)
            && !item.optBoolean("quotaRestricted", false)
            && (moderation == null || !"closed".equals(moderation.optString("status")));
    }
}
