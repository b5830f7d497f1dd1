package com.daldavel.module.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The module manager's key/value store of SDK v1, a properties file in the app's files directory.
 */
public final class ModuleDataProperties {
    public static final String FILE_NAME = "module_data.properties";

    private static Context context;
    private static Properties properties = new Properties();

    private ModuleDataProperties() {}

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void loadProperties() throws IOException {
        properties = load(context, FILE_NAME);
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Reads one v1 properties file of the app. A file that v1 never wrote gives no entries.
     */
    public static Properties load(Context context, String fileName) throws IOException {
        Properties loaded = new Properties();
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                loaded.load(in);
            }
        }
        return loaded;
    }
}
