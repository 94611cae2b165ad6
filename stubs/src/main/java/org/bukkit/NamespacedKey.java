/* Stand-in for the Bukkit API (no registry serves it): only the members klib calls, doing the real work. */
package org.bukkit;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Unlike Bukkit, this stub sets no length limit and meets a null part with NullPointerException,
 * not IllegalArgumentException.
 */
public final class NamespacedKey {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey && ((NamespacedKey) other).namespace.equals(namespace) && ((NamespacedKey) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
