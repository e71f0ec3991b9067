package com.amazon.clouddrive.deserializers;

import java.io.IOException;

import com.amazon.clouddrive.model.DataObject;
import com.amazon.clouddrive.model.Resource2;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads a JSON object into a DataObject, leaving the parser on its closing END_OBJECT.
 */
public class DataObjectDeserializer implements Deserializer<DataObject> {

    public static final Deserializer<DataObject> INSTANCE = new DataObjectDeserializer();
    private final DataFieldHandler objectListDeserializer;

    private DataObjectDeserializer() {
        this.objectListDeserializer = new DataFieldHandler();
    }

    @Override
    public DataObject deserialize(JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException("Expected start of object, got " + token, jp.getTokenLocation());
        }
        DataObject object = new DataObject();
        while (true) {
            // Each handled value must end on its last token so this reads the next name or
            // END_OBJECT.
            if (jp.nextToken() == JsonToken.END_OBJECT) {
                break;
            }
            if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                throw new JsonParseException("Expected field name, got " + token, jp.getTokenLocation());
            }
            String fieldName = jp.getCurrentName();
            // Moves onto the field's value; null means input ended right after the name.
            if (jp.nextToken() == null) {
                throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
            }
            // Unknown fields are skipped together with their nested content
            if (!objectListDeserializer.handleField(jp, fieldName, object)) {
                jp.skipChildren();
            }
        }
        return object;
    }

    /**
     * Inherited fields are tried first; "data" is read only when the target is a DataObject.
     * Returning false lets the caller skip the value.
     */
    public static class DataFieldHandler extends ObjectFieldHandler {

        @Override
        public <U extends Resource2> boolean handleField(JsonParser jp, String fieldName, U resource) throws IOException {
            if (super.handleField(jp, fieldName, resource)) {
                return true;
            }
            if (resource instanceof DataObject && "data".equals(fieldName)) {
                DataObject object = (DataObject) resource;
                object.setData(DataDeserializers.DATA.deserialize(jp));
                return true;
            }
            return false;
        }
    }
}
