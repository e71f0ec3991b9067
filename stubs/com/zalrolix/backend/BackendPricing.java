// Stand-in for the app's backend: prices a cart (the JSON the app uploads for prints.get_price and the
// checkouts) from the price table in stubs/server-data/prices.json, with the promo code, shipping and tax.
// Prints are priced per size at its one unit price (as the app reads it), less the size's free prints per photo
// (a signed-in customer's up to the account's freeNum in all); books of a type cost (copies - freeNum) x the price
// of the tier that holds the number of copies, as the app prices one copy on its size screen (Price), and a
// customer's first free book takes the free table.
package com.zalrolix.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrolix.backend.BackendServer.ServerError;
import com.zalrolix.backend.BackendService.Failure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.zalrolix.backend.BackendService.fail;
import static com.zalrolix.backend.BackendService.str;

final class BackendPricing {

    private BackendPricing() {
    }

    static JsonObject price(JsonObject cart, JsonObject account, JsonObject promos, JsonObject prices) {
        boolean book = cart.has("photobooks");
        String project = book ? "pb" : "fp";
        JsonObject items = new JsonObject();
        List<JsonObject> lines = new ArrayList<>();
        int freeBooksUsed = 0, count = 0;
        if (book) {
            JsonObject tables = prices.getAsJsonObject("pb");
            int freeBooks = account == null ? 1 : account.get("freeNum").getAsInt();
            for (Map.Entry<String, JsonElement> entry : cart.getAsJsonObject("photobooks").entrySet()) {
                JsonObject photoBook = entry.getValue().getAsJsonObject(), bookItems = new JsonObject();
                int photos = 0;
                if (cart.has("items") && cart.get("items").isJsonArray()) {
                    for (JsonElement item : cart.getAsJsonArray("items")) {
                        photos += entry.getKey().equals(str(item.getAsJsonObject(), "book_id")) ? 1 : 0;
                    }
                }
                JsonObject print = photoBook.has("print") ? photoBook.getAsJsonObject("print") : new JsonObject();
                for (Map.Entry<String, JsonElement> type : print.entrySet()) {
                    int quantity = type.getValue().getAsInt();
                    JsonObject table = tables.getAsJsonObject("priceTable");
                    double unit = tier(bookEntry(table, type.getKey()), Math.max(quantity, 1), type.getKey()).get("price").getAsDouble();
                    double amount = bookAmount(table, type.getKey(), quantity);
                    int free = 0;
                    JsonObject freeTable = tables.getAsJsonObject("priceTable_pb_free57");
                    if (freeBooks > 0 && quantity > 0 && freeTable != null && freeTable.has(type.getKey())) {
                        double freeAmount = bookAmount(freeTable, type.getKey(), quantity);
                        if (freeAmount < amount) {
                            free = 1;
                            freeBooks--;
                            freeBooksUsed++;
                            amount = freeAmount;
                        }
                    }
                    JsonObject line = new JsonObject();
                    line.addProperty("caption", str(bookEntry(table, type.getKey()), "caption"));
                    line.addProperty("caption_cart", str(photoBook, "book_name"));
                    line.addProperty("qty", quantity);
                    line.addProperty("free", free);
                    line.addProperty("photos", photos);
                    line.addProperty("price", round(unit));
                    line.addProperty("amount", round(amount));
                    bookItems.add(type.getKey(), line);
                    lines.add(line);
                    count += quantity;
                }
                JsonObject bookEntry = new JsonObject();
                bookEntry.addProperty("index", photoBook.has("index") ? photoBook.get("index").getAsInt() : 0);
                bookEntry.addProperty("is_cancelled", "0");
                bookEntry.add("items", bookItems);
                items.add(entry.getKey(), bookEntry);
            }
        } else {
            JsonObject table = prices.getAsJsonObject("fp").getAsJsonObject("priceTable");
            Map<String, Integer> quantities = new LinkedHashMap<>(), frees = new LinkedHashMap<>();
            // a signed-in customer's free prints are capped at the account's freeNum, as the app counts them
            int freePrints = account == null ? Integer.MAX_VALUE : account.get("freeNum").getAsInt();
            if (cart.has("items") && cart.get("items").isJsonArray()) {
                for (JsonElement item : cart.getAsJsonArray("items")) {
                    JsonObject sizes = item.getAsJsonObject().getAsJsonObject("sizes");
                    for (Map.Entry<String, JsonElement> size : sizes == null ? new JsonObject().entrySet() : sizes.entrySet()) {
                        int quantity = size.getValue().getAsJsonObject().get("count").getAsInt();
                        quantities.merge(size.getKey(), quantity, Integer::sum);
                        // a size's free prints are per photo, as the app counts them
                        JsonObject entry = table.getAsJsonObject(size.getKey());
                        int free = entry == null ? 0 : Math.min(freePrints, Math.min(quantity, entry.get("freeNum").getAsInt()));
                        freePrints -= free;
                        frees.merge(size.getKey(), free, Integer::sum);
                    }
                }
            }
            int sortIndex = 0;
            for (Map.Entry<String, Integer> size : quantities.entrySet()) {
                JsonObject entry = table.getAsJsonObject(size.getKey());
                if (entry == null) {
                    throw new Failure(fail(ServerError.SERVER_DOWN, "Prints of size " + size.getKey() + " are not offered."));
                }
                int quantity = size.getValue(), free = frees.get(size.getKey());
                double unit = tier(entry, quantity, size.getKey()).get("price").getAsDouble();
                JsonObject line = new JsonObject();
                line.addProperty("caption", str(entry, "caption"));
                line.addProperty("qty", quantity);
                line.addProperty("free", free);
                line.addProperty("price", round(unit));
                line.addProperty("amount", round(unit * (quantity - free)));
                line.addProperty("item_sort_index", sortIndex++);
                items.add(size.getKey(), line);
                lines.add(line);
                count += quantity;
            }
        }
        double subtotalWithoutCode = 0;
        for (JsonObject line : lines) {
            subtotalWithoutCode += line.get("amount").getAsDouble();
        }
        subtotalWithoutCode = round(subtotalWithoutCode);

        // the promo code
        String code = str(cart, "promoCode").trim(), promoType = str(cart, "promoType");
        JsonObject promo = null;
        double discount = 0;
        if (!code.isEmpty()) {
            promo = promos.getAsJsonObject("codes").getAsJsonObject(code.toUpperCase(Locale.US));
            if (promo == null) {
                throw promoFailure(ServerError.INVALID_PROMOCODE, "The promo code " + code + " is not valid.", promoType);
            }
            if ((promo.has("product") && !str(promo, "product").equals(project))
                    || (promo.has("min_subtotal") && subtotalWithoutCode < promo.get("min_subtotal").getAsDouble())) {
                throw promoFailure(ServerError.PROMOCODE_ITEMS_NOT_MATCH, "The promo code " + code + " does not apply to these items.", promoType);
            }
            if ("percent".equals(str(promo, "type"))) {
                discount = subtotalWithoutCode * promo.get("value").getAsDouble() / 100;
            } else if ("amount".equals(str(promo, "type"))) {
                discount = Math.min(subtotalWithoutCode, promo.get("value").getAsDouble());
            }
        }
        double factor = subtotalWithoutCode > 0 ? (subtotalWithoutCode - discount) / subtotalWithoutCode : 1;
        // the code's discount is taken off the whole subtotal, so a fixed code takes exactly its amount
        double subtotal = round(subtotalWithoutCode - discount);
        for (JsonObject line : lines) {
            double amount = line.get("amount").getAsDouble();
            line.addProperty("discount_price", round(line.get("price").getAsDouble() * factor));
            line.addProperty("discount_amount", round(amount * factor));
            line.addProperty("voucher", round(amount - round(amount * factor)));
        }

        // shipping and tax
        JsonObject shippingTable = prices.getAsJsonObject("shipping");
        String method = shippingTable.has(str(cart, "shippingMethod")) ? str(cart, "shippingMethod") : "stdship";
        JsonObject shippingEntry = shippingTable.getAsJsonObject(method);
        double shippingWithoutCode = count > 0 ? shippingEntry.get(project).getAsDouble() : 0;
        double shipping = promo != null && "free_shipping".equals(str(promo, "type")) ? 0 : shippingWithoutCode;
        JsonObject address = cart.has("ShippingAddress") && cart.get("ShippingAddress").isJsonObject() ? cart.getAsJsonObject("ShippingAddress") : new JsonObject();
        JsonObject tax = prices.getAsJsonObject("tax");
        String state = str(address, "state").toUpperCase(Locale.US);
        double rate = tax.getAsJsonObject("states").has(state) ? tax.getAsJsonObject("states").get(state).getAsDouble() : tax.get("default").getAsDouble();

        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        answer.add("items", items);
        answer.addProperty("subtotal", subtotal);
        answer.addProperty("subtotal_without_code", subtotalWithoutCode);
        answer.addProperty("shipping", round(shipping));
        answer.addProperty("shipping_without_code", round(shippingWithoutCode));
        answer.addProperty("tax", round(subtotal * rate));
        answer.addProperty("tax_without_code", round(subtotalWithoutCode * rate));
        answer.addProperty("total", round(subtotal + shipping + round(subtotal * rate)));
        JsonObject all = new JsonObject();
        all.addProperty("std", shippingTable.getAsJsonObject("stdship").get(project).getAsDouble());
        all.addProperty("exp", shippingTable.getAsJsonObject("expship").get(project).getAsDouble());
        all.addProperty("ovn", shippingTable.getAsJsonObject("ovnship").get(project).getAsDouble());
        answer.add("all_shippings", all);
        answer.addProperty("shipping_name", str(shippingEntry, "name"));
        answer.addProperty("shippingMethod", method);
        answer.addProperty("shipMethod", str(shippingEntry, "name"));
        JsonObject days = new JsonObject();
        days.addProperty("min", shippingEntry.get("min").getAsInt());
        days.addProperty("max", shippingEntry.get("max").getAsInt());
        answer.add("shipping_time", days);
        answer.addProperty("promoCode", promo == null ? "" : code);
        answer.addProperty("promoType", promo == null ? "" : promoType);
        if (promo != null) {
            answer.addProperty("promo_description", str(promo, "description"));
        }
        answer.addProperty("currency", str(prices, "currency"));
        answer.addProperty("free_books_used", freeBooksUsed);
        return answer;
    }

    /** What copies of a book cost: (copies - freeNum) x the price of the tier holding the number of copies. */
    private static double bookAmount(JsonObject table, String type, int copies) {
        JsonObject entry = bookEntry(table, type);
        return Math.max(0, copies - entry.get("freeNum").getAsInt()) * tier(entry, Math.max(copies, 1), type).get("price").getAsDouble();
    }

    private static JsonObject bookEntry(JsonObject table, String type) {
        JsonObject entry = table.getAsJsonObject(type);
        if (entry == null) {
            throw new Failure(fail(ServerError.SERVER_DOWN, "Books of type " + type + " are not offered."));
        }
        return entry;
    }

    private static JsonObject tier(JsonObject entry, int number, String name) {
        JsonObject found = null;
        for (JsonElement element : entry.getAsJsonArray("items")) {
            JsonObject tier = element.getAsJsonObject();
            if (number >= tier.get("lowNum").getAsInt() && number <= tier.get("highNum").getAsInt()) {
                found = tier;
            }
        }
        if (found == null) {
            throw new Failure(fail(ServerError.SERVER_DOWN, name + ": " + number + " is outside the price table."));
        }
        return found;
    }

    private static Failure promoFailure(int error, String message, String promoType) {
        JsonObject answer = fail(error, message);
        answer.addProperty("promoType", promoType);
        return new Failure(answer);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
