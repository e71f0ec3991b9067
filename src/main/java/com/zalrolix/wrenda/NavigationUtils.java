/*
 * Static helpers that activities share for navigation. They start the web view and sign-in screens
 * with their extras and slide transitions, set the action bar icon, build the single action-bar
 * menu item and dispatch the common menu ids. Every menu item built here gets the id
 * R.id.navigate_next. CommangMenuOperation reports whether it handled a selection, so callers can
 * fall back to their own handling.
 */
package com.zalrolix.wrenda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;

public class NavigationUtils {
    /**
     * Returns the last PurpleRainApp instance, an application-level context rather than an
     * activity.
     */
    public static Context getCurrentContext(){
        return PurpleRainApp.getLastInstance();
    }
    /**
     * Passes data and title under the keys WebData and Title with DoneActionBar false; the new
     * screen slides in from the right while the current one stays still.
     */
    public static void StartCommonWebViewActivity(Activity activity,String data,String title){
        Intent i = new Intent(activity, WebViewActivity.class);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bb=new Bundle();
        bb.putString("WebData",data);
        bb.putString("Title",title);
        bb.putBoolean("DoneActionBar",false);
        i.putExtras(bb);
        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }
    /**
     * Same extras as the short form, but the caller chooses the DoneActionBar flag and both
     * transition animations, which are applied right after startActivity so they affect this
     * launch.
     */
    public static void StartCommonWebViewActivity(Activity activity, String data, String title, int mEnterAnim, int mExitAnim, boolean isDone){
        Intent i = new Intent(activity, WebViewActivity.class);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bb=new Bundle();
        bb.putString("WebData",data);
        bb.putString("Title",title);
        bb.putBoolean("DoneActionBar",isDone);
        i.putExtras(bb);
        activity.startActivity(i);
        activity.overridePendingTransition(mEnterAnim, mExitAnim);
    }
    /**
     * A null activity or a missing support action bar leaves the bar unchanged.
     */
    public static void CommonSetActionbarIcon(AppCompatActivity activity){
        if(activity != null) {
            ActionBar actionBar = activity.getSupportActionBar() ;
            if (actionBar != null) {
                actionBar.setIcon(R.drawable.action_bar_butterfly);
            }
        }
    }

    @SuppressLint("InlinedApi")
    public static MenuItem CommonMenuCreation(Menu menu,boolean isNext){
        // With isNext the item shows the navigate_next title and no icon; otherwise it has an
        // empty title and no icon.
        if( isNext ){
            return CommonMenuCreation(menu, R.string.navigate_next, -1);
        }else{
            return CommonMenuCreation(menu,-1,-1);
        }
    }
    /**
     * Defaults the display mode to SHOW_AS_ACTION_IF_ROOM.
     */
    public static MenuItem CommonMenuCreation(Menu menu,int rid,int icon){
        return CommonMenuCreation(menu,rid,icon,MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    public static MenuItem CommonMenuCreation(Menu menu,int rid,int icon,int flag){
        MenuItem menuItem = null;
        try {
            // A positive rid is used as a string resource title, and -1 or any other value up to 0
            // gives an empty title; an icon of -1 means none. Both branches use the navigate_next
            // id, so a selection handler cannot tell them apart by id.
            if (rid > 0) {
                menuItem = menu.add(0, R.id.navigate_next, 0, rid);
                if (menuItem != null) {
                    if (icon != -1)
                        menuItem.setIcon(icon);
                    menuItem.setShowAsAction(flag);
                }
            } else {
                menuItem = menu.add(0, R.id.navigate_next, 0, "");
                if (menuItem != null) {
                    if (icon != -1)
                        menuItem.setIcon(icon);
                    menuItem.setShowAsAction(flag);
                }
            }
        }catch (Exception e){
            // Any exception from the menu is reported and null is returned, so callers must allow
            // for a null item.
            PhotobookLogger.sendExceptionToGA(e);
        }
        return menuItem;
    }
    /**
     * Returns true for home (back press), create account, login and invite, where invite only
     * writes a log line. Any other id gives false, letting the caller go on with its own handling.
     */
    public static boolean CommangMenuOperation(Context context,Activity activity,int page,MenuItem item){
        if(item.getItemId() == android.R.id.home){
            activity.onBackPressed();
        }else if(item.getItemId() == R.id.first_launch_CreateAccount_menu){
            PhotobookLogger.log("create account from " + activity.toString());
            CreateAccount(context,activity);
        }else if(item.getItemId() == R.id.first_launch_Login_menu){
            PhotobookLogger.log("login from " + activity.toString());
            SignWithEmail(context,activity);
        }else if(item.getItemId() == R.id.Invite_Earn){
            PhotobookLogger.log("invite & Earn from" + activity.toString());
        }else{
            return false;
        }
        return true;
    }
    /**
     * Opens the sign-in screen with SelectPage 0. It starts through context but sets the
     * transition on activity, so both arguments are needed.
     */
    static public void CreateAccount(Context context,Activity activity){
        try {
            Bundle bb = new Bundle();
            bb.putInt("SelectPage", 0);
            Intent i = new Intent(context, SigninActivity.class);
            i.putExtras(bb);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }catch (Exception e){
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Differs from CreateAccount only by SelectPage 1 and IsShowNextButton false; in both,
     * failures are reported rather than thrown.
     */
    public static void SignWithEmail(Context context,Activity activity){
        try {
            Bundle bb = new Bundle();
            bb.putInt("SelectPage", 1);
            bb.putBoolean("IsShowNextButton",false);
            Intent i = new Intent(context, SigninActivity.class);
            i.putExtras(bb);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }catch (Exception e){
            PhotobookLogger.sendExceptionToGA(e);
        }
    }
}
