/*
 * Pure status checks for role applications: which statuses count as submitted, which match a
 * numbered list filter, and whether a reviewer may act.
 */
package com.veldario.buspassenger;

/** Status filters and review checks for role applications. */
final class RoleRules {
    static boolean submitted(String status) {
        return "pending".equals(status) || "approved".equals(status)
            || "rejected".equals(status) || "suspended".equals(status);
    }
    static boolean matches(String status, int filter) {
        switch (filter) {
            // Filter 1 groups drafts with rejections; 0 or any value outside 1–4 reaches default
            // and matches every status.
            case 1: return "draft".equals(status) || "rejected".equals(status);
            case 2: return "pending".equals(status);
            case 3: return "approved".equals(status);
            case 4: return "suspended".equals(status);
            default: return true;
        }
    }
    static boolean reviewOther(boolean canReview, String reviewer, String applicant) {
        // Null or empty ids, or a reviewer equal to the applicant, deny review even when canReview
        // is true.
        return canReview && reviewer != null && !reviewer.isEmpty()
            && applicant != null && !applicant.isEmpty() && !reviewer.equals(applicant);
    }
}
