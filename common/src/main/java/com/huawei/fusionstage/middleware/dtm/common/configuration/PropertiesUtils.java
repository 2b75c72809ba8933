package com.huawei.fusionstage.middleware.dtm.common.configuration;

import com.huawei.fusionstage.middleware.dtm.common.configuration.properties.api.IPropertyRefresher;
import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.fusionstage.middleware.dtm.common.exception.PropertiesInvalidException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;

import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The client's properties file. {@link #initPropertiesFile} loads it: the name is taken as a file
 * path first, then looked up on the class path. Values are read trimmed; a missing key gives the
 * default. {@link #modifyConfiguration} changes a value in memory and
 * {@link #storeConfigurationWithoutReset} writes all values back to the file (e.g. the cached
 * "dynamic-client-config"). Before any file is loaded, every read gives the default.
 */
public final class PropertiesUtils {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * All readers share this. Properties synchronizes each call, and load and store also hold the
     * class lock.
     */
    private static final Properties PROPERTIES = new Properties();

    /**
     * Set only after a successful load. While it is null, storeConfigurationWithoutReset throws.
     */
    private static volatile File dtmConfigFile;

    private PropertiesUtils() {
    }

    /**
     * Loads the properties file over what is set already: the file's keys win, keys it does not
     * hold keep their values (e.g. those the Spring start set). Then tells the refresher.
     *
     * @param fileName file path or class path resource name
     * @param refresher called after loading
     * @throws ConfigException when the file cannot be found or read
     */
    public static synchronized void initPropertiesFile(String fileName, IPropertyRefresher refresher)
            throws ConfigException {
        File file = locate(fileName);
        // Read into a separate object first, so a read failure leaves the current values
        // untouched.
        Properties loaded = new Properties();
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            loaded.load(reader);
        } catch (IOException e) {
            throw new ConfigException("Failed to read properties file " + file + ": " + e.getMessage(), e);
        }
        // Merged, not replaced: keys set only in memory survive a reload.
        PROPERTIES.putAll(loaded);
        // Set before the refresher runs, so the refresher already sees the new file.
        dtmConfigFile = file;
        LOGGER.info("Loaded dtm properties file: {}", file);
        // A null refresher means the file is only loaded.
        if (refresher != null) {
            refresher.refreshProperties();
        }
    }

    /**
     * Only a plain file qualifies. A class path resource inside a jar has a non-"file" URL and is
     * refused, because the values are written back to this file.
     */
    private static File locate(String fileName) throws ConfigException {
        File file = new File(fileName);
        if (file.isFile()) {
            return file;
        }
        // The context loader comes first so the application's resources are found. This class's
        // own loader is the fallback when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = (loader != null ? loader : PropertiesUtils.class.getClassLoader()).getResource(fileName);
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                throw new ConfigException("Invalid properties file location " + url, e);
            }
        }
        throw new ConfigException("Properties file not found (as file or class path file): " + fileName);
    }

    public static File getDtmConfigFile() {
        return dtmConfigFile;
    }

    /**
     * The value of the key, or null when it is not set.
     *
     * @param key key
     * @return trimmed value or null
     */
    public static String getStringProperty(String key) {
        String value = PROPERTIES.getProperty(key);
        // " 5000 " reads as "5000". A blank value stays "" here, while the integer read turns it
        // into the default.
        return value == null ? null : value.trim();
    }

    public static String getStringProperty(String key, String defaultValue) {
        String value = getStringProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The integer value of the key; the default when it is not set, blank or not a number.
     *
     * @param key key
     * @param defaultValue default
     * @return value
     */
    public static int getIntegerProperty(String key, int defaultValue) {
        String value = getStringProperty(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            // Parses the trimmed text, so " 12 " gives 12. "12.0" or a value beyond the int range
            // gives the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LOGGER.warn("Property {} is not an integer: {}, using {}", key, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * The value of a key that must be set.
     *
     * @param key key
     * @return trimmed value
     * @throws PropertiesInvalidException when the key is missing or blank
     */
    public static String assertHasStringProperty(String key) throws PropertiesInvalidException {
        String value = getStringProperty(key);
        if (StringUtils.isBlank(value)) {
            throw new PropertiesInvalidException("Property " + key + " must be set in " + dtmConfigFile);
        }
        return value;
    }

    /**
     * Sets a value in memory; {@link #storeConfigurationWithoutReset} writes it to the file.
     *
     * @param key key
     * @param value value, null removes the key
     */
    public static void modifyConfiguration(String key, String value) {
        // Properties cannot hold a null value, so null means the key is removed.
        if (value == null) {
            PROPERTIES.remove(key);
        } else {
            PROPERTIES.setProperty(key, value);
        }
    }

    /**
     * Writes the values in memory back to the loaded file, keeping them as they are.
     *
     * @throws ConfigException when no file is loaded or it cannot be written
     */
    public static synchronized void storeConfigurationWithoutReset() throws ConfigException {
        File file = dtmConfigFile;
        if (file == null) {
            throw new ConfigException("No dtm properties file loaded");
        }
        // The file is rewritten whole from every key in memory, including keys it never held. Its
        // comments and key order are not kept.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            PROPERTIES.store(writer, "dtm client configuration");
        } catch (IOException e) {
            throw new ConfigException("Failed to write properties file " + file + ": " + e.getMessage(), e);
        }
    }
}
