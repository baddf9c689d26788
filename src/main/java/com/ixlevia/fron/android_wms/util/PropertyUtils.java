/*
 * Loads the app's bundled config.properties into a new Properties object on each call.
 */
package com.ixlevia.fron.android_wms.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 assets/config.properties (wmsRootUrl, clientId, secretKey)
 */
public class PropertyUtils {

    public static Properties getProperties(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // A missing or unreadable file is only logged. The caller gets empty or partly loaded
            // properties, and any missing key reads as null.
            e.printStackTrace();
        }
        return properties;
    }
}
