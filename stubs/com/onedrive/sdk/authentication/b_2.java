// Stand-in for the OneDrive SDK's signed-in account information (the name is the one the app's code
// uses).
package com.onedrive.sdk.authentication;

public class b_2 {
    private final String accessToken;

    b_2(String accessToken) {
        this.accessToken = accessToken;
    }
}
