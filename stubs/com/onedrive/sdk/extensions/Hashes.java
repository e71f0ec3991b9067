// Stand-in for the OneDrive SDK's file hashes; a = the SHA-1 hash in hexadecimal.
package com.onedrive.sdk.extensions;

public class Hashes {
    public final String a;

    public Hashes(String sha1Hash) {
        a = sha1Hash;
    }
}
