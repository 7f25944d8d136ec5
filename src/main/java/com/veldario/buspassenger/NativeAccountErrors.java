/*
 * Maps an account-service error code, with the HTTP status as a fallback, to a fixed user-facing
 * message held as a Unicode-escaped literal. Each known code returns its own literal, and several
 * codes share an identical one. Unknown or null codes fall through to a choice made from the
 * status alone.
 */
package com.veldario.buspassenger;

final class NativeAccountErrors {
    /**
     * A null code is switched on as the empty string, so the switch cannot throw. Because no case
     * matches the empty string, null always lands in the status fallback; for example, key(null,
     * 429) returns the same text as the "busy" case.
     */
    static String key(String code, int status) {
        switch (code == null ? "" : code) {
            case "invalid_credentials":
                return "\u5bc6\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5\u3002";
            case "wrong_current_password":
                return "\u5f53\u524d\u5bc6\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002";
            case "not_authenticated":
                return "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002";
            case "account_not_registered":
                return "\u8be5\u8d26\u53f7\u5c1a\u672a\u6ce8\u518c\uff0c\u8bf7\u5148\u6ce8\u518c\u3002";
            case "account_exists":
                return "\u8be5\u90ae\u7bb1\u5df2\u6ce8\u518c\uff0c\u8bf7\u76f4\u63a5\u767b\u5f55\u6216\u627e\u56de\u5bc6\u7801\u3002";
            case "invalid_email":
                return "\u90ae\u7bb1\u683c\u5f0f\u4e0d\u6b63\u786e\u3002";
            case "invalid_code":
                return "\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002";
            // The escaped text is identical to the invalid_code case, so changing only one of them
            // makes the two codes read differently.
            case "wrong_code":
                return "\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002";
            case "expired_or_missing":
                return "\u9a8c\u8bc1\u7801\u6216\u9a8c\u8bc1\u51ed\u636e\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6\u3002";
            // The escaped text is identical to the expired_or_missing case.
            case "expired_or_invalid_reset":
                return "\u9a8c\u8bc1\u7801\u6216\u9a8c\u8bc1\u51ed\u636e\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6\u3002";
            case "email_not_verified":
                return "\u90ae\u7bb1\u9a8c\u8bc1\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6\u9a8c\u8bc1\u7801\u3002";
            case "wait_60_seconds":
                return "\u8bf7\u7b49\u5f8560\u79d2\u540e\u518d\u53d1\u9001\u9a8c\u8bc1\u7801\u3002";
            case "hourly_limit":
                return "\u9a8c\u8bc1\u7801\u53d1\u9001\u6b21\u6570\u8fc7\u591a\uff0c\u8bf7\u4e00\u5c0f\u65f6\u540e\u91cd\u8bd5\u3002";
            case "too_many_attempts":
                return "\u9a8c\u8bc1\u7801\u5c1d\u8bd5\u6b21\u6570\u8fc7\u591a\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6\u3002";
            case "login_rate_limited":
                return "\u64cd\u4f5c\u6b21\u6570\u8fc7\u591a\uff0c\u8bf7\u7b49\u5f8515\u5206\u949f\u540e\u91cd\u8bd5\u3002";
            // The escaped text is identical to the login_rate_limited case.
            case "change_rate_limited":
                return "\u64cd\u4f5c\u6b21\u6570\u8fc7\u591a\uff0c\u8bf7\u7b49\u5f8515\u5206\u949f\u540e\u91cd\u8bd5\u3002";
            case "email_delivery_failed":
                return "\u9a8c\u8bc1\u7801\u90ae\u4ef6\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
            case "invalid_registration":
                return "\u8bf7\u68c0\u67e5\u59d3\u540d\u3001\u90ae\u7bb1\u548c\u5bc6\u7801\u957f\u5ea6\u3002";
            case "invalid_new_password":
                return "\u65b0\u5bc6\u7801\u9700\u4e3a10\u81f3128\u4e2a\u5b57\u7b26\uff0c\u4e14\u4e0d\u80fd\u4e0e\u539f\u5bc6\u7801\u76f8\u540c\u3002";
            // The escaped text is identical to the invalid_new_password case.
            case "invalid_reset":
                return "\u65b0\u5bc6\u7801\u9700\u4e3a10\u81f3128\u4e2a\u5b57\u7b26\uff0c\u4e14\u4e0d\u80fd\u4e0e\u539f\u5bc6\u7801\u76f8\u540c\u3002";
            case "network":
                return "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002";
            case "busy":
                return "\u670d\u52a1\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
            case "unknown":
                return "\u8d26\u6237\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
            // Status 401 gives the same text as not_authenticated, and 429 or 503 give the same
            // text as busy. Any other status, including 200 or 0, gives the same text as unknown;
            // for example, key("xyz", 503) yields the busy text.
            default:
                return status == 401 ? "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002"
                        : status == 429 || status == 503 ? "\u670d\u52a1\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
                        : "\u8d26\u6237\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
        }
    }
}
