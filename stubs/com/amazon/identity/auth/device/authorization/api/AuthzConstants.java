// Stand-in for Login with Amazon's bundle keys: BUNDLE_KEY = keys of a response bundle, PROFILE_KEY =
// keys of the profile bundle.
package com.amazon.identity.auth.device.authorization.api;

public final class AuthzConstants {
    private AuthzConstants() {
    }

    public enum BUNDLE_KEY {
        TOKEN("com.amazon.identity.auth.device.authorization.token"),
        PROFILE("com.amazon.identity.auth.device.authorization.profile");

        public final String val;

        BUNDLE_KEY(String key) {
            val = key;
        }
    }

    public enum PROFILE_KEY {
        NAME("name"),
        EMAIL("email");

        public final String val;

        PROFILE_KEY(String key) {
            val = key;
        }
    }
}
