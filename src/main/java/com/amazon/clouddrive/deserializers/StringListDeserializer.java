/*
 * Reads a JSON array of strings into a list, starting from the parser's current token, which must
 * be the array start or null; on return the parser rests on the closing bracket.
 */
package com.amazon.clouddrive.deserializers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class StringListDeserializer implements Deserializer<List<String>> {

    public static final Deserializer<List<String>> INSTANCE = new StringListDeserializer();

    private StringListDeserializer() {
    }

    @Override
    public List<String> deserialize(JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            // A JSON null gives back null rather than an empty list.
            return null;
        }
        if (token != JsonToken.START_ARRAY) {
            throw new JsonParseException("Expected start of array, got " + token, jp.getTokenLocation());
        }
        List<String> list = new ArrayList<String>();
        while (true) {
            token = jp.nextToken();
            if (token == JsonToken.END_ARRAY) {
                break;
            }
            // Input that ends before the closing bracket fails here, reporting where parsing
            // stopped.
            if (jp.isClosed()) {
                throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
            }
            list.add(JsonDeserializers.deserializeString(jp));
        }
        return list;
    }
}
