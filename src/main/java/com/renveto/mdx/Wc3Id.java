package com.renveto.mdx;

import com.google.common.base.Preconditions;

/**
 * Immutable namespace-qualified identifier for WC3-authored resources.
 */
public final class Wc3Id implements Comparable<Wc3Id> {
    /** Namespace used when a textual identifier omits an explicit namespace. */
    public static final String DEFAULT_NAMESPACE = "minecraft";

    /**
     * Only the first separator splits the id, so "a:b:c" yields namespace "a" and path "b:c",
     * which is then rejected because ':' is not a path character.
     */
    private static final char SEPARATOR = ':';

    private final String namespace;
    private final String path;

    private Wc3Id(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Creates a validated identifier from namespace and path components. */
    public static Wc3Id of(String namespace, String path) {
        Preconditions.checkNotNull(namespace, "namespace");
        Preconditions.checkNotNull(path, "path");
        // The namespace and path are checked before construction, so every instance holds
        // non-empty text limited to the allowed characters.
        Preconditions.checkArgument(isValidNamespace(namespace), "Invalid WC3 resource namespace: %s", namespace);
        Preconditions.checkArgument(isValidPath(path), "Invalid WC3 resource path: %s", path);
        return new Wc3Id(namespace, path);
    }

    /**
     * Parses {@code namespace:path} or the unprefixed default-namespace form.
     *
     * @throws NullPointerException     when {@code id} is null
     * @throws IllegalArgumentException when any component contains invalid characters
     */
    public static Wc3Id parse(String id) {
        Preconditions.checkNotNull(id, "id");
        int separator = id.indexOf(SEPARATOR);
        // An id with no separator falls back to the default namespace, so "stone" parses as
        // "minecraft:stone".
        if (separator < 0) {
            return of(DEFAULT_NAMESPACE, id);
        }
        // A leading or trailing separator leaves an empty component; "x:" and ":x" are rejected
        // because empty text is never valid.
        return of(id.substring(0, separator), id.substring(separator + 1));
    }

    /** Creates a validated identifier, returning {@code null} for invalid components. */
    public static Wc3Id tryOf(String namespace, String path) {
        // This applies the same rules as of(), but null or invalid input returns null instead of
        // throwing.
        if (namespace == null || path == null || !isValidNamespace(namespace) || !isValidPath(path)) {
            return null;
        }
        return new Wc3Id(namespace, path);
    }

    /**
     * Parses an identifier, returning {@code null} when {@code id} is null or malformed.
     * <p>
     * This is the tolerant counterpart to {@link #parse(String)}.
     */
    public static Wc3Id tryParse(String id) {
        if (id == null) {
            return null;
        }
        int separator = id.indexOf(SEPARATOR);
        if (separator < 0) {
            return tryOf(DEFAULT_NAMESPACE, id);
        }
        return tryOf(id.substring(0, separator), id.substring(separator + 1));
    }

    public static boolean isValidNamespace(String namespace) {
        if (namespace == null || namespace.isEmpty()) {
            return false;
        }
        for (int i = 0; i < namespace.length(); i++) {
            if (!isNamespaceCharacter(namespace.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char character = path.charAt(i);
            // Paths accept '/' in addition to the namespace characters; namespaces never accept
            // it.
            if (character != '/' && !isNamespaceCharacter(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only lowercase ASCII is accepted, so "Stone" is invalid rather than being lowercased.
     */
    private static boolean isNamespaceCharacter(char character) {
        return (character >= 'a' && character <= 'z')
                || (character >= '0' && character <= '9')
                || character == '.'
                || character == '_'
                || character == '-';
    }

    public String namespace() {
        return this.namespace;
    }

    public String path() {
        return this.path;
    }

    /** Returns a new identifier in the same namespace with {@code newPath}. */
    public Wc3Id withPath(String newPath) {
        return of(this.namespace, newPath);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Wc3Id that)) {
            return false;
        }
        return this.namespace.equals(that.namespace) && this.path.equals(that.path);
    }

    @Override
    public int hashCode() {
        // This must stay consistent with equals(), because both use exactly the namespace and the
        // path.
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public int compareTo(Wc3Id other) {
        // Ordering is by namespace first and then by path, using String.compareTo on each.
        int namespace = this.namespace.compareTo(other.namespace);
        return namespace != 0 ? namespace : this.path.compareTo(other.path);
    }

    @Override
    public String toString() {
        return this.namespace + SEPARATOR + this.path;
    }
}
