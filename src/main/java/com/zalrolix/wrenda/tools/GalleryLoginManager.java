/*
 * Reports and clears the sign-in state of each photo gallery source. getLoginStatusBySource maps a
 * GallerySource value to the matching provider's static getSignStatus. signoutBySource calls that
 * same method first and reaches the provider's signout only when the source reports signed in.
 * signOutAllSource skips that check and signs out every provider in turn. One lazily created
 * instance is shared through getInstance and holds no state of its own.
 */
package com.zalrolix.wrenda.tools;

import android.support.v4.app.Fragment;

import com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.snapfish.SnapFishGalleryProvider;

public class GalleryLoginManager {

    /**
     * Unknown, Local and FreePrints have no case in either switch, so they always report false and
     * signoutBySource returns early for them.
     */
    public enum GallerySource {
        Unknown, Local, Instagram, Flikr, Facebook, Picasa, Dropbox, OneDrive, GoogleDrive, CloudDrive,FreePrints,SnapFish
    }

    private static GalleryLoginManager instance = null;

    private GalleryLoginManager() {
    }

    /**
     * Created on the first call and reused for every later call, with no synchronization.
     */
    public static GalleryLoginManager getInstance() {
        if (instance == null) {
            instance = new GalleryLoginManager();
        }

        return instance;
    }

    public boolean getLoginStatusBySource(GallerySource source) {
        boolean status = false;
        switch (source) {
            case Instagram:
                status = InstagramGalleryProvider.getSignStatus();
                break;
            case Flikr:
                status = FlickrGalleryProvider.getSignStatus();
                break;
            case Facebook:
                status = FacebookGalleryProvider.getSignStatus();
                break;
            // Picasa and GoogleDrive both read GoogleAPIProvider, so they always report the same
            // status, and signing out either one signs out both.
            case Picasa:
                status = GoogleAPIProvider.getSignStatus();
                break;
            case Dropbox:
                status = DropboxGalleryProvider.getSignStatus();
                break;
            case OneDrive:
                status = OneDriveGalleryProvider.getSignStatus();
                break;
            case GoogleDrive:
                status = GoogleAPIProvider.getSignStatus();
                break;
            case CloudDrive:
                status = CloudDriveGalleryProvider.getSignStatus();
                break;

            // SnapFish has no break, but it falls only into default, which breaks, so the outcome
            // is the same.
            case SnapFish:
                status=SnapFishGalleryProvider.getSignStatus();
                default:
                    break;
        }

        AppLogger.debug(GalleryLoginManager.class.getSimpleName(), "getLoginStatusBySource--->" + source.toString() + ": " + status);
        return status;
    }

    public void signoutBySource(GallerySource source, final Fragment fragment) {
        // This guard makes sign-out a logged no-op when the source is not signed in, including
        // every source without a case above.
        if (!getLoginStatusBySource(source)) {
            AppLogger.error(GalleryLoginManager.class.getSimpleName(), "signoutBySource--->Already signout!");
            return;
        }

        AppLogger.debug(GalleryLoginManager.class.getSimpleName(), "signoutBySource--->" + source.toString());

        switch (source) {
            case Instagram:
                InstagramGalleryProvider.signout();
                // For Instagram, the token-expired flag is cleared to false in addition to signing
                // out.
                InstagramGalleryProvider.setTokenExpired(false);
                break;
            case Flikr:
                FlickrGalleryProvider.signout();
                break;
            case Facebook:
                FacebookGalleryProvider.signout();
                break;
            case Picasa:
                // The fragment is used only by the Google provider, here and for GoogleDrive;
                // every other case ignores it.
                GoogleAPIProvider.signout(fragment);
                break;
            case Dropbox:
                DropboxGalleryProvider.signout();
                break;
            case OneDrive:
                OneDriveGalleryProvider.signout();
                break;
            case GoogleDrive:
                GoogleAPIProvider.signout(fragment);
                break;
            case CloudDrive:
                CloudDriveGalleryProvider.signout();
                break;
            case SnapFish:
                SnapFishGalleryProvider.signout();
                default:
                    break;
        }

    }

    public void signOutAllSource(){
        InstagramGalleryProvider.signout();
        InstagramGalleryProvider.setTokenExpired(false);
        FacebookGalleryProvider.signout();
        FlickrGalleryProvider.signout();
        // Here null is passed as the fragment, because there is no caller fragment.
        GoogleAPIProvider.signout(null);
        DropboxGalleryProvider.signout();
        OneDriveGalleryProvider.signout();
        CloudDriveGalleryProvider.signout();
        SnapFishGalleryProvider.signout();

    }
}
