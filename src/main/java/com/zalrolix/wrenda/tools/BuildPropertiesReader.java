/*
 * Loads the system build.prop file under Environment.getRootDirectory() into a Properties object
 * once per instance, then answers lookups from it.
 */
package com.zalrolix.wrenda.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildPropertiesReader {
    private final Properties properties;

    private BuildPropertiesReader() throws IOException {
        properties = new Properties();
        // The constructor, and so newInstance, throws IOException if the file can't be opened or
        // read; the finally block closes the stream either way.
        FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public static BuildPropertiesReader newInstance() throws IOException {
        return new BuildPropertiesReader();
    }
}
