// The in-memory replacement of the app's servers, for running and testing the app here: this file is the place
// details endpoint (POST /v1/travel/listings/place-details). Geocoding can't be had here, so it is a plain
// stand-in: it computes its answer from the coordinates it is sent, naming the point by its rounded coordinates
// in Vietnamese words (a name that passes the app's check for a Vietnamese place name). It covers only the box
// the app searches places in (8–24° N, 102–110° E); elsewhere it finds nothing, and the app falls back to the
// phone's geocoder.
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.json;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.ReplacementServer.Call;

final class PlaceDetails {
    PlaceDetails(ReplacementServer server) {
        server.bus("POST", "/v1/travel/listings/place-details", this::details);
    }

    private JSONObject details(Call call) {
        Membership.requireActive(call);
        Object latitude = call.body().opt("latitude"), longitude = call.body().opt("longitude");
        if (!(latitude instanceof Number) || !(longitude instanceof Number)) throw fail(400, "INVALID_COORDINATES");
        double lat = ((Number) latitude).doubleValue(), lng = ((Number) longitude).doubleValue();
        if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180)
            throw fail(400, "INVALID_COORDINATES");
        JSONArray items = new JSONArray();
        if (lat >= 8 && lat <= 24 && lng >= 102 && lng <= 110) {
            // The point to about 1 km, its area to about 10 km: "Điểm 21.03 Bắc 105.85 Đông", "Khu vực 21.0 Bắc 105.9 Đông".
            String name = String.format(Locale.ROOT, "Điểm %.2f Bắc %.2f Đông", lat, lng);
            String city = String.format(Locale.ROOT, "Khu vực %.1f Bắc %.1f Đông", lat, lng);
            items.put(json("latitude", lat, "longitude", lng, "name", name, "address", name + ", " + city, "city", city));
        }
        return json("provider", "google_geocoding", "language", "vi", "items", items);
    }
}
