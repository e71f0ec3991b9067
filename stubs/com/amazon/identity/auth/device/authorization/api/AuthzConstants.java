// Stand-in for Login with Amazon's bundle keys (the names c_2, its a_2 and c_3 and their fields B and
// e are the ones the app's code uses): a_2 = keys of a response bundle, c_3 = keys of the profile
// bundle.
package com.amazon.identity.auth.device.authorization.a;

public final class c_2 {
    private c_2() {
    }

    public enum a_2 {
        TOKEN("com.amazon.identity.auth.device.authorization.token"),
        PROFILE("com.amazon.identity.auth.device.authorization.profile");

        public final String B;

        a_2(String key) {
            B = key;
        }
    }

    public enum c_3 {
        NAME("name"),
        EMAIL("email");

        public final String e;

        c_3(String key) {
            e = key;
        }
    }
}
