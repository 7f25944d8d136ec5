/*
 * Classifies publish errors by server status code and error code, and maps codes to user-facing
 * Chinese messages.
 */
package com.veldario.buspassenger;

final class TravelPublishFailure {
    private TravelPublishFailure() {
    }

    static boolean canEdit(int statusCode, String code) {
        // A 409 is editable only for the offer limit, and this path tolerates a null code.
        if (statusCode == 409) return "TRAVEL_OFFER_LIMIT_REACHED".equals(code);
        if (statusCode != 400) return false;
        // Only the listed 400 codes are editable; code must be non-null here, since a switch on a
        // null string throws NullPointerException.
        return switch (code) {
            case "INVALID_SERVICE_PRICE", "INVALID_SERVICE_DATE", "INVALID_SERVICE_AVAILABILITY",
                "INVALID_SERVICE_WEEKDAYS", "INVALID_SERVICE_WINDOW", "OVERLAPPING_SERVICE_WINDOWS",
                "EMPTY_SERVICE_DATE_RANGE", "INVALID_LISTING_EXPIRY", "SERVICE_ALREADY_EXPIRED",
                "INVALID_TRAVEL_MARKET_TEXT", "INVALID_TRAVEL_LOCATION", "INVALID_TRAVEL_SERVICE_AREA",
                "INVALID_TRAVEL_EXTERNAL_CONTACT", "INVALID_TRAVEL_IMAGES",
                "INVALID_TRAVEL_DESTINATIONS", "INVALID_TRAVEL_MARKET_CATEGORY" -> true;
            default -> false;
        };
    }

    static String message(String code) {
        // Codes that share a cause share one message, and unlisted codes get a generic default;
        // code must not be null for the switch.
        return switch (code) {
            case "INVALID_TRAVEL_EXTERNAL_CONTACT" -> "请核对微信号、微信二维码链接或Zalo手机号。";
            case "INVALID_TRAVEL_IMAGES" -> "图片无法处理，请选择20MB以内的其他图片。";
            case "INVALID_SERVICE_PRICE" -> "请检查费用：越南盾须为整数，其他币种最多两位小数；可留空表示协商。";
            case "INVALID_SERVICE_DATE", "INVALID_SERVICE_AVAILABILITY", "INVALID_SERVICE_WEEKDAYS",
                "INVALID_SERVICE_WINDOW", "OVERLAPPING_SERVICE_WINDOWS", "EMPTY_SERVICE_DATE_RANGE" ->
                "请检查服务日期、星期和每日时段，结束时间须与跨天设置一致。";
            case "INVALID_LISTING_EXPIRY", "SERVICE_ALREADY_EXPIRED" -> "服务时间或展示期限已无效，请重新选择未来日期或长期。";
            case "TRAVEL_OFFER_LIMIT_REACHED" -> "有效服务信息最多2条，下架信息仍占名额。请先处理我的发布；"
                + "乘车需求请选择寻找服务。";
            case "INVALID_TRAVEL_MARKET_TEXT" -> "请检查标题和说明是否完整，文字是否超过长度限制。";
            case "INVALID_TRAVEL_LOCATION", "INVALID_TRAVEL_SERVICE_AREA", "INVALID_TRAVEL_DESTINATIONS" ->
                "请重新选择城市或地图位置，或移除该选填项后再发布。";
            default -> "发布结果尚未确认，请重试原请求，避免重复发布。";
        };
    }
}
