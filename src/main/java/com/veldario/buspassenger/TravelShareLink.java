package com.veldario.buspassenger;

/**
 * Share links to the public previews on the bus host. Ids go into the path unencoded, so only
 * lowercase UUIDs (the form every id in a path takes) get a link; anything else gives null.
 */
final class TravelShareLink {
    private static final String ID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    private TravelShareLink() {}

    /** Public preview of a travel listing. */
    static String listing(String id) {
        return valid(id) ? BusApi.BASE + "/share/travel/" + id : null;
    }

    /** Public preview of a fleet route, named by its application and route ids. */
    static String route(String applicationId, String routeId) {
        return valid(applicationId) && valid(routeId)
                ? BusApi.BASE + "/share/route/" + applicationId + "/" + routeId : null;
    }

    private static boolean valid(String id) {
        return id != null && id.matches(ID);
    }
}
