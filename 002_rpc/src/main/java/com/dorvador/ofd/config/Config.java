/*
 * Loads configuration from a URL, or a file converted to one, in either .properties form or an INI
 * form where each [section] becomes a nested Config kept by name; keys before the first section
 * belong to the top level. Lookups read the Properties of that one Config, with integer helpers
 * that trim before parsing.
 */
package com.dorvador.ofd.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
 * 配置: a .properties file (DEFAULT), or an INI file whose [sections] are subsets.
 * A missing key gives null from value(key); intValue(key) throws NoSuchElementException.
 */
public class Config {
    public enum Type {
        DEFAULT, INI
    }

    private final Properties props = new Properties();
    /**
     * Insertion-ordered, so subsetNames lists sections in the order they first appear.
     */
    private final Map<String, Config> subsets = new LinkedHashMap<String, Config>();

    public static Config load(File file, Type type) {
        try {
            // A MalformedURLException from the file's URL is rethrown unchecked as
            // IllegalArgumentException.
            return load(file.toURI().toURL(), type);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Config load(URL url, Type type) {
        Config cfg = new Config();
        try (InputStream in = url.openStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            if (type == Type.DEFAULT) {
                cfg.props.load(reader);
                return cfg;
            }
            // Pairs before any header go into the top-level Config itself.
            Config section = cfg;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = new Config();
                    // A repeated section name replaces the earlier Config, keeping its first
                    // position in the map.
                    cfg.subsets.put(line.substring(1, line.length() - 1).trim(), section);
                } else if (line.length() > 0 && !line.startsWith(";") && !line.startsWith("#")) {
                    int i = line.indexOf('=');
                    // Splits at the first '=', so timeout=10K=1;5 gives key timeout and value
                    // 10K=1;5; lines without '=' or starting with it are skipped, and values are
                    // taken literally, without Properties escapes.
                    if (i > 0) {
                        section.props.setProperty(line.substring(0, i).trim(), line.substring(i + 1).trim());
                    }
                }
            }
            return cfg;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String value(String key) {
        return props.getProperty(key);
    }

    public String value(String key, String def) {
        return props.getProperty(key, def);
    }

    public int intValue(String key) {
        String v = value(key);
        if (v == null) {
            throw new NoSuchElementException(key);
        }
        // A non-numeric value throws NumberFormatException.
        return Integer.parseInt(v.trim());
    }

    public int intValue(String key, int def) {
        String v = value(key);
        // A blank value counts as absent and yields def.
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    public Set<String> subsetNames() {
        return subsets.keySet();
    }

    public Config subset(String name) {
        return subsets.get(name);
    }
}
