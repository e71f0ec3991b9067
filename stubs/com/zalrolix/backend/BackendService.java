// Stand-in for the app's backend: what each /api/ _method does. Accounts with passwords and session keys
// (which expire), addresses, orders and their history, uploads kept on disk, books, feedback, device
// registrations and tracked events live in memory; prices, promo codes, preferences, A/B experiments and
// templates come from the data folder (stubs/server-data). Every answer carries "result" (true or false),
// and a failure carries "error" (the app's ServerResponseErrorCode) and "message".
package com.zalrolix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrolix.backend.BackendServer.Request;
import com.zalrolix.backend.BackendServer.ServerError;
import com.zalrolix.backend.BackendServer.Upload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class BackendService {

    private interface Handler {
        JsonObject handle(Request request) throws Exception;
    }

    /** Thrown by a handler to answer with a failure. */
    static final class Failure extends RuntimeException {
        final JsonObject answer;

        Failure(JsonObject answer) {
            super(answer.toString());
            this.answer = answer;
        }
    }

    private static final class Session {
        final String email;
        final long expiresAt;

        Session(String email, long expiresAt) {
            this.email = email;
            this.expiresAt = expiresAt;
        }
    }

    // Methods that need a signed-in customer: without a valid session key they answer error 3.
    private static final Set<String> SIGNED_IN = new HashSet<>(Arrays.asList(
            "customer.get_info", "customer.change_info", "customer.get_all_addresses", "customer.update_address",
            "customer.delete_address", "customer.get_orders", "customer.get_order", "customer.earn_history",
            "customer.shared", "customer.resend_email_verification", "customer.get_premade_books",
            "customer.get_premade_book", "customer.update_premade_book_state", "customer.reorder", "books.rename",
            "books.get_book", "books.reorder", "selfservice.cancel_order", "selfservice.change_order_address",
            "selfservice.start_edit_book", "selfservice.cancel_edit_book", "selfservice.submit_pb_change",
            "selfservice.reprint", "customer.get_order_preview", "albums.list", "albums.album",
            "customer.get_printable_photos", "perks.get_locked_and_earned", "perks.redeem_reward", "perks.upload_avatar"));

    // Methods whose only work is to record what the app reports (tracking, logging, choices).
    private static final String[] RECORDED = {
            "site.track_events", "site.track_onboarding", "site.deeplink_tracking", "site.push_notification_echo",
            "site.promo_overlay_displayed", "site.register_push", "site.register_facebook", "site.register_snapfish",
            "site.register_social_token", "site.upload_facebook_email", "site.upload_google_email", "site.open_sign_up",
            "customer.tracking_invalid_card", "customer.tracking_deeplink_opentime", "customer.ccav_logging",
            "customer.track_address_verification_ab", "customer.write_smartystreets_log", "customer.track_cart_abandon",
            "customer.holidaycard_view_tracking", "customer.update_pcu_choice", "customer.update_pt_pcu_choice",
            "customer.update_pb_pcu_choice", "customer.get_premade_instagram_page_views", "livechat.track_screen",
            "books.edit_layout", "books.track_status", "prints.mydeals_tracking", "perks.customer_tapped_invite_button",
            "perks.customer_viewed_ie", "perks.customer_viewed", "perks.register_module", "prints.update_cart"};

    // Order states as the app's order lists know them (BaseOrder.convertOrderStateType).
    private static final int ORDER_PROCESSING = 16, ORDER_CANCELLED = 9;

    private final Map<String, Handler> handlers = new HashMap<>();
    private final File dataFolder;
    private final File storage;
    private final SecureRandom random = new SecureRandom();
    private String baseUrl = "";
    private long sessionLifetimeMillis = 30L * 24 * 3600 * 1000;
    private int nextNumber = 1000;

    private final JsonObject prices;
    private final JsonObject promos;
    private final JsonObject preferences;
    private final JsonObject products;
    private final JsonObject templates;
    private final JsonObject experiments;

    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> books = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, String> phoneCodes = new HashMap<>();
    private final Map<String, JsonObject> pendingPayments = new HashMap<>();
    // CCAvenue payments under way: the checkout request of each attempt, waiting for CCAvenue's page to end it
    private final Map<String, Request> ccAvenueAttempts = new HashMap<>();
    private boolean ccAvenuePaysNext;
    // PayPal payments under way: the checkout request of each attempt, waiting for its approval page to end it
    private final Map<String, Request> payPalAttempts = new HashMap<>();
    private boolean payPalPaysNext;
    private int bankChargesToPay;
    private final Map<String, List<JsonObject>> uploads = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<JsonObject> mails = new ArrayList<>();

    BackendService(File dataFolder, File storage) throws IOException {
        this.dataFolder = dataFolder;
        this.storage = storage;
        prices = data("prices.json").getAsJsonObject();
        promos = data("promos.json").getAsJsonObject();
        preferences = data("preferences.json").getAsJsonObject();
        products = data("products.json").getAsJsonObject();
        templates = data("templates.json").getAsJsonObject();
        experiments = data("ab.json").getAsJsonObject();
        for (JsonElement seed : data("accounts.json").getAsJsonObject().getAsJsonArray("accounts")) {
            JsonObject s = seed.getAsJsonObject();
            newAccount(str(s, "email"), str(s, "password"), str(s, "first_name"), str(s, "last_name"), str(s, "phone"));
        }
        registerHandlers();
    }

    private JsonElement data(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(dataFolder, name).toPath()), StandardCharsets.UTF_8));
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---- for tests: what a customer would see in their mail or SMS, and the server's records ----

    /** How long a new session key stays valid. */
    public synchronized void setSessionLifetimeMillis(long millis) {
        sessionLifetimeMillis = millis;
    }

    /** Ends every session now, as their expiry would. */
    public synchronized void expireAllSessions() {
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            entry.setValue(new Session(entry.getValue().email, 0));
        }
    }

    /** The promo overlay that site.register sends from now on (as "overlay" in promos.json). */
    public synchronized void setPromoOverlay(JsonObject overlay) {
        promos.add("overlay", overlay);
    }

    /** A switch that site.get_preferences sends from now on (as in preferences.json), e.g. "switch_enable_livechat". */
    public synchronized void setPreference(String name, boolean value) {
        preferences.addProperty(name, value);
    }

    /** The last code texted to a phone number by account.get_phone_code, or null. */
    public synchronized String phoneCode(String phone) {
        return phoneCodes.get(digits(phone));
    }

    public synchronized List<JsonObject> mails() {
        return new ArrayList<>(mails);
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    private final Object uploadGate = new Object();
    private boolean uploadsHeld;

    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<JsonObject> orders() {
        return new ArrayList<>(orders.values());
    }

    /**
     * Test hook: CCAvenue's payment page takes the payment of the next attempt that returns from it.
     * Without this call every attempt returns unpaid, as when the customer leaves the page.
     */
    public synchronized void payNextCCAvenueAttempt() {
        ccAvenuePaysNext = true;
    }

    /**
     * Test hook: PayPal takes the payment of the next attempt that its approval page sends back to the shop.
     * Without this call every approval returns unpaid, as when PayPal declines the customer's account.
     */
    public synchronized void payNextPayPalApproval() {
        payPalPaysNext = true;
    }

    /**
     * Test hook: the bank takes the next charge of a card number or an ELV direct debit, one a call.
     * Without it every such charge is refused, as for a card or an account that the bank does not know.
     */
    public synchronized void payNextBankCharge() {
        bankChargesToPay++;
    }

    /** Test hook: while held, photo uploads wait before they are taken, so a test can see them in progress. */
    public void holdUploads(boolean hold) {
        synchronized (uploadGate) {
            uploadsHeld = hold;
            uploadGate.notifyAll();
        }
    }

    void awaitUploadGate(String method) throws InterruptedException {
        synchronized (uploadGate) {
            while (uploadsHeld && method != null && method.startsWith("prints.upload")) {
                uploadGate.wait();
            }
        }
    }

    public synchronized List<JsonObject> uploads(String cartId) {
        return new ArrayList<>(uploads.getOrDefault(cartId, new ArrayList<JsonObject>()));
    }

    /** A stored file under /files/, or null. */
    File storedFile(String relative) {
        return fileIn(storage, relative);
    }

    /** A file of the data folder's placeholder art (art/), served under /art/, or null. */
    File artFile(String relative) {
        return fileIn(new File(dataFolder, "art"), relative);
    }

    private static File fileIn(File folder, String relative) {
        File file = new File(folder, relative);
        try {
            if (file.getCanonicalPath().startsWith(folder.getCanonicalPath()) && file.isFile()) {
                return file;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    // ---- dispatch ----

    /** Runs one method and answers its JSON text (written while the state cannot change). */
    synchronized String call(String method, Request request) throws Exception {
        Handler handler = handlers.get(method);
        if (handler == null) {
            return fail(ServerError.NO_SUCH_METHOD, "No such method: " + method).toString();
        }
        try {
            if (SIGNED_IN.contains(method)) {
                signedIn(request);
            }
            JsonObject answer = handler.handle(request);
            if (!answer.has("result")) {
                answer.addProperty("result", true);
            }
            return answer.toString();
        } catch (Failure failure) {
            return failure.answer.toString();
        }
    }

    static JsonObject fail(int error, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", false);
        answer.addProperty("error", error);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        return answer;
    }

    private void on(String method, Handler handler) {
        handlers.put(method, handler);
    }

    private void registerHandlers() {
        // accounts
        on("account.create", this::accountCreate);
        on("account.login", this::accountLogin);
        on("site.generate_session_key", this::generateSessionKey);
        on("account.forgot_password", this::forgotPassword);
        on("account.get_phone_code", this::getPhoneCode);
        on("account.verify_phone_code", r -> {
            checkPhoneCode(r.get("phone"), r.get("vcode"));
            return ok();
        });
        on("account.reset_password_by_phone", this::resetPasswordByPhone);
        on("customer.get_info", r -> accountAnswer(signedIn(r), sessionKey(r)));
        on("customer.change_info", this::changeInfo);
        on("customer.logout", r -> {
            sessions.remove(sessionKey(r));
            return ok();
        });
        on("customer.resend_email_verification", r -> {
            mail(signedIn(r), "Verify your e-mail address", baseUrl + "/services/verify_email.php?email=" + str(signedIn(r), "email"));
            return ok();
        });
        on("customer.shared", this::invite);
        on("customer.earn_history", r -> {
            JsonObject answer = ok();
            answer.add("bonus_history", signedIn(r).get("bonus_history"));
            return answer;
        });
        on("perks.get_locked_and_earned", r -> {
            JsonObject account = signedIn(r), answer = ok();
            answer.addProperty("earned", account.get("share_earn_num").getAsInt());
            answer.addProperty("locked", 0);
            return answer;
        });
        on("perks.redeem_reward", this::record);
        on("perks.upload_avatar", this::record);
        // addresses
        on("customer.get_all_addresses", r -> addresses(signedIn(r), null));
        on("customer.update_address", this::updateAddress);
        on("customer.delete_address", this::deleteAddress);
        on("customer.smartystreets_addr_validate", this::validateAddress);
        // site, preferences, A/B
        on("site.register", this::registerDevice);
        on("site.restore_device_id", r -> {
            JsonObject old = devices.remove(r.get("old_id"));
            if (old != null) {
                devices.put(r.get("new_id"), old);
            }
            return record(r);
        });
        on("site.get_preferences", this::preferences);
        on("site.get_products", r -> {
            JsonObject answer = ok();
            answer.add("products", products.get("products"));
            answer.add("preload", products.get("preload"));
            return withServer(answer);
        });
        on("price.get_price_table_in", r -> {
            JsonObject answer = ok();
            answer.add("fp", prices(r).get("fp"));
            answer.add("pb", prices(r).get("pb"));
            return answer;
        });
        on("site.get_ab", this::abTests);
        on("site.run_experiment", this::abTests);
        on("site.get_region", r -> {
            JsonObject answer = ok();
            String language = r.get("_language");
            answer.addProperty("region", language.contains("_") ? language.substring(language.indexOf('_') + 1).toUpperCase() : "US");
            return answer;
        });
        on("site.get_mydeals_drawer", r -> {
            JsonObject answer = ok();
            answer.add("mydeals", new JsonArray());
            return answer;
        });
        on("site.heartbeat", this::heartbeat);
        on("site.create_feedback", this::createFeedback);
        on("livechat.get_group_detail", r -> {
            JsonObject answer = ok();
            answer.addProperty("groupId", r.get("groupId"));
            answer.addProperty("accept", preferences.has("switch_enable_livechat") && preferences.get("switch_enable_livechat").getAsBoolean());
            return answer;
        });
        for (String method : RECORDED) {
            on(method, this::record);
        }
        // Flickr: the sign-in and the photo calls are passed on to Flickr's API host (unsigned: this stand-in
        // holds no consumer key), which sends the user back to the app's callback address
        on("flickr.obtain_request_token", r -> flickr("/services/oauth/request_token?oauth_callback=" + encode("exampleapp://callback")));
        on("flickr.obtain_access_token", r -> flickr("/services/oauth/access_token?oauth_token=" + encode(r.get("oauth_token")) + "&oauth_verifier=" + encode(r.get("oauth_verifier"))));
        on("flickr.call_api", r -> {
            StringBuilder call = new StringBuilder("/services/rest/?format=json&nojsoncallback=1&method=" + encode(r.get("method")) + "&oauth_token=" + encode(r.get("oauth_token")));
            for (Map.Entry<String, JsonElement> parameter : new JsonParser().parse(r.get("params")).getAsJsonObject().entrySet()) {
                call.append('&').append(parameter.getKey()).append('=').append(encode(parameter.getValue().getAsString()));
            }
            JsonObject answer = flickr(call.toString());
            answer.addProperty("result", "ok".equals(answer.get("stat").getAsString()));
            return answer;
        });
        // templates and books
        on("books.query_template_update_new", this::templateUpdate);
        on("books.fetch_template", this::fetchTemplate);
        on("books.rename", r -> {
            book(r.get("book_id"), signedIn(r)).addProperty("book_name", r.get("new_name"));
            return ok();
        });
        on("books.get_book", r -> {
            JsonObject answer = ok();
            answer.add("book", book(r.get("book_id"), signedIn(r)).get("book"));
            return answer;
        });
        on("customer.get_order_preview", r -> {
            JsonObject answer = ok();
            answer.add("book", book(r.get("bookID"), signedIn(r)).get("book"));
            return answer;
        });
        on("books.reorder", this::booksReorder);
        on("selfservice.start_edit_book", r -> editState(r, "editing"));
        on("selfservice.cancel_edit_book", r -> editState(r, "ordered"));
        on("selfservice.reprint", r -> editState(r, "reprint"));
        on("selfservice.submit_pb_change", this::submitBookChange);
        on("customer.get_premade_books", r -> {
            JsonObject answer = ok();
            answer.add("books", signedIn(r).get("premade_books"));
            answer.addProperty("instagram_book_count", signedIn(r).getAsJsonArray("premade_books").size());
            return answer;
        });
        on("customer.get_premade_book", r -> {
            JsonObject answer = ok();
            answer.add("book", premadeBook(signedIn(r), r.get("bookId")));
            return answer;
        });
        on("customer.update_premade_book_state", r -> {
            for (String id : r.list("book_ids[]")) {
                premadeBook(signedIn(r), id).addProperty("state", r.get("action"));
            }
            return ok();
        });
        // prices, cart, checkout, orders
        on("prints.get_price", r -> BackendPricing.price(cart(r), customer(r), promos, prices(r)));
        on("prints.checkout", this::checkout);
        on("products.checkout", this::checkout);
        on("prints.checkout_upsell", this::checkout);
        on("prints.pre_checkout", this::preCheckout);
        on("products.ccavenue_return", this::ccAvenueReturn);
        on("products.paypal_return", this::payPalReturn);
        on("products.cancel_payment", r -> {
            pendingPayments.remove(r.get("attempt_payment_id"));
            ccAvenueAttempts.remove(r.get("attempt_payment_id"));
            return ok();
        });
        on("prints.get_bt_token", r -> {
            JsonObject answer = ok();
            answer.addProperty("token", token());
            return answer;
        });
        on("prints.no_upsell", r -> {
            // the order that takes no offer, as changeOrderAddress answers it, and the customer
            return orderAnswer(orders.get(r.get("orig_order")), customer(r), r);
        });
        on("products.get_postupsell", r -> {
            // the offer for the first product of the order that the data names and that the customer paid for
            // (a free book gets none); none: an empty list
            JsonObject answer = ok(), order = orders.get(r.get("orig_order"));
            JsonObject offers = products.getAsJsonObject("post_upsell");
            answer.add("post_upsell", offers.get("none"));
            for (String product : order == null ? new ArrayList<String>() : paidProducts(order)) {
                if (offers.has(product)) {
                    answer.add("post_upsell", offers.get(product));
                    break;
                }
            }
            return withServer(answer);
        });
        on("site.query_order", this::queryOrder);
        on("site.cart_start_over", this::record);
        on("customer.get_orders", this::orderHistory);
        on("customer.get_order", r -> order(r.get("orderID"), signedIn(r)));
        on("customer.reorder", this::reorder);
        on("selfservice.cancel_order", this::cancelOrder);
        on("selfservice.change_order_address", this::changeOrderAddress);
        // uploads and the customer's online photos
        on("prints.upload.local", this::uploadLocal);
        on("prints.upload.remote", this::uploadRemote);
        on("albums.list", this::albums);
        on("albums.album", this::album);
        on("customer.get_printable_photos", this::printablePhotos);
    }

    // ---- sessions and accounts ----

    private static String sessionKey(Request request) {
        return request.get("_sessionKey");
    }

    /** The signed-in customer, or an error-3 failure when the session key is missing, unknown or expired. */
    private JsonObject signedIn(Request request) {
        Session session = sessions.get(sessionKey(request));
        if (session == null || session.expiresAt < System.currentTimeMillis()) {
            JsonObject answer = fail(ServerError.SESSIONKEY_INVALID, "Your session has expired. Please sign in again.");
            if (session != null) {
                answer.addProperty("email", session.email);
            }
            throw new Failure(answer);
        }
        return accounts.get(session.email);
    }

    /** The signed-in customer, or null for a guest (an invalid key counts as a guest here). */
    private JsonObject customer(Request request) {
        Session session = sessions.get(sessionKey(request));
        return session == null || session.expiresAt < System.currentTimeMillis() ? null : accounts.get(session.email);
    }

    private String newSession(JsonObject account) {
        String key = token();
        sessions.put(key, new Session(str(account, "email"), System.currentTimeMillis() + sessionLifetimeMillis));
        return key;
    }

    private JsonObject newAccount(String email, String password, String firstName, String lastName, String phone) {
        JsonObject account = new JsonObject();
        account.addProperty("email", email.toLowerCase(Locale.US));
        account.addProperty("salt", token());
        account.addProperty("password_hash", hash(str(account, "salt") + password));
        account.addProperty("first_name", firstName);
        account.addProperty("last_name", lastName);
        account.addProperty("phone", digits(phone));
        account.addProperty("invite_code", "INV" + (nextNumber++));
        account.addProperty("freeNum", 1);
        account.addProperty("bonusFreeNum", 0);
        account.addProperty("share_earn_num", 0);
        account.addProperty("email_verified", false);
        account.addProperty("pb_unlock", true);
        account.add("addresses", new JsonArray());
        account.add("bonus_history", new JsonArray());
        account.add("premade_books", new JsonArray());
        account.add("social", new JsonObject());
        accounts.put(str(account, "email"), account);
        return account;
    }

    private boolean passwordMatches(JsonObject account, String password) {
        return hash(str(account, "salt") + password).equals(str(account, "password_hash"));
    }

    private void setPassword(JsonObject account, String password) {
        checkPassword(password);
        account.addProperty("password_hash", hash(str(account, "salt") + password));
    }

    private void checkPassword(String password) {
        int minimum = preferences.has("passwordRequirementMin") ? preferences.get("passwordRequirementMin").getAsInt() : 6;
        if (password.length() < minimum) {
            throw new Failure(fail(ServerError.EMAIL_PASSWORD_NOT_MATCH, "The password must have at least " + minimum + " characters."));
        }
    }

    private JsonObject accountByPhone(String phone) {
        for (JsonObject account : accounts.values()) {
            if (!digits(phone).isEmpty() && digits(phone).equals(str(account, "phone"))) {
                return account;
            }
        }
        return null;
    }

    /** The account as the app reads it (Account.saveAccountInfo and its getters), with a session key. */
    private JsonObject accountAnswer(JsonObject account, String sessionKey) {
        JsonObject answer = ok();
        answer.addProperty("sessionKey", sessionKey);
        for (String key : new String[]{"email", "first_name", "last_name", "phone", "invite_code", "freeNum", "bonusFreeNum", "share_earn_num"}) {
            answer.add(key, account.get(key));
        }
        answer.addProperty("invite_url", baseUrl + "/services/invite.php?code=" + str(account, "invite_code"));
        answer.addProperty("email_verify_status", account.get("email_verified").getAsBoolean() ? "email_verified" : "email_verify_needed");
        answer.addProperty("is_real_email", true);
        answer.addProperty("is_pb_unlock", account.get("pb_unlock").getAsBoolean());
        answer.addProperty("is_customer_pt", 0);
        answer.add("addresses", account.get("addresses"));
        JsonArray addresses = account.getAsJsonArray("addresses");
        {
            JsonObject first = addresses.size() > 0 ? addresses.get(0).getAsJsonObject() : new JsonObject(), defaults = new JsonObject();
            String[][] names = {{"defaultName", "first_name"}, {"defaultLastName", "last_name"}, {"defaultAddress1", "addr1"},
                    {"defaultAddress2", "addr2"}, {"defaultCity", "city"}, {"defaultCounty", "county"}, {"defaultState", "state"},
                    {"defaultZip", "zip"}, {"defaultPhone", "phone"}, {"defaultReferId", "referredFromId"}};
            for (String[] name : names) {
                defaults.addProperty(name[0], str(first, name[1]));
            }
            // No address yet, or none that says: the referrer is unknown ("0"), so the app asks how the customer heard of it.
            defaults.addProperty("defaultReferId", str(first, "referredFromId").isEmpty() ? "0" : str(first, "referredFromId"));
            answer.add("defaultValues", defaults);
        }
        String last = "", lastFp = null, lastPb = null, cardOnFile = "";
        JsonArray lastProducts = new JsonArray();
        boolean bookPurchased = false;
        for (JsonObject order : orders.values()) {
            if (str(order, "email").equals(str(account, "email"))) {
                last = str(order, "orderID");
                lastProducts = order.getAsJsonArray("products");
                cardOnFile = str(order.getAsJsonArray("payments").get(0).getAsJsonObject(), "cc_last4");
                if ("PB".equals(str(order, "order_type"))) {
                    lastPb = last;
                    bookPurchased = true;
                } else {
                    lastFp = last;
                }
            }
        }
        answer.addProperty("last_order_no", last);
        answer.addProperty("fp_last_order_no", lastFp);
        answer.addProperty("pb_last_order_no", lastPb);
        answer.addProperty("combine_last_order_no", last);
        answer.addProperty("is_pb_purchased", bookPurchased);
        // the card of the last order (its last four digits), "" when none: what a post-checkout offer is charged to
        answer.addProperty("cc_num", cardOnFile);
        JsonObject lastOrder = new JsonObject();
        lastOrder.add("products", lastProducts);
        answer.add("last_order_info", lastOrder);
        return answer;
    }

    private JsonObject accountCreate(Request r) throws Exception {
        String email = r.get("email").toLowerCase(Locale.US);
        // the IN sign-up sends the code that account.get_phone_code texted to the phone: only that one makes the account
        if (r.fields.containsKey("vcode")) {
            checkPhoneCode(r.get("phone"), r.get("vcode"));
        }
        boolean facebook = !r.get("facebook_id").isEmpty(), google = !r.get("google_token").isEmpty();
        if (facebook || google) {
            // sign-in with a social account: the account of that social id, else of that e-mail, else a new one
            String socialKey = facebook ? "facebook:" + r.get("facebook_id") : "google:" + r.get("google_token");
            JsonObject account = null;
            for (JsonObject candidate : accounts.values()) {
                if (candidate.getAsJsonObject("social").has(socialKey)) {
                    account = candidate;
                }
            }
            if (account == null && !email.isEmpty()) {
                account = accounts.get(email);
            }
            if (account == null) {
                if (email.isEmpty()) {
                    throw new Failure(fail(25, "Your social account gives no e-mail address; please enter one."));
                }
                account = newAccount(email, token(), r.get("first_name"), r.get("last_name"), r.get("phone"));
            }
            account.getAsJsonObject("social").addProperty(socialKey, true);
            return accountAnswer(account, newSession(account));
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(fail(ServerError.EMAIL_PASSWORD_NOT_MATCH, "Please enter a valid e-mail address."));
        }
        if (accounts.containsKey(email)) {
            throw new Failure(fail(ServerError.EMAIL_EXIST, "An account with this e-mail address already exists."));
        }
        if (!r.get("phone").isEmpty() && accountByPhone(r.get("phone")) != null) {
            throw new Failure(fail(ServerError.MOBILENUMBER_EXIST, "This mobile number belongs to another account."));
        }
        checkPassword(r.get("password"));
        JsonObject account = newAccount(email, r.get("password"), r.get("first_name"), r.get("last_name"), r.get("phone"));
        String inviteCode = r.get("invite_code");
        for (JsonObject inviter : accounts.values()) {
            if (!inviteCode.isEmpty() && inviteCode.equalsIgnoreCase(str(inviter, "invite_code")) && inviter != account) {
                inviter.addProperty("share_earn_num", inviter.get("share_earn_num").getAsInt() + 1);
                inviter.addProperty("bonusFreeNum", inviter.get("bonusFreeNum").getAsInt() + 1);
                JsonObject bonus = new JsonObject();
                bonus.addProperty("email", email);
                bonus.addProperty("bonus", "1");
                bonus.addProperty("date", now("yyyy-MM-dd"));
                inviter.getAsJsonArray("bonus_history").add(bonus);
            }
        }
        mail(account, "Welcome", "Your account was created.");
        return accountAnswer(account, newSession(account));
    }

    private JsonObject accountLogin(Request r) throws Exception {
        JsonObject account = accounts.get(r.get("email").toLowerCase(Locale.US));
        if (account == null || !passwordMatches(account, r.fields.getOrDefault("password", ""))) {
            throw new Failure(fail(ServerError.EMAIL_PASSWORD_NOT_MATCH, "The e-mail address and password do not match."));
        }
        return accountAnswer(account, newSession(account));
    }

    /** Auto sign-in: "from" carries the session key kept from the last sign-in; a valid one gets a new expiry. */
    private JsonObject generateSessionKey(Request r) {
        Request withKey = new Request();
        withKey.put("_sessionKey", r.get("from").isEmpty() ? sessionKey(r) : r.get("from"));
        JsonObject account = signedIn(withKey);
        sessions.put(sessionKey(withKey), new Session(str(account, "email"), System.currentTimeMillis() + sessionLifetimeMillis));
        return accountAnswer(account, sessionKey(withKey));
    }

    private JsonObject forgotPassword(Request r) {
        JsonObject account = accounts.get(r.get("email").toLowerCase(Locale.US));
        if (account == null) {
            throw new Failure(fail(ServerError.EMAIL_PASSWORD_NOT_MATCH, "There is no account with this e-mail address."));
        }
        String code = token().substring(0, 8);
        account.addProperty("reset_code", code);
        mail(account, "Reset your password", baseUrl + "/services/reset_password.php?email=" + str(account, "email") + "&code=" + code);
        JsonObject answer = ok();
        answer.addProperty("message", "We sent you an e-mail with a link to reset your password.");
        return answer;
    }

    private JsonObject getPhoneCode(Request r) {
        String phone = digits(r.get("phone"));
        if (phone.length() < 6) {
            throw new Failure(fail(ServerError.PHONE_NOT_VERIFIED, "Please enter a valid mobile number."));
        }
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        phoneCodes.put(phone, code);
        JsonObject answer = ok();
        if ("1".equals(r.get("is_debug_phone"))) {
            answer.addProperty("vcode", code);
        }
        return answer;
    }

    private void checkPhoneCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(phoneCodes.get(digits(phone)))) {
            throw new Failure(fail(ServerError.PHONE_NOT_VERIFIED, "The verification code is not correct."));
        }
    }

    private JsonObject resetPasswordByPhone(Request r) throws Exception {
        checkPhoneCode(r.get("phone"), r.get("vcode"));
        JsonObject account = accountByPhone(r.get("phone"));
        if (account == null) {
            throw new Failure(fail(ServerError.EMAIL_PASSWORD_NOT_MATCH, "There is no account with this mobile number."));
        }
        setPassword(account, r.get("password"));
        phoneCodes.remove(digits(r.get("phone")));
        return accountAnswer(account, newSession(account));
    }

    private JsonObject changeInfo(Request r) throws Exception {
        JsonObject account = signedIn(r);
        if (!r.get("newPassword").isEmpty()) {
            if (!passwordMatches(account, r.get("oldPassword"))) {
                throw new Failure(fail(ServerError.EMAIL_PASSWORD_NOT_MATCH, "The current password is not correct."));
            }
            checkPassword(r.get("newPassword"));
        }
        String email = r.get("email").toLowerCase(Locale.US);
        if (!email.isEmpty() && !email.equals(str(account, "email")) && accounts.containsKey(email)) {
            throw new Failure(fail(ServerError.EMAIL_EXIST, "An account with this e-mail address already exists."));
        }
        String phone = r.fields.containsKey("register_phone") ? r.get("register_phone") : r.get("phone");
        if (!digits(phone).isEmpty() && accountByPhone(phone) != null && accountByPhone(phone) != account) {
            throw new Failure(fail(ServerError.MOBILENUMBER_EXIST, "This mobile number belongs to another account."));
        }
        // every check has passed: only now is the change saved
        if (!r.get("newPassword").isEmpty()) {
            setPassword(account, r.get("newPassword"));
        }
        if (!email.isEmpty() && !email.equals(str(account, "email"))) {
            accounts.remove(str(account, "email"));
            for (Map.Entry<String, Session> entry : sessions.entrySet()) {
                if (entry.getValue().email.equals(str(account, "email"))) {
                    entry.setValue(new Session(email, entry.getValue().expiresAt));
                }
            }
            account.addProperty("email", email);
            account.addProperty("email_verified", false);
            accounts.put(email, account);
        }
        if (r.fields.containsKey("phone") || r.fields.containsKey("register_phone")) {
            account.addProperty("phone", digits(phone));
        }
        for (String key : new String[]{"first_name", "last_name"}) {
            if (!r.get(key).isEmpty()) {
                account.addProperty(key, r.get(key));
            }
        }
        return accountAnswer(account, sessionKey(r));
    }

    /** The customer shared their invite link (target names the channel); the share is recorded. */
    private JsonObject invite(Request r) {
        JsonObject account = signedIn(r);
        record(r);
        return accountAnswer(account, sessionKey(r));
    }

    private void mail(JsonObject account, String subject, String body) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", str(account, "email"));
        mail.addProperty("subject", subject);
        mail.addProperty("body", body);
        mails.add(mail);
    }

    // ---- addresses ----

    private JsonObject addresses(JsonObject account, String updatedId) {
        JsonObject answer = ok();
        answer.add("addresses", account.get("addresses"));
        if (updatedId != null) {
            answer.addProperty("updatedID", updatedId);
        }
        return answer;
    }

    private JsonObject updateAddress(Request r) {
        JsonObject account = signedIn(r), address = new JsonObject();
        for (Map.Entry<String, String> field : r.fields.entrySet()) {
            if (!field.getKey().startsWith("_") && !field.getKey().equals("project")) {
                address.addProperty(field.getKey(), field.getValue());
            }
        }
        // the street may stand in either line (the IN form asks for one of the two)
        if (str(address, "first_name").isEmpty() || str(address, "addr1").isEmpty() && str(address, "addr2").isEmpty() || str(address, "city").isEmpty()) {
            throw new Failure(fail(ServerError.SERVER_DOWN, "Please fill in the name, street and city."));
        }
        JsonArray list = account.getAsJsonArray("addresses");
        String id = r.get("id");
        int index = indexOfId(list, id);
        if (index < 0) {
            id = String.valueOf(nextNumber++);
            address.addProperty("id", id);
            list.add(address);
        } else {
            list.set(index, address);
        }
        return addresses(account, id);
    }

    private JsonObject deleteAddress(Request r) {
        JsonObject account = signedIn(r);
        int index = indexOfId(account.getAsJsonArray("addresses"), r.get("id"));
        if (index >= 0) {
            account.getAsJsonArray("addresses").remove(index);
        }
        return addresses(account, null);
    }

    /** Keeps a new shipping address of an order (the cart's form of it) in the customer's address book. */
    private void rememberAddress(JsonObject account, JsonObject cartAddress) {
        String[][] names = {{"first_name", "firstName"}, {"last_name", "lastName"}, {"addr1", "address1"}, {"addr2", "address2"},
                {"addr3", "address3"}, {"addr4", "address4"}, {"via", "via"}, {"numero_civico", "numero_civico"}, {"city", "city"},
                {"county", "county"}, {"state", "state"}, {"zip", "zipCode"}, {"phone", "phone"}, {"country", "country"},
                {"referredFromId", "referredFromId"}};
        for (JsonElement known : account.getAsJsonArray("addresses")) {
            if (str(known.getAsJsonObject(), "addr1").equalsIgnoreCase(str(cartAddress, "address1"))
                    && str(known.getAsJsonObject(), "zip").equals(str(cartAddress, "zipCode"))) {
                cartAddress.addProperty("id", str(known.getAsJsonObject(), "id"));
                return;
            }
        }
        JsonObject address = new JsonObject();
        address.addProperty("id", String.valueOf(nextNumber++));
        for (String[] name : names) {
            if (!str(cartAddress, name[1]).isEmpty()) {
                address.addProperty(name[0], str(cartAddress, name[1]));
            }
        }
        account.getAsJsonArray("addresses").add(address);
        cartAddress.addProperty("id", str(address, "id"));
    }

    private static int indexOfId(JsonArray list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (!id.isEmpty() && id.equals(str(list.get(i).getAsJsonObject(), "id"))) {
                return i;
            }
        }
        return -1;
    }

    /** A US address check: the street needs a house number and the ZIP five digits; the candidate is the address tidied up. */
    private JsonObject validateAddress(Request r) {
        JsonObject answer = ok();
        JsonArray candidates = new JsonArray();
        String street = r.get("street").replaceAll("\\s+", " "), zip = r.get("zipcode");
        // A candidate comes only from the form of the input here: a street that starts with digits
        // and a space, a five-digit ZIP with an optional four-digit suffix, and any city.
        // SmartyStreets' US street API instead matches the address against postal data, so in this
        // stub an address that does not exist still gets a candidate.
        if (street.matches("\\d+\\s+.+") && zip.matches("\\d{5}(-\\d{4})?") && !r.get("city").isEmpty()) {
            JsonObject candidate = new JsonObject(), components = new JsonObject(), analysis = new JsonObject();
            candidate.addProperty("delivery_line_1", street.toUpperCase(Locale.US));
            candidate.addProperty("delivery_line_2", r.get("secondary").toUpperCase(Locale.US));
            components.addProperty("city_name", r.get("city").toUpperCase(Locale.US));
            components.addProperty("state_abbreviation", r.get("state").toUpperCase(Locale.US));
            components.addProperty("zipcode", zip.substring(0, 5));
            components.addProperty("plus4_code", zip.length() > 5 ? zip.substring(6) : "");
            // The match code here is "Y" for any two-letter state and "N" otherwise, and the
            // footnotes are fixed, whereas SmartyStreets sets these from its postal match.
            analysis.addProperty("dpv_match_code", r.get("state").length() == 2 ? "Y" : "N");
            analysis.addProperty("footnotes", "");
            analysis.addProperty("dpv_footnotes", "AABB");
            candidate.add("components", components);
            candidate.add("analysis", analysis);
            candidates.add(candidate);
        }
        answer.add("candidates", candidates);
        return answer;
    }

    // ---- site, preferences, A/B ----

    /** The price data of the app's site: the IN build (client id _app "Android-CBIN-<version>") orders from the IN site, in rupees. */
    private JsonObject prices(Request r) {
        return r.get("_app").matches("Android-[A-Z]{2}IN-.*") ? prices.getAsJsonObject("IN") : prices;
    }

    private JsonObject registerDevice(Request r) {
        JsonObject device = devices.computeIfAbsent(r.get("_device"), k -> new JsonObject());
        for (Map.Entry<String, String> field : r.fields.entrySet()) {
            device.addProperty(field.getKey(), field.getValue());
        }
        JsonObject answer = ok(), account = customer(r);
        answer.addProperty("is_pb_unlock", account == null || account.get("pb_unlock").getAsBoolean());
        answer.addProperty("ts", System.currentTimeMillis() / 1000L);
        answer.add("promo_overlay_info", promos.get("overlay"));
        for (String project : new String[]{"fp", "pb"}) {
            JsonObject part = new JsonObject();
            part.add("promo_overlay_info", promos.get("overlay"));
            part.addProperty("ts", System.currentTimeMillis() / 1000L);
            answer.add(project, part);
        }
        return answer;
    }

    private JsonObject preferences(Request r) {
        JsonObject answer = ok();
        for (Map.Entry<String, JsonElement> entry : preferences.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                answer.add(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, JsonElement> table : prices(r).getAsJsonObject("pb").entrySet()) {
            answer.add(table.getKey(), table.getValue());
        }
        answer.add("products", products.get("products"));
        // the German site also takes direct debit (ELV)
        if (r.get("_language").toUpperCase(Locale.US).endsWith("-DE")) {
            JsonArray methods = answer.getAsJsonArray("paymentMethods").deepCopy();
            methods.add("elv");
            answer.add("paymentMethods", methods);
        }
        // the link that invites share: this server's invite page, with the customer's invite code for %@
        JsonObject inviteRule = new JsonObject();
        inviteRule.addProperty("invite_earn", baseUrl + "/services/invite.php?code=%@");
        inviteRule.addProperty("reward", baseUrl + "/services/invite.php?code=%@");
        answer.add("invite_link_rule", inviteRule);
        return withServer(answer);
    }

    /** The answer with this server's address for the {server} that the data's addresses (art, pages) name it by. */
    private JsonObject withServer(JsonObject answer) {
        return new JsonParser().parse(answer.toString().replace("{server}", baseUrl)).getAsJsonObject();
    }

    /** Each device falls in one variant of each experiment, always the same one. */
    private JsonObject abTests(Request r) {
        JsonObject tests = new JsonObject();
        for (Map.Entry<String, JsonElement> experiment : experiments.entrySet()) {
            if (experiment.getKey().startsWith("_")) {
                continue;
            }
            JsonArray variants = experiment.getValue().getAsJsonArray();
            JsonObject model = new JsonObject();
            model.addProperty("experiment_name", experiment.getKey());
            model.addProperty("ab_result", variants.get(Math.floorMod((r.get("_device") + experiment.getKey()).hashCode(), variants.size())).getAsString());
            tests.add(experiment.getKey(), model);
        }
        JsonObject answer = ok();
        answer.add("ab_test", tests);
        return answer;
    }

    private JsonObject record(Request r) {
        JsonObject event = new JsonObject();
        JsonObject account = customer(r);
        event.addProperty("time", now("yyyy-MM-dd HH:mm:ss"));
        event.addProperty("customer", account == null ? "" : str(account, "email"));
        for (Map.Entry<String, String> field : r.fields.entrySet()) {
            if (!field.getKey().equals("_sessionKey")) {
                event.addProperty(field.getKey(), field.getValue());
            }
        }
        events.add(event);
        return ok();
    }

    private JsonObject createFeedback(Request r) throws IOException {
        JsonObject ticket = new JsonObject();
        ticket.addProperty("id", String.valueOf(nextNumber++));
        for (Map.Entry<String, String> field : r.fields.entrySet()) {
            if (!field.getKey().startsWith("_")) {
                ticket.addProperty(field.getKey(), field.getValue());
            }
        }
        JsonArray photos = new JsonArray();
        for (Map.Entry<String, Upload> file : r.files.entrySet()) {
            photos.add(store("feedback/" + str(ticket, "id"), file.getValue().fileName, file.getValue().data));
        }
        ticket.add("photos", photos);
        feedback.add(ticket);
        JsonObject answer = ok();
        answer.addProperty("ticket_id", str(ticket, "id"));
        return answer;
    }

    // ---- templates and books ----

    private JsonObject templateUpdate(Request r) {
        JsonObject data = new JsonObject();
        String serverVersion = str(templates, "template_lib_ver");
        boolean newer = number(r.get("template_lib_ver")) < number(serverVersion);
        data.addProperty("template_lib_ver", serverVersion);
        data.add("templates", newer ? templates.get("templates") : new JsonArray());
        JsonObject answer = ok();
        answer.add("data", data);
        return answer;
    }

    private JsonObject fetchTemplate(Request r) throws IOException {
        for (JsonElement element : templates.getAsJsonArray("templates")) {
            JsonObject template = element.getAsJsonObject();
            if (str(template, "id").equals(r.get("template"))) {
                JsonObject data = new JsonObject();
                data.addProperty("template", store("templates", str(template, "id") + ".json", template.toString().getBytes(StandardCharsets.UTF_8)));
                BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_ARGB);
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                data.addProperty("png", store("templates", str(template, "id") + ".png", png.toByteArray()));
                JsonObject answer = ok();
                answer.add("data", data);
                return answer;
            }
        }
        throw new Failure(fail(ServerError.SERVER_DOWN, "No template " + r.get("template")));
    }

    /** A book of one of the customer's orders. */
    private JsonObject book(String bookId, JsonObject account) {
        JsonObject book = books.get(bookId);
        if (book == null || !str(book, "email").equals(str(account, "email"))) {
            throw new Failure(fail(ServerError.SERVER_DOWN, "No book " + bookId + " in your orders."));
        }
        return book;
    }

    private JsonObject editState(Request r, String state) {
        String bookId = r.get("book_id").isEmpty() ? r.get("bookID") : r.get("book_id");
        book(bookId, signedIn(r)).addProperty("state", state);
        return ok();
    }

    private JsonObject heartbeat(Request r) {
        JsonObject data = r.get("data").isEmpty() ? new JsonObject() : new JsonParser().parse(r.get("data")).getAsJsonObject();
        JsonObject editing = data.getAsJsonObject("pb_books_editing");
        if (editing != null && books.containsKey(str(editing, "bookID"))) {
            books.get(str(editing, "bookID")).addProperty("edit_heartbeat", System.currentTimeMillis());
        }
        return ok();
    }

    /** A changed book of an order: its new JSON replaces the stored one, and the cover file is kept. */
    private JsonObject submitBookChange(Request r) throws IOException {
        JsonObject account = signedIn(r);
        for (Map.Entry<String, Upload> file : r.files.entrySet()) {
            if (file.getKey().startsWith("cover_")) {
                store("covers", file.getKey().substring("cover_".length()) + ".jpg", file.getValue().data);
            } else {
                JsonElement content = new JsonParser().parse(file.getValue().text());
                JsonObject cart = content.getAsJsonObject();
                JsonObject photobooks = cart.has("photobooks") ? cart.getAsJsonObject("photobooks") : new JsonObject();
                for (Map.Entry<String, JsonElement> entry : photobooks.entrySet()) {
                    JsonObject book = book(entry.getKey(), account);
                    book.add("book", entry.getValue());
                    book.addProperty("state", "ordered");
                }
                if (cart.has("photobookID")) {
                    book(str(cart, "photobookID"), account).add("book", cart);
                }
            }
        }
        return ok();
    }

    private JsonObject booksReorder(Request r) {
        JsonObject account = signedIn(r), list = new JsonObject();
        for (String id : r.list("book_ids[]")) {
            list.add(id, book(id, account).get("book"));
        }
        JsonObject answer = ok();
        answer.add("books", list);
        return answer;
    }

    private static JsonObject premadeBook(JsonObject account, String id) {
        for (JsonElement element : account.getAsJsonArray("premade_books")) {
            if (str(element.getAsJsonObject(), "id").equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new Failure(fail(ServerError.SERVER_DOWN, "No premade book " + id));
    }

    // ---- cart, checkout, orders ----

    /** The cart JSON the app uploads as Filedata (gzipped). */
    private static JsonObject cart(Request r) throws IOException {
        Upload file = r.files.get("Filedata");
        if (file == null) {
            throw new Failure(fail(ServerError.MISSING_PHOTOS, "The cart is missing."));
        }
        return new JsonParser().parse(file.text()).getAsJsonObject();
    }

    private JsonObject checkout(Request r) throws Exception {
        JsonObject cart = cart(r), account = customer(r);
        String cartId = r.get("cartID").isEmpty() ? str(cart, "cartID") : r.get("cartID");
        if ("1".equals(r.get("pretend_post_upsell"))) {
            // asking the price of a post-checkout offer: priced, nothing ordered; it can join the
            // original order while that is still in processing, else it becomes an order of its own
            JsonObject answer = BackendPricing.price(cart, account, promos, prices(r)), original = orders.get(r.get("orig_order"));
            answer.addProperty("can_upsell", original != null && original.get("state").getAsInt() == ORDER_PROCESSING);
            return answer;
        }
        for (JsonObject order : orders.values()) {
            if (str(order, "cartID").equals(cartId) && !cartId.isEmpty() && r.get("orig_order").isEmpty()) {
                JsonObject answer = ok();
                answer.addProperty("duplicateOrderID", str(order, "orderID"));
                return answer;
            }
        }
        JsonObject priced = BackendPricing.price(cart, account, promos, prices(r));
        double total = priced.get("total").getAsDouble();
        String option = r.get("rdoPaymentOption");
        String credential = firstNonEmpty(r.get("payment_nonce"), r.get("paymentData"), r.get("paymentID"), r.get("cc_num"), r.get("recharge_agreement_id"));
        if (total > 0 && credential.isEmpty() && "ccav".equals(option)) {
            return ccAvenueAttempt(r);
        }
        if (total > 0 && credential.isEmpty() && "paypal".equals(option)) {
            return payPalAttempt(r);
        }
        // a card number or an ELV account (sent in the card number's field) is charged at the bank
        boolean bankCharge = total > 0 && !credential.isEmpty() && credential.equals(r.get("cc_num"));
        if (total > 0 && (credential.isEmpty() || bankCharge && bankChargesToPay == 0)) {
            throw new Failure(fail(ServerError.PAYMENT_FAILED, "The payment was not accepted."));
        }
        if (bankCharge) {
            bankChargesToPay--;
        }
        JsonObject address = cart.has("ShippingAddress") && cart.get("ShippingAddress").isJsonObject() ? cart.getAsJsonObject("ShippingAddress") : new JsonObject();
        if (str(address, "address1").isEmpty() && str(address, "city").isEmpty() && str(address, "zipCode").isEmpty()) {
            throw new Failure(fail(ServerError.SERVER_DOWN, "Please enter a shipping address."));
        }
        if (account != null) {
            rememberAddress(account, address);
        }
        String email = account != null ? str(account, "email") : r.get("email").toLowerCase(Locale.US);
        JsonObject order = priced.deepCopy();
        String orderId = String.valueOf(100000 + nextNumber++);
        order.remove("result");
        order.addProperty("orderID", orderId);
        order.addProperty("id", orderId);
        order.addProperty("cartID", cartId);
        order.addProperty("email", email);
        order.addProperty("date_ordered", now("MMMM d, yyyy"));
        order.addProperty("ts", System.currentTimeMillis() / 1000L);
        order.addProperty("orderState", "Processing");
        order.addProperty("status", "Processing");
        order.addProperty("state", ORDER_PROCESSING);
        order.addProperty("address_id", str(address, "id"));
        order.addProperty("order_type", cart.has("photobooks") ? "PB" : "FP");
        order.add("deliveryNo", JsonNull.INSTANCE);
        order.addProperty("orig_order", r.get("orig_order"));
        order.add("shipping_address", address);
        order.add("cart", cart);
        JsonObject payment = new JsonObject();
        // the payment's name as the order lists it: the app names the types it knows and shows any other as it comes
        payment.addProperty("ptype", option.isEmpty() ? "cc" : "ccav".equals(option) ? "CCAvenue" : option);
        payment.addProperty("amount", total);
        String card = r.get("cc_num");
        payment.addProperty("cc_last4", card.length() >= 4 ? card.substring(card.length() - 4) : "");
        JsonArray payments = new JsonArray();
        payments.add(payment);
        order.add("payments", payments);
        JsonArray productList = new JsonArray();
        for (Map.Entry<String, JsonElement> item : priced.getAsJsonObject("items").entrySet()) {
            JsonObject bookItems = item.getValue().getAsJsonObject().getAsJsonObject("items");
            for (String product : bookItems == null ? Arrays.asList(item.getKey()) : bookItems.keySet()) {
                productList.add(product);
            }
        }
        order.add("products", productList);
        orders.put(orderId, order);
        if (cart.has("photobooks")) {
            for (Map.Entry<String, JsonElement> entry : cart.getAsJsonObject("photobooks").entrySet()) {
                JsonObject book = new JsonObject();
                book.addProperty("email", email);
                book.addProperty("orderID", orderId);
                book.addProperty("state", "ordered");
                book.addProperty("book_name", str(entry.getValue().getAsJsonObject(), "book_name"));
                book.add("book", entry.getValue());
                books.put(entry.getKey(), book);
            }
        }
        for (Map.Entry<String, Upload> file : r.files.entrySet()) {
            String bookId = file.getKey().startsWith("cover_") ? file.getKey().substring("cover_".length()) : null;
            if (bookId != null) {
                String url = store("covers", bookId + ".jpg", file.getValue().data);
                if (books.containsKey(bookId)) {
                    books.get(bookId).addProperty("cover", url);
                }
            }
        }
        if (account != null && priced.has("free_books_used")) {
            // the order uses up its free books and its free prints (a prints line's "free")
            int freePrintsUsed = 0;
            if (!cart.has("photobooks")) {
                for (Map.Entry<String, JsonElement> item : priced.getAsJsonObject("items").entrySet()) {
                    freePrintsUsed += item.getValue().getAsJsonObject().get("free").getAsInt();
                }
            }
            account.addProperty("freeNum", Math.max(0, account.get("freeNum").getAsInt() - priced.get("free_books_used").getAsInt() - freePrintsUsed));
        }
        JsonObject answer = ok(), orderInfo = priced.deepCopy(), original = orders.get(r.get("orig_order"));
        orderInfo.remove("result");
        orderInfo.addProperty("orderID", orderId);
        // a post-checkout offer joins its original order while that is in processing (the app's BasePaymentActivity)
        if (original != null && original.get("state").getAsInt() == ORDER_PROCESSING) {
            orderInfo.addProperty("status", "UPSOLD");
        }
        answer.add("orderInfo", orderInfo);
        answer.addProperty("can_upsell", false);
        answer.addProperty("order_complete_title", "Thank you for your order!");
        answer.addProperty("order_complete_message", "Your order " + orderId + " is on its way to production.");
        if (account != null) {
            answer.add("customerInfo", accountAnswer(account, sessionKey(r)));
        }
        return answer;
    }

    /**
     * CCAvenue: the customer pays on CCAvenue's page, which the app opens with the form fields of
     * post_str. The stand-in page sends the customer straight back to the return page (redirect_url),
     * whose body is the checkout's answer.
     */
    private JsonObject ccAvenueAttempt(Request r) {
        String attempt = token(), page = baseUrl + "/api/?_method=products.ccavenue_return";
        ccAvenueAttempts.put(attempt, r);
        JsonObject answer = ok();
        answer.addProperty("type", "CCAvenueAuth");
        answer.addProperty("url", page);
        answer.addProperty("post_str", "attempt_payment_id=" + attempt);
        answer.addProperty("redirect_url", page);
        answer.addProperty("cancel_url", baseUrl + "/services/ccav_payment_cancelled.php");
        answer.addProperty("attempt_payment_id", attempt);
        return answer;
    }

    /** CCAvenue's return page: the attempt's order is placed once CCAvenue took the payment. */
    private JsonObject ccAvenueReturn(Request r) throws Exception {
        boolean paid = ccAvenuePaysNext;
        ccAvenuePaysNext = false;
        return endAttempt(ccAvenueAttempts, r.get("attempt_payment_id"), paid);
    }

    /**
     * PayPal: the customer approves the payment on PayPal's page, which the app opens from "url". The stand-in's
     * page (payPalPage) links back to the shop's return address on this server, which the app, seeing its own
     * server, calls itself: that answer is the checkout's.
     */
    private JsonObject payPalAttempt(Request r) {
        String attempt = token();
        payPalAttempts.put(attempt, r);
        JsonObject answer = ok();
        answer.addProperty("type", "PaypalAuth");
        answer.addProperty("url", baseUrl + "/services/paypal_approve.php?token=" + attempt);
        return answer;
    }

    /** PayPal's approval page of an attempt: the amount, and the link back to the shop. */
    synchronized String payPalPage(String attempt) throws Exception {
        Request checkout = payPalAttempts.get(attempt);
        if (checkout == null) {
            return "<html><body><h1>PayPal</h1><p>This payment has ended.</p></body></html>";
        }
        JsonObject priced = BackendPricing.price(cart(checkout), customer(checkout), promos, prices(checkout));
        return "<html><body><h1>PayPal</h1><p>Pay " + str(priced, "total") + " " + str(priced, "currency") + " to the shop.</p>"
                + "<a id=\"approve\" href=\"" + baseUrl + "/api/?_method=products.paypal_return&token=" + attempt + "\">Pay now</a></body></html>";
    }

    /** PayPal's return to the shop: the attempt's order is placed once PayPal took the payment. */
    private JsonObject payPalReturn(Request r) throws Exception {
        boolean paid = payPalPaysNext;
        payPalPaysNext = false;
        return endAttempt(payPalAttempts, r.get("token"), paid);
    }

    /** Ends a payment attempt of a payment page: its checkout places the order if the payment was taken. */
    private JsonObject endAttempt(Map<String, Request> attempts, String attempt, boolean paid) throws Exception {
        Request checkout = attempts.remove(attempt);
        if (checkout == null || !paid) {
            throw new Failure(fail(ServerError.PAYMENT_FAILED, "The payment was not accepted."));
        }
        checkout.put("paymentID", attempt);
        return checkout(checkout);
    }

    /** A payment that continues on a bank's page: the priced cart is kept under a payment log id. */
    private JsonObject preCheckout(Request r) throws Exception {
        JsonObject priced = BackendPricing.price(cart(r), customer(r), promos, prices(r));
        String paymentId = token();
        pendingPayments.put(paymentId, priced);
        priced.addProperty("payment_log_id", paymentId);
        priced.add("post_upsell", products.getAsJsonObject("post_upsell").get("none"));
        return priced;
    }

    /** The products of an order that the customer paid for (an amount above 0): its print sizes, or its books' types. */
    private static List<String> paidProducts(JsonObject order) {
        List<String> paid = new ArrayList<>();
        for (Map.Entry<String, JsonElement> item : order.getAsJsonObject("items").entrySet()) {
            JsonObject line = item.getValue().getAsJsonObject(), lines = line.getAsJsonObject("items");
            if (lines == null) {
                lines = new JsonObject();
                lines.add(item.getKey(), line);
            }
            for (Map.Entry<String, JsonElement> product : lines.entrySet()) {
                if (product.getValue().getAsJsonObject().get("amount").getAsDouble() > 0) {
                    paid.add(product.getKey());
                }
            }
        }
        return paid;
    }

    private JsonObject queryOrder(Request r) {
        JsonObject answer = ok();
        answer.add("orderID", JsonNull.INSTANCE);
        for (JsonObject order : orders.values()) {
            if (str(order, "cartID").equals(r.get("cart_id"))) {
                answer.addProperty("orderID", str(order, "orderID"));
                answer.addProperty("duplicateOrder", true);
            }
        }
        return answer;
    }

    private JsonObject orderHistory(Request r) {
        JsonObject account = signedIn(r);
        JsonArray list = new JsonArray();
        for (JsonObject order : orders.values()) {
            if (str(order, "email").equals(str(account, "email"))) {
                list.add(orderEntry(order));
            }
        }
        JsonObject answer = ok();
        answer.add("orders", list);
        answer.addProperty("ts", System.currentTimeMillis() / 1000L);
        return answer;
    }

    private JsonObject order(String orderId, JsonObject account) {
        JsonObject order = orders.get(orderId);
        if (order == null || !str(order, "email").equals(str(account, "email"))) {
            throw new Failure(fail(ServerError.SERVER_DOWN, "No order " + orderId + " in your account."));
        }
        JsonObject answer = order.deepCopy();
        answer.remove("cart");
        JsonObject entry = orderEntry(order);
        answer.add("books", entry.get("books"));
        answer.add("ship_items", entry.get("items"));
        for (String key : new String[]{"can_cancel", "can_change_address", "show_cancel_button", "show_change_address_button", "show_reorder_button", "is_ips_done", "is_album_ready", "is_printable_ready", "album_id"}) {
            answer.add(key, entry.get(key));
        }
        answer.addProperty("result", true);
        return answer;
    }

    /** An order as the order lists read it (FPOrder, WDOrder): state 16 processing, 9 cancelled; its books or print sizes. */
    private JsonObject orderEntry(JsonObject order) {
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"id", "orderID", "date_ordered", "ts", "orderState", "status", "state", "order_type", "total", "products", "address_id"}) {
            entry.add(key, order.get(key));
        }
        boolean open = order.get("state").getAsInt() == ORDER_PROCESSING, prints = "FP".equals(str(order, "order_type"));
        for (String key : new String[]{"can_cancel", "show_cancel_button", "can_change_address", "show_change_address_button"}) {
            entry.addProperty(key, open);
        }
        entry.addProperty("show_reorder_button", true);
        entry.addProperty("is_ips_done", true);
        entry.addProperty("is_album_ready", prints);
        entry.addProperty("is_printable_ready", prints);
        entry.addProperty("album_id", prints ? str(order, "cartID") : "");
        // for the app's cancel of a prints order: one product is prints only, with no post-checkout offer joined to it
        // and not such an offer itself; its vendor still takes a cancel (of an order in printing) while cancelOrder would
        boolean single = prints && str(order, "orig_order").isEmpty();
        for (JsonObject other : orders.values()) {
            single &= !str(other, "orig_order").equals(str(order, "orderID"));
        }
        entry.addProperty("is_designated_product", single);
        entry.addProperty("is_designated_vendor", open);
        // its shipments (BaseOrder.Ship): one, not shipped yet, while the order is in production
        JsonObject shipment = new JsonObject();
        shipment.addProperty("attempt", "1");
        shipment.addProperty("product_type_id", prints ? "1" : "2");
        shipment.addProperty("is_shipped", false);
        shipment.addProperty("is_delivered", false);
        // the expected arrival: the order's day and the longest time of its shipping method
        int days = order.has("shipping_time") ? order.getAsJsonObject("shipping_time").get("max").getAsInt() : 0;
        shipment.addProperty("delivered", date("MMMM d, yyyy", (order.get("ts").getAsLong() + days * 86400L) * 1000L));
        shipment.addProperty("state", "Not Late");
        JsonArray shipments = new JsonArray();
        shipments.add(shipment);
        entry.add("ship", shipments);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> item : order.getAsJsonObject("items").entrySet()) {
            JsonObject line = item.getValue().getAsJsonObject(), row = new JsonObject();
            if (prints) {
                row.addProperty("id", item.getKey());
                row.addProperty("title", str(line, "caption"));
                row.addProperty("quantity", line.get("qty").getAsInt());
                row.addProperty("state", order.get("state").getAsInt());
            } else {
                JsonObject book = books.get(item.getKey());
                int pages = 0;
                JsonObject pageList = book == null ? null : book.getAsJsonObject("book").getAsJsonObject("PAGES");
                for (String key : pageList == null ? new HashSet<String>() : pageList.keySet()) {
                    pages += key.matches("p\\d+") ? 1 : 0;
                }
                row.addProperty("id", item.getKey());
                row.addProperty("pages", pages);
                row.addProperty("book_name", book == null ? "" : str(book, "book_name"));
                row.addProperty("cover", book == null ? "" : str(book, "cover"));
                row.addProperty("size", String.join(",", line.getAsJsonObject("items").keySet()));
                row.addProperty("can_edit", open);
            }
            list.add(row);
        }
        entry.add(prints ? "items" : "books", list);
        return entry;
    }

    private JsonObject reorder(Request r) {
        JsonObject order = order(r.get("orderID"), signedIn(r));
        JsonObject cart = orders.get(str(order, "orderID")).getAsJsonObject("cart").deepCopy();
        cart.addProperty("is_reorder", true);
        cart.addProperty("reorder_id", str(order, "orderID"));
        if (cart.has("items") && cart.get("items").isJsonArray()) {
            for (JsonElement item : cart.getAsJsonArray("items")) {
                if (item.isJsonObject() && !item.getAsJsonObject().has("useQuantityRecord")) {
                    item.getAsJsonObject().addProperty("useQuantityRecord", 1);
                }
            }
        }
        JsonObject answer = ok();
        answer.add("reorderCart", cart);
        return answer;
    }

    private JsonObject cancelOrder(Request r) {
        JsonObject account = signedIn(r);
        order(r.get("orderID"), account);
        JsonObject order = orders.get(r.get("orderID"));
        if (order.get("state").getAsInt() != ORDER_PROCESSING) {
            throw new Failure(fail(ServerError.METHOD_DISABLED, "This order can no longer be cancelled."));
        }
        order.addProperty("orderState", "Cancelled");
        order.addProperty("status", "Cancelled");
        order.addProperty("state", ORDER_CANCELLED);
        order.addProperty("cancel_reason", r.get("reason") + (r.get("msg").isEmpty() ? "" : ": " + r.get("msg")));
        return orderAnswer(order, account, r);
    }

    private JsonObject changeOrderAddress(Request r) {
        JsonObject account = signedIn(r);
        order(r.get("orderID"), account);
        int index = indexOfId(account.getAsJsonArray("addresses"), r.get("addressID"));
        if (index < 0) {
            throw new Failure(fail(ServerError.SERVER_DOWN, "No address " + r.get("addressID") + " in your address book."));
        }
        JsonObject order = orders.get(r.get("orderID"));
        order.add("shipping_address", account.getAsJsonArray("addresses").get(index));
        order.addProperty("address_id", r.get("addressID"));
        return orderAnswer(order, account, r);
    }

    /** The order as the checkout answered it (its totals, the app's CartSummary) and the customer, each where there is one. */
    private JsonObject orderAnswer(JsonObject order, JsonObject account, Request r) {
        JsonObject answer = ok();
        if (order != null) {
            JsonObject orderInfo = order.deepCopy();
            orderInfo.remove("cart");
            answer.add("orderInfo", orderInfo);
        }
        if (account != null) {
            answer.add("customerInfo", accountAnswer(account, sessionKey(r)));
        }
        return answer;
    }

    // ---- uploads ----

    /** Keeps bytes under the storage folder and answers their URL. */
    private String store(String folder, String name, byte[] data) throws IOException {
        File dir = new File(storage, folder.replaceAll("[^A-Za-z0-9._/-]", "_"));
        dir.mkdirs();
        File file = new File(dir, new File(name).getName().replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.write(file.toPath(), data);
        return baseUrl + "/files/" + storage.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private JsonObject keepPhoto(Request r, String cartId, String name, byte[] data) throws IOException {
        if (data.length == 0) {
            throw new Failure(fail(ServerError.MISSING_PHOTOS, "The photo file is empty."));
        }
        String url = store("uploads/" + cartId, name, data);
        JsonObject photo = new JsonObject();
        JsonObject account = customer(r);
        photo.addProperty("id", String.valueOf(nextNumber++));
        photo.addProperty("name", name);
        photo.addProperty("cart_id", cartId);
        photo.addProperty("email", account == null ? "" : str(account, "email"));
        photo.addProperty("url", url);
        photo.addProperty("date", now("yyyy-MM-dd HH:mm:ss"));
        photo.addProperty("md5", digest("MD5", data));
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception ignored) {
        }
        photo.addProperty("width", image == null ? 0 : image.getWidth());
        photo.addProperty("height", image == null ? 0 : image.getHeight());
        uploads.computeIfAbsent(cartId, k -> new ArrayList<>()).add(photo);
        JsonObject answer = ok();
        answer.addProperty("datetime", str(photo, "date"));
        answer.addProperty("backup_url", url);
        return answer;
    }

    private JsonObject uploadLocal(Request r) throws IOException {
        Upload file = r.files.get("Filedata");
        if (file == null) {
            throw new Failure(fail(ServerError.MISSING_PHOTOS, "No photo was sent."));
        }
        String name = r.get("fileName").isEmpty() ? file.fileName : r.get("fileName");
        if (!name.contains(".") && file.fileName.contains(".")) {
            name += file.fileName.substring(file.fileName.lastIndexOf('.'));
        }
        return keepPhoto(r, r.get("CartID"), name, file.data);
    }

    /** A photo the server fetches itself, from a web address or (this server runs beside the app) a file path. */
    private JsonObject uploadRemote(Request r) throws IOException {
        for (String source : new String[]{r.get("imageUrl"), r.get("imageFallbackUrl")}) {
            try {
                byte[] data;
                if (source.startsWith("http://") || source.startsWith("https://")) {
                    java.net.URLConnection connection = new URL(source).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    try (InputStream in = connection.getInputStream()) {
                        data = BackendServer.readAll(in);
                    }
                } else {
                    data = Files.readAllBytes(new File(source.replaceFirst("^file://", "")).toPath());
                }
                return keepPhoto(r, r.get("CartID"), r.get("fileName"), data);
            } catch (IOException | RuntimeException e) {
                if (e instanceof Failure) {
                    throw e;
                }
            }
        }
        throw new Failure(fail(ServerError.MISSING_PHOTOS, "The photo could not be fetched."));
    }

    private List<JsonObject> customerPhotos(JsonObject account, String cartId) {
        List<JsonObject> list = new ArrayList<>();
        for (List<JsonObject> cart : uploads.values()) {
            for (JsonObject photo : cart) {
                if (str(photo, "email").equals(str(account, "email")) && (cartId == null || str(photo, "cart_id").equals(cartId))) {
                    list.add(photo);
                }
            }
        }
        return list;
    }

    private static JsonObject sizes(String url) {
        JsonObject sizes = new JsonObject();
        for (String size : new String[]{"s", "ms"}) {
            JsonObject entry = new JsonObject();
            entry.addProperty("url", url);
            sizes.add(size, entry);
        }
        return sizes;
    }

    /** One album per cart the customer uploaded photos for. */
    private JsonObject albums(Request r) {
        JsonObject account = signedIn(r);
        Map<String, List<JsonObject>> byCart = new LinkedHashMap<>();
        for (JsonObject photo : customerPhotos(account, null)) {
            byCart.computeIfAbsent(str(photo, "cart_id"), k -> new ArrayList<>()).add(photo);
        }
        JsonArray list = new JsonArray();
        int from = (int) number(r.get("from")), limit = r.get("limit").isEmpty() ? Integer.MAX_VALUE : (int) number(r.get("limit"));
        for (Map.Entry<String, List<JsonObject>> entry : byCart.entrySet()) {
            JsonObject album = new JsonObject(), cover = new JsonObject();
            album.addProperty("album_id", entry.getKey());
            album.addProperty("name", str(entry.getValue().get(0), "date").substring(0, 10));
            album.addProperty("date", str(entry.getValue().get(0), "date"));
            album.addProperty("count", entry.getValue().size());
            cover.add("sizes", sizes(str(entry.getValue().get(0), "url")));
            album.add("cover", cover);
            list.add(album);
        }
        JsonObject answer = ok();
        answer.add("albums", page(list, from, limit));
        return answer;
    }

    private JsonObject album(Request r) {
        JsonArray list = new JsonArray();
        for (JsonObject photo : customerPhotos(signedIn(r), r.get("album_id"))) {
            JsonObject entry = new JsonObject();
            for (String key : new String[]{"id", "url", "date", "width", "height"}) {
                entry.add(key, photo.get(key));
            }
            entry.add("sizes", sizes(str(photo, "url")));
            list.add(entry);
        }
        JsonObject answer = ok();
        answer.add("photos", page(list, (int) number(r.get("from")), r.get("limit").isEmpty() ? Integer.MAX_VALUE : (int) number(r.get("limit"))));
        return answer;
    }

    private JsonObject printablePhotos(Request r) {
        String cartId = r.get("order_id");
        JsonObject account = signedIn(r), order = orders.get(cartId);
        if (order != null) {
            cartId = str(order, "cartID");
        }
        List<JsonObject> photos;
        if (order != null && str(order, "email").equals(str(account, "email"))) {
            // the customer's own order: the photos its items name (the app uploads each as itemID.jpg), whoever
            // uploaded them (a customer who signs in at checkout uploaded them as a guest)
            Set<String> names = new HashSet<>();
            JsonObject cart = order.getAsJsonObject("cart");
            for (JsonElement item : cart.has("items") && cart.get("items").isJsonArray() ? cart.getAsJsonArray("items") : new JsonArray()) {
                names.add(str(item.getAsJsonObject(), "itemID") + ".jpg");
            }
            photos = new ArrayList<>();
            for (JsonObject photo : uploads.getOrDefault(cartId, new ArrayList<>())) {
                if (names.remove(str(photo, "name"))) {
                    photos.add(photo);
                }
            }
        } else {
            photos = customerPhotos(account, cartId);
        }
        JsonArray list = new JsonArray();
        for (JsonObject photo : photos) {
            JsonObject entry = new JsonObject();
            entry.add("url", photo.get("url"));
            entry.add("thumbnail_url", photo.get("url"));
            entry.add("width", photo.get("width"));
            entry.add("height", photo.get("height"));
            list.add(entry);
        }
        JsonObject answer = ok();
        answer.add("list", list);
        return answer;
    }

    private static JsonArray page(JsonArray list, int from, int limit) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(from, 0); i < list.size() && page.size() < limit; i++) {
            page.add(list.get(i));
        }
        return page;
    }

    // ---- small helpers ----

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** Flickr's answer to a call on its API host: its JSON, or its form-encoded OAuth answer as an object. */
    private static JsonObject flickr(String call) throws IOException {
        String body;
        try (InputStream in = new URL("https://api.flickr.com" + call).openStream()) {
            body = new String(BackendServer.readAll(in), StandardCharsets.UTF_8);
        }
        if (body.startsWith("{")) {
            return new JsonParser().parse(body).getAsJsonObject();
        }
        JsonObject answer = new JsonObject();
        for (String pair : body.split("&")) {
            answer.addProperty(java.net.URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), java.net.URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        return answer;
    }

    private static String encode(String value) throws IOException {
        return java.net.URLEncoder.encode(value, "UTF-8");
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private static String now(String format) {
        return date(format, System.currentTimeMillis());
    }

    private static String date(String format, long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hash(String text) {
        return digest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
