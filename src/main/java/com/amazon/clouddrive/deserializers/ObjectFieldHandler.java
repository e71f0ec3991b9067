/*
 * Maps a JSON field name to a setter on the resource being read, parsing the value at the parser's
 * current token. Items take id, name, kind, parents, createdDate and tempLink; DataObject pages
 * take count and nextToken. The caller steps onto the value before calling and skips it when false
 * comes back, so a false return must leave the parser where it was.
 */
package com.amazon.clouddrive.deserializers;

import java.io.IOException;

import com.amazon.clouddrive.model.DataObject;
import com.amazon.clouddrive.model.Item;
import com.amazon.clouddrive.model.Resource2;
import org.codehaus.jackson.JsonParser;

/**
 * Reads the fields of listing entries and listing pages. Returns false for a field it does not
 * know, so that the caller skips the value.
 */
public class ObjectFieldHandler {

    public <U extends Resource2> boolean handleField(JsonParser jp, String fieldName, U resource) throws IOException {
        if (resource instanceof Item) {
            Item item = (Item) resource;
            switch (fieldName) {
                case "id":
                    item.setId(JsonDeserializers.deserializeString(jp));
                    return true;
                case "name":
                    item.setName(JsonDeserializers.deserializeString(jp));
                    return true;
                case "kind":
                    item.setKind(JsonDeserializers.deserializeString(jp));
                    return true;
                case "parents":
                    item.setParents(StringListDeserializer.INSTANCE.deserialize(jp));
                    return true;
                case "createdDate":
                    item.setCreatedDate(JsonDeserializers.deserializeString(jp));
                    return true;
                case "tempLink":
                    item.setTempLink(JsonDeserializers.deserializeString(jp));
                    return true;
                default:
                    return false;
            }
        }
        // A page's "data" member is not read here: it falls through to false, so the caller has to
        // handle it or the list is skipped.
        if (resource instanceof DataObject) {
            DataObject page = (DataObject) resource;
            if ("count".equals(fieldName)) {
                page.setCount(JsonDeserializers.deserializeInteger(jp));
                return true;
            }
            if ("nextToken".equals(fieldName)) {
                page.setNextToken(JsonDeserializers.deserializeString(jp));
                return true;
            }
        }
        // Any other Resource2 type, and any name not matched above, ends here.
        return false;
    }
}
