/*
 * Turns one JSON object of a listing into an Item by walking its fields with a Jackson parser and
 * passing each value to ObjectFieldHandler, which fills the Item through its setters.
 */
package com.amazon.clouddrive.deserializers;

import java.io.IOException;

import com.amazon.clouddrive.model.Item;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Readers of the entries of a listing.
 */
public class Deserializers {

    /**
     * Reads one JSON object into an Item, leaving the parser on its END_OBJECT.
     */
    public static final Deserializer<Item> ITEM = new Deserializer<Item>() {
        // One handler serves every call; the shown handler keeps no fields, so sharing it holds no
        // state between objects.
        private final ObjectFieldHandler fieldHandler = new ObjectFieldHandler();

        @Override
        public Item deserialize(JsonParser jp) throws IOException {
            // The caller must already have moved the parser onto the object's first token; a JSON
            // null yields null instead of an Item.
            JsonToken token = jp.getCurrentToken();
            if (token == JsonToken.VALUE_NULL) {
                return null;
            }
            if (token != JsonToken.START_OBJECT) {
                throw new JsonParseException("Expected start of object, got " + token, jp.getTokenLocation());
            }
            Item item = new Item();
            // Each pass reads a field name, then steps onto its value before handing it off.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                if (jp.nextToken() == null) {
                    throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
                }
                if (!fieldHandler.handleField(jp, fieldName, item)) {
                    // Unknown fields are skipped whole, so a nested object or array does not end
                    // the loop early.
                    jp.skipChildren();
                }
            }
            return item;
        }
    };
}
