package com.renveto.mdx.animation;

import java.util.Objects;

/**
 * Entity-side opt-in for chaining a {@code "Birth"} sequence into {@code "Stand"}.
 */
public interface MdxBirthToStandSource {
    /** Returns whether Birth animations should transition into Stand. */
    boolean isMdxBirthToStandEnabled();

    /** Sets whether Birth animations should transition into Stand. */
    void setMdxBirthToStandEnabled(boolean enabled);

    /**
     * Returns {@code true} when the option is enabled and the trimmed {@code animationName} is
     * {@code Birth} (case-insensitive), optionally followed by whitespace, {@code _} or {@code -}
     * and a qualifier, such as {@code "Birth Portrait"}.
     */
    default boolean shouldMdxTransitionBirthToStand(String animationName) {
        // When the option is disabled this returns false before the name is checked, so a null
        // name is tolerated in that case only.
        if (!isMdxBirthToStandEnabled()) {
            return false;
        }
        String candidate = Objects.requireNonNull(animationName, "animationName");
        int begin = 0;
        int end = candidate.length();
        while (begin < end && Character.isWhitespace(candidate.charAt(begin))) {
            begin++;
        }
        while (end > begin && Character.isWhitespace(candidate.charAt(end - 1))) {
            end--;
        }
        int length = end - begin;
        // The prefix match is case-insensitive, so "BIRTH" and "birth" both match, while
        // "Birthday" fails the separator check below.
        if (length < 5 || !candidate.regionMatches(true, begin, "birth", 0, 5)) {
            return false;
        }
        if (length == 5) {
            return true;
        }
        // A sixth character must separate a qualifier, so "Birth_Alt" and "Birth-2" match but
        // "Births" does not.
        char qualifierSeparator = candidate.charAt(begin + 5);
        return Character.isWhitespace(qualifierSeparator)
                || qualifierSeparator == '_'
                || qualifierSeparator == '-';
    }
}
