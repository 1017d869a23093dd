/*
 * Stand-in for the game's resource identifier: "namespace:path", namespace "minecraft" by default.
 */
package net.minecraft.resources;

import java.util.Objects;
import org.jetbrains.annotations.Nullable;

public final class Identifier {

    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        if (!namespace.chars().allMatch(Identifier::isValidChar) || !path.chars().allMatch(c -> c == '/' || isValidChar(c))) {
            // Bad characters throw IllegalArgumentException in this stub; the game throws its own
            // identifier exception, a RuntimeException that is not an IllegalArgumentException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String location) {
        int colon = location.indexOf(':');
        return (colon < 0) ? withDefaultNamespace(location) : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : location.substring(0, colon), location.substring(colon + 1));
    }

    @Nullable
    public static Identifier tryParse(String location) {
        try {
            return parse(location);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** A character of a namespace; a path may hold '/' too. */
    private static boolean isValidChar(int c) {
        return c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof Identifier id) && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.namespace, this.path);
    }

}
