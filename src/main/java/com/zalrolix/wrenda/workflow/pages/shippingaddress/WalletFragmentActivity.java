/*
 * Base activity that sends results for request codes 201, 1000, 1001, 1003 and 1004 straight to
 * the fragment in R.id.frag, and all other results to the superclass. The release hook is left
 * empty.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;

@SuppressLint("Registered")
public abstract class WalletFragmentActivity extends FBYActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {

            // these request codes are forwarded to the fragment in R.id.frag
            case 201:
            case 1000:
            case 1001:
            case 1003:
            case 1004:
                // A fragment must be in R.id.frag when one of these results arrives, because
                // findFragmentById returns null when there is none. These codes never reach
                // super.onActivityResult.
                getSupportFragmentManager().findFragmentById(R.id.frag).onActivityResult(requestCode, resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void release(){

    }

}
