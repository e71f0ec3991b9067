// Stand-in for the OneDrive SDK's signed-in account information (an interface in the SDK; here one plain
// class).
package com.onedrive.sdk.authentication;

public class IAccountInfo {
    private final String accessToken;

    IAccountInfo(String accessToken) {
        this.accessToken = accessToken;
    }
}
