package com.zalrolix.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrolix.wrenda.info.Preference;

import java.nio.charset.StandardCharsets;

/**
 * Puts customers and their orders into the backend stand-in through its own methods, as this (India) build's
 * requests would: an Indian address, paid on CCAvenue's page.
 */
public final class BackendSeed {
	/** The shipping address of a seeded order, as the Indian address form sends it. */
	private static final String ADDRESS = "\"ShippingAddress\":{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"address1\":\"1 Park Street\","
			+ "\"city\":\"Kolkata\",\"state\":\"WB\",\"zipCode\":\"700016\",\"phone\":\"9876543210\"}";

	private BackendSeed() {
	}

	/** Creates an account (account.create) and answers its session key. */
	public static String account(BackendService service, String email, String password, String firstName, String lastName) throws Exception {
		return account(service, email, password, firstName, lastName, "");
	}

	/** Creates an account that signs up with a friend's invite code (account.create) and answers its session key. */
	public static String account(BackendService service, String email, String password, String firstName, String lastName, String inviteCode) throws Exception {
		BackendServer.Request request = new BackendServer.Request();
		request.put("invite_code", inviteCode);
		request.put("email", email);
		request.put("password", password);
		request.put("first_name", firstName);
		request.put("last_name", lastName);
		JsonObject answer = new JsonParser().parse(service.call("account.create", request)).getAsJsonObject();
		if (!answer.get("result").getAsBoolean()) {
			throw new IllegalStateException(answer.toString());
		}
		return answer.get("sessionKey").getAsString();
	}

	/** Orders prints of one size for the signed-in customer (prints.checkout) and answers the order id. */
	public static String printsOrder(BackendService service, String sessionKey, String cartId, String size, int count) throws Exception {
		return printsOrder(service, sessionKey, cartId, size, count, "");
	}

	/** Orders prints of one size with a promo code typed in the cart (e.g. FIVEOFF) and answers the order id. */
	public static String printsOrder(BackendService service, String sessionKey, String cartId, String size, int count, String promoCode) throws Exception {
		String cart = "{\"cartID\":\"" + cartId + "\",\"items\":[{\"sizes\":{\"" + size + "\":{\"count\":" + count + "}}}],"
				+ "\"promoCode\":\"" + promoCode + "\",\"promoType\":\"user\"," + ADDRESS + "}";
		return checkout(service, "prints.checkout", sessionKey, cart);
	}

	/** Orders one 20-page softcover photo book for the signed-in customer (products.checkout) and answers the order id. */
	public static String bookOrder(BackendService service, String sessionKey, String cartId, String bookId, String bookName) throws Exception {
		return bookOrder(service, sessionKey, cartId, bookId, bookName, "pb_5x7soft_g");
	}

	/** Orders one 20-page photo book of the given product (e.g. pb_5x7hard_g) and answers the order id. */
	public static String bookOrder(BackendService service, String sessionKey, String cartId, String bookId, String bookName, String product) throws Exception {
		StringBuilder pages = new StringBuilder();
		for (int page = 1; page <= 20; page++) {
			pages.append(page > 1 ? "," : "").append("\"p").append(page).append("\":{}");
		}
		String cart = "{\"cartID\":\"" + cartId + "\",\"photobooks\":{\"" + bookId + "\":{\"book_name\":\"" + bookName + "\","
				+ "\"print\":{\"" + product + "\":1},\"PAGES\":{" + pages + "}}},"
				+ ADDRESS + "}";
		return checkout(service, "products.checkout", sessionKey, cart);
	}

	/** Uploads a photo of the signed-in customer's cart (prints.upload.local), as the app does while ordering. */
	public static void upload(BackendService service, String sessionKey, String cartId, String fileName, byte[] data) throws Exception {
		BackendServer.Request request = new BackendServer.Request();
		request.put("_sessionKey", sessionKey);
		request.put("CartID", cartId);
		request.put("fileName", fileName);
		request.files.put("Filedata", new BackendServer.Upload(fileName, data));
		JsonObject answer = new JsonParser().parse(service.call("prints.upload.local", request)).getAsJsonObject();
		if (!answer.get("result").getAsBoolean()) {
			throw new IllegalStateException(answer.toString());
		}
	}

	/** What the server answers a signed-in customer's request without fields (e.g. customer.get_orders). */
	public static JsonObject ask(BackendService service, String method, String sessionKey) throws Exception {
		BackendServer.Request request = new BackendServer.Request();
		request.put("_sessionKey", sessionKey);
		return new JsonParser().parse(service.call(method, request)).getAsJsonObject();
	}

	/**
	 * Checks the cart out as this build pays: on CCAvenue's page, which the stand-in lets take the payment once
	 * (this seed's own call) and which hands the checkout's answer to its return page; answers the order id.
	 */
	private static String checkout(BackendService service, String method, String sessionKey, String cart) throws Exception {
		BackendServer.Request request = new BackendServer.Request();
		request.put("_sessionKey", sessionKey);
		request.put("_app", Preference.getClientID());
		request.put("rdoPaymentOption", "ccav");
		request.files.put("Filedata", new BackendServer.Upload("cart.json", cart.getBytes(StandardCharsets.UTF_8)));
		JsonObject answer = new JsonParser().parse(service.call(method, request)).getAsJsonObject();
		if (answer.has("attempt_payment_id")) {
			BackendServer.Request page = new BackendServer.Request();
			page.put("attempt_payment_id", answer.get("attempt_payment_id").getAsString());
			service.payNextCCAvenueAttempt();
			answer = new JsonParser().parse(service.call("products.ccavenue_return", page)).getAsJsonObject();
		}
		if (!answer.get("result").getAsBoolean()) {
			throw new IllegalStateException(answer.toString());
		}
		return answer.getAsJsonObject("orderInfo").get("orderID").getAsString();
	}
}
