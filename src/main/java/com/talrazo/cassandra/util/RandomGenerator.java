/*
 * Builds a string of the requested length by drawing each character uniformly from the 62 letters
 * and digits, using one shared SecureRandom; a length of 0 gives an empty string.
 */
package com.talrazo.cassandra.util;

import java.security.SecureRandom;

public class RandomGenerator {
    private static final String ALPHANUMERIC_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public enum Mode {
        ALPHANUMERIC
    }

    public static String generateRandomString(int length, Mode mode) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(ALPHANUMERIC_CHARACTERS.charAt(random.nextInt(ALPHANUMERIC_CHARACTERS.length())));
        }
        return result.toString();
    }
}
