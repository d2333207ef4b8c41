package com.jallafen.gamesdk.common.utils_base.utils;

public class RegexUtils {

    /**
     * @return whether the text has the format of a mainland ID card number: 15 digits, or 17 digits then a digit or X
     */
    public static boolean isCard(String id) {
        return id != null && id.matches("\\d{15}|\\d{17}[\\dXx]");
    }
}
