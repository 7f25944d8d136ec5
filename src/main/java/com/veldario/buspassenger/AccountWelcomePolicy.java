/*
 * Decides whether the account welcome screen is shown: only to signed-out users whose completed
 * version is below VERSION, and at startup only when there is also no login history.
 */
package com.veldario.buspassenger;

final class AccountWelcomePolicy {
    static final int VERSION = 1;
    static final String KEY = "account-welcome-version";
    static final String[] LANGUAGES = {"system", "vi", "zh", "en", "zhvi"};

    static boolean required(int completed, boolean signedIn) {
        // With VERSION 1, completed 0 and signed out gives true; completed 1 gives false.
        return !signedIn && completed < VERSION;
    }

    static boolean startupRequired(int completed, boolean signedIn, boolean hasLoginHistory) {
        return required(completed, signedIn) && !hasLoginHistory;
    }

    static String preference(String saved) {
        return SystemLanguage.preference(saved);
    }
}
