/*
 * Turns a JSON array of strings into a list, element by element, through
 * JsonDeserializers.deserializeString; the caller must first position the parser on the array
 * start.
 */
package com.amazon.clouddrive.deserializers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class StringListParser implements Deserializer<List<String>> {

    /**
     * Single shared instance; the class keeps no state between calls.
     */
    public static final Deserializer<List<String>> INSTANCE = new StringListParser();

    private StringListParser() {
    }

    @Override
    public List<String> deserialize(JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.START_ARRAY) {
            // Any other token, such as an object start or a bare string, is rejected.
            throw new JsonParseException("Expected start of array, got " + token, jp.getTokenLocation());
        }
        List<String> list = new ArrayList<String>();
        while (true) {
            token = jp.nextToken();
            if (token == JsonToken.END_ARRAY) {
                break;
            }
            if (jp.isClosed()) {
                throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
            }
            // Each call must leave the parser on that element's last token.
            list.add(JsonDeserializers.deserializeString(jp));
        }
        return list;
    }
}
