/*
 * Loads the function permission item settings once, at class initialization, from a properties
 * file on the classpath, and exposes them grouped by form or entity key. Building INSTANCE runs
 * load through the permItem initializer, so a failed read surfaces as an
 * ExceptionInInitializerError when the class is first used.
 */
package kd.epm.eb.common.permission;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 功能权限项配置：随模块发布的 permission/eb_permitems.properties
 */
public class EBPermissionUtils {

    private static final String PERM_ITEMS_RESOURCE = "/permission/eb_permitems.properties";

    private static final EBPermissionUtils INSTANCE = new EBPermissionUtils();

    private final PermItem permItem = new PermItem(load());

    public static EBPermissionUtils getInstance() {
        return INSTANCE;
    }

    public PermItem getPermItem() {
        return permItem;
    }

    /**
     * 键“表单或实体标识.权限标识”，值“实体@权限项ID@描述”
     */
    private static Map<String, Map<String, String>> load() {
        Properties props = new Properties();
        try (InputStream in = EBPermissionUtils.class.getResourceAsStream(PERM_ITEMS_RESOURCE)) {
            // A missing resource is not an error; the result is an empty map.
            if (in != null) {
                // Read as UTF-8 so descriptions keep non-ASCII text; Properties.load on a raw byte
                // stream would assume ISO-8859-1.
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Map<String, String>> items = new HashMap<>(16);
        for (String key : props.stringPropertyNames()) {
            // Splits at the last dot, so eb_form.sub.view groups under eb_form.sub with item key
            // view; every key must contain a dot.
            int dot = key.lastIndexOf('.');
            items.computeIfAbsent(key.substring(0, dot), k -> new HashMap<>(8)).put(key.substring(dot + 1), props.getProperty(key));
        }
        return items;
    }

    /**
     * 各表单（实体）的权限项：表单标识 -> (权限标识 -> 实体@权限项ID@描述)
     */
    public static class PermItem {

        private final Map<String, Map<String, String>> permItemsMap;

        PermItem(Map<String, Map<String, String>> permItemsMap) {
            // Only the outer map is wrapped read-only; the inner per-form maps remain ordinary
            // HashMaps.
            this.permItemsMap = Collections.unmodifiableMap(permItemsMap);
        }

        public Map<String, Map<String, String>> getPermItemsMap() {
            return permItemsMap;
        }
    }
}
