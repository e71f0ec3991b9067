/*
 * Contract for reading one value of type T from a Jackson parser.
 */
package com.amazon.clouddrive.deserializers;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

public interface Deserializer<T extends Object> {

    public T deserialize(JsonParser jp) throws IOException;
}
