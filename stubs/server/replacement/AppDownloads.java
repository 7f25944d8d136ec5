// The in-memory replacement of the app's servers, for running and testing the app here: this file is the
// app downloads host (apps.portal.example), whose download address redirects (303) to the newest APK,
// the version given by the setting stub.latestVersion.
package replacement;

import org.json.JSONObject;

import replacement.ReplacementServer.Call;

final class AppDownloads {
    private static final String DOWNLOAD = "/api/apps/apps/qmx-travel/download";

    private final ReplacementServer server;

    AppDownloads(ReplacementServer server) {
        this.server = server;
        server.on(ReplacementServer.APPS, "HEAD", DOWNLOAD, this::download);
        server.on(ReplacementServer.APPS, "GET", DOWNLOAD, this::download);
    }

    private JSONObject download(Call call) {
        call.status(303);
        call.responseHeader("Location", "https://" + ReplacementServer.APPS + "/downloads/android/qmx-travel/qmx-travel-"
                + server.latestVersion + ".apk");
        return null;
    }
}
