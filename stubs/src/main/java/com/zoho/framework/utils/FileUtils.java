// Stand-in for the host framework's FileUtils: reading a properties file.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

public class FileUtils {

    public static Properties readPropertyFile(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            properties.load(reader);
        }
        return properties;
    }
}
