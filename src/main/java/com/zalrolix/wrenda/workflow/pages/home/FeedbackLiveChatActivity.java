/*
 * Opens an embedded chat window preset with the customer's name, email and a set of diagnostic
 * properties, and feeds the chat view's callbacks back into this activity's lifecycle. onCreate
 * builds the configuration first, then inflates the layout and hands the configuration and this
 * listener to the custom window before initializing and showing it. File-picker requests from the
 * chat go out through startActivityForResult, and their results come back to the window in
 * onActivityResult. Hiding the chat leaves the screen, finish may record a finish timestamp, and
 * onDestroy releases the inner web view.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowView;
import com.livechatinc.inappchat.models.NewMessageModel;
import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;

import java.util.HashMap;

public class FeedbackLiveChatActivity extends FBYActivity implements ChatWindowView.ChatWindowEventsListener {
    private CustomLiveChatWindow chatWindow;
    private WebView chatWebView;

    private ChatWindowConfiguration chatSession;

    @Override
    protected void release() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the display name from whichever parts exist: first "Ana" and last "Lee" give "Ana
        // Lee", while a last name alone gives " Lee" with a leading space.
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(Account.getAccountFirstName())) {
            sb.append(Account.getAccountFirstName());
        }
        if (!TextUtils.isEmpty(Account.getAccountLastName())) {
            sb.append(" ").append(Account.getAccountLastName());
        }

        // FP is the fallback, but whenever an intent exists it is replaced by the "product_type"
        // extra.
        PAProductManager.eFreeprints_ProductType productType = PAProductManager.eFreeprints_ProductType.FP;
        // default
        if (getIntent() != null) {
            productType = (PAProductManager.eFreeprints_ProductType) getIntent().getSerializableExtra("product_type");
        }
        String groupId = RegionHelper.getString(R.string.live_chat_group_id);
        // The region's default group is used everywhere except the IN region, where a PB product
        // switches to the PB-specific group.
        if (RegionHelper.isIN()) {
            groupId = RegionHelper.getString((productType == PAProductManager.eFreeprints_ProductType.PB ? R.string.live_chat_group_id_pb_in : R.string.live_chat_group_id));
        }
        // Key/value properties handed to the chat configuration along with the name and email.
        HashMap<String, String> propertiesMap = new HashMap<>();

        propertiesMap.put("Client Version", Preference.getClientID()); //app version
        propertiesMap.put("OS Version", DeviceUtils.getReadableOsInfo());
        // The IN region reports the combined order number; other regions report the plain last
        // order number.
        if (RegionHelper.isIN()) {
            propertiesMap.put("Last Order ID", Account.getLastCombineOrderNo()); // last order #
        }
        else {
            propertiesMap.put("Last Order ID", Account.getLastOrderNo());
        }
        propertiesMap.put("Device ID", Preference.getInstallID()); // device id
        propertiesMap.put("Cart ID", CartManager.getInstance().getGuid()); //cart id

        // The workflow key is added only in the IN region: "PBIN" for PB and "FPIN" for any other
        // product type.
        if (RegionHelper.isIN()) { //workflow
            propertiesMap.put("Workflow", (productType == PAProductManager.eFreeprints_ProductType.PB ? "PBIN" : "FPIN"));
        }
        // An empty name or email is passed as null, not as an empty string.
        chatSession = new ChatWindowConfiguration("7084111",
                groupId,
                TextUtils.isEmpty(sb.toString()) ? null : sb.toString(),
                TextUtils.isEmpty(Account.getEmail()) ? null : Account.getEmail(),
                propertiesMap);

        setContentView(R.layout.activity_livechat);
        recoverHomeAsUp();
        setTitle(R.string.TXT_LIVE_CHAT);

        chatWindow = (CustomLiveChatWindow) findViewById(R.id.embedded_chat_window);
        // The configuration and listener must be set before initialize, and initialize must run
        // before showChatWindow.
        chatWindow.setUpWindow(chatSession);
        chatWindow.setUpListener(this);
        chatWindow.initialize();
        chatWindow.showChatWindow();

        // The inner web view is looked up only so onDestroy can release it; if the lookup fails it
        // stays null and that cleanup is skipped.
        try {
            chatWebView = (WebView) chatWindow.findViewById(R.id.chat_window_web_view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChatWindowVisibilityChanged(boolean visible) {
        // When the chat window becomes hidden, the screen closes through normal back navigation.
        if (!visible) {
            onBackPressed();
        }
    }

    @Override
    public void onNewMessage(NewMessageModel message, boolean windowVisible) {
        AppLogger.debug("", "onNewMessage: ");
    }

    @Override
    public void onStartFilePickerActivity(Intent intent, int requestId) {
        // Uses the chat view's own request id, so the result can be routed back to it in
        // onActivityResult.
        startActivityForResult(intent, requestId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chat window sees the result before the base class does.
        if (chatWindow != null) {
            chatWindow.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleUri(Uri uri) {
        // Returns false for every URI, so the activity handles none of them itself.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chatWebView != null) {
            try {
                // Child views are removed before the web view is destroyed, and any failure is
                // only printed.
                chatWebView.removeAllViews();
                chatWebView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The time is stored only while "livechat_last_finish_time_canset" is true or has never
        // been set, since true is the default.
        if (PreferenceStore.instance().getBoolean("livechat_last_finish_time_canset", true)) {
            PreferenceStore.instance().putLong("livechat_last_finish_time", System.currentTimeMillis());
        }

        // Applies the slide-down exit animation after finish.
        overridePendingTransition(R.anim.no_animation, R.anim.slid_out_down);
    }

}
