package com.appdynamics.common.util.configuration;

/**
 * Static helpers only. Null stays null.
 */
public abstract class Sanitizer {

    private static final String URL_SPECIAL_CHARACTERS = ".-_:[]";

    private Sanitizer() {
    }

    /**
     * Trims, then keeps letters, digits and the characters .-_:[] only.
     */
    public static String sanitizeForUrl(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (Character.isLetterOrDigit(c) || URL_SPECIAL_CHARACTERS.indexOf(c) > -1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every character that cannot be part of a Java identifier becomes '_'.
     */
    public static String sanitizeForJavaName(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        return sb.toString();
    }
}
