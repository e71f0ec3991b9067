// Stand-in for the OneDrive SDK's callback under the name some of the app's calls use; it is the same
// thing as ICallback.
package com.onedrive.sdk.concurrency;

public interface c_2<Result> extends ICallback<Result> {
}
