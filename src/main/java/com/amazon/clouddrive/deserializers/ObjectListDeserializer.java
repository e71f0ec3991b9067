/*
 * Reads a JSON array of items into a list, handing each element to the shared item deserializer;
 * the parser must already sit on the array's opening token, because the array-start check reads
 * the current token without advancing.
 */
package com.amazon.clouddrive.deserializers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.amazon.clouddrive.model.Item;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ObjectListDeserializer implements Deserializer<List<Item>> {

    /**
     * Shared instance; the private constructor keeps callers from creating others.
     */
    public static final Deserializer<List<Item>> INSTANCE = new ObjectListDeserializer();

    private ObjectListDeserializer() {
    }

    @Override
    public List<Item> deserialize(JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            // A JSON null gives null, while [] gives an empty list.
            return null;
        }
        if (token != JsonToken.START_ARRAY) {
            throw new JsonParseException("Expected start of array, got " + token, jp.getTokenLocation());
        }
        List<Item> list = new ArrayList<Item>();
        while (true) {
            token = jp.nextToken();
            if (token == JsonToken.END_ARRAY) {
                break;
            }
            if (jp.isClosed()) {
                throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
            }
            // The element reader must stop on the element's last token, since the loop advances
            // first.
            list.add(Deserializers.ITEM.deserialize(jp));
        }
        return list;
    }
}
