package com.ti.ccstudio.app.center.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

public class Utils {

    /**
     * @return the properties read from the file, empty when the file does not exist or cannot be read
     */
    public static Properties loadProperties(IPath path) {
        Properties properties = new Properties();
        File file = path.toFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                CCSAppCenter.log(e);
            }
        }
        return properties;
    }

    public static void storeProperties(IPath path, Properties properties) {
        try (OutputStream out = new FileOutputStream(path.toFile())) {
            properties.store(out, null);
        } catch (IOException e) {
            CCSAppCenter.log(e);
        }
    }

    /**
     * Joins the values with commas and no spaces, e.g. "a,b".
     */
    public static String arrayToString(Object[] values) {
        return arrayToString(values, false);
    }

    /**
     * Joins the values with commas; quoted puts each value in double quotes, e.g. "a","b", so
     * that "[" + result + "]" is a JavaScript array literal.
     */
    public static String arrayToString(Object[] values, boolean quoted) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(quoted ? "\"" + values[i] + "\"" : String.valueOf(values[i])); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sb.toString();
    }
}
