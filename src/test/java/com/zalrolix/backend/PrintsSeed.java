package com.zalrolix.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Puts a customer's uploaded print photos into the backend stand-in, as the app's uploads would. */
public final class PrintsSeed {
	private PrintsSeed() {
	}

	/** Uploads a real JPEG of the given size for the signed-in customer's cart (prints.upload.local). */
	public static void photo(BackendService service, String sessionKey, String cartId, String name, int width, int height) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", data);
		BackendServer.Request request = new BackendServer.Request();
		request.put("_sessionKey", sessionKey);
		request.put("CartID", cartId);
		request.files.put("Filedata", new BackendServer.Upload(name, data.toByteArray()));
		JsonObject answer = new JsonParser().parse(service.call("prints.upload.local", request)).getAsJsonObject();
		if (!answer.get("result").getAsBoolean()) {
			throw new IllegalStateException(answer.toString());
		}
	}
}
