/*
 * Base for Google-backed gallery providers: sign-in state and login URL come from
 * GoogleAPIProvider, and the fragment is held weakly as the IGalleryReceiver for login failures.
 * Subclasses supply album and photo enumeration.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;

import java.lang.ref.WeakReference;

public abstract class GoogleGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = "GoogleGalleryProvider";

    /**
     * Weak, so the provider does not keep a destroyed fragment alive.
     */
    public WeakReference<IGalleryReceiver> receiver;
    public GoogleGalleryProvider(SelectPhotoFragment fragment) {
        receiver = new WeakReference<>(fragment);
    }

    @Override
    public abstract boolean enumAlbums();

    @Override
    public abstract boolean enumPhotos(Album album, boolean refresh);

    @Override
    public boolean didLogin() {
        return GoogleAPIProvider.getSignStatus();
    }

    @Override
    public String getLoginURL() {
        return GoogleAPIProvider.getInstance().getLoginURL();
    }

    @Override
    public void pageFinished(String url) {
        // Only pages on the redirect URL count; one whose URL contains error reports loginFailed
        // if the fragment still exists.
        if(url.startsWith(GoogleAPIProvider.kGoogleRedirectURL)) {
            if(url.contains("error")) {
                if (receiver!=null && receiver.get()!=null) {
                    receiver.get().loginFailed();
                }
            }
        }
    }
}
