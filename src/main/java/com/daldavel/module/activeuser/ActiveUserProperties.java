package com.daldavel.module.activeuser;

import android.content.Context;

import com.daldavel.module.manager.ModuleDataProperties;

import java.io.IOException;
import java.util.Properties;

/**
 * The ActiveUser module's key/value store of SDK v1, a properties file in the app's files directory.
 */
public final class ActiveUserProperties {
    public static final String FILE_NAME = "activeuser.properties";

    private static Properties properties = new Properties();

    private ActiveUserProperties() {}

    public static void loadProperties(Context context) throws IOException {
        properties = ModuleDataProperties.load(context, FILE_NAME);
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
