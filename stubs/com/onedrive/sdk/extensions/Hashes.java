// Stand-in for the OneDrive SDK's file hashes: the SHA-1 hash in hexadecimal.
package com.onedrive.sdk.extensions;

public class Hashes {
    public final String sha1Hash;

    public Hashes(String sha1Hash) {
        this.sha1Hash = sha1Hash;
    }
}
