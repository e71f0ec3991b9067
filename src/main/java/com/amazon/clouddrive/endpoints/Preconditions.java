package com.amazon.clouddrive.endpoints;

/**
 * Helper class to check arguments and throw an IllegalArgumentException when they are invalid.
 */
class Preconditions {

    static <V> void checkNotNull(V value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * Null and the empty string both fail; a string of spaces passes.
     */
    static void checkNotEmpty(String value, String message) {
        if (value == null || value.equals("")) {
            throw new IllegalArgumentException(message);
        }
    }
}
