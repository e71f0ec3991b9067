package com.amazon.clouddrive.deserializers;

import java.util.List;

import com.amazon.clouddrive.model.Item;

/**
 * Readers of the "data" member of a listing page.
 */
public class DataDeserializers {

    public static final Deserializer<List<Item>> DATA = ObjectListDeserializer.INSTANCE;
}
