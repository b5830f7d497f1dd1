/*
 * Loads the Push module's properties file into one static table through ModuleDataProperties.load.
 * getInstance must run before loadProperty, because loadProperty reads the Context it stores, and
 * each call to getInstance replaces that Context. getProperty returns null before any load and for
 * keys the file lacks.
 */
package com.daldavel.module.push;

import android.content.Context;

import com.daldavel.module.manager.ModuleDataProperties;

import java.io.IOException;
import java.util.Properties;

/**
 * The Push module's key/value store of SDK v1, a properties file in the app's files directory.
 */
public final class PropertyUtil {
    public static final String FILE_NAME = "push.properties";

    private static final PropertyUtil INSTANCE = new PropertyUtil();
    private static Context context;
    private static Properties properties = new Properties();

    private PropertyUtil() {}

    public static PropertyUtil getInstance(Context ctx) {
        context = ctx;
        return INSTANCE;
    }

    public static void loadProperty() throws IOException {
        properties = ModuleDataProperties.load(context, FILE_NAME);
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
