/*
 * Static readers that take the parser's current token without advancing it and turn it into a Java
 * value. JSON null gives null, and any other token type throws JsonParseException carrying the
 * token's location.
 */
package com.amazon.clouddrive.deserializers;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Readers of single JSON values.
 */
public class JsonDeserializers {

    /**
     * JSON null gives null.
     */
    public static String deserializeString(JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        // A number or boolean is rejected here rather than turned into text.
        if (token != JsonToken.VALUE_STRING) {
            throw new JsonParseException("Expected string, got " + token, jp.getTokenLocation());
        }
        return jp.getText();
    }

    public static Integer deserializeInteger(JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        // A floating-point number such as 3.0 is rejected, not truncated.
        if (token != JsonToken.VALUE_NUMBER_INT) {
            throw new JsonParseException("Expected integer, got " + token, jp.getTokenLocation());
        }
        return jp.getIntValue();
    }
}
