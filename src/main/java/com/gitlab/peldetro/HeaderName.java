/*
 * Wraps a header name so equality and hashing ignore case while toString keeps the original
 * spelling; wrap is the only way to create one.
 */
package com.gitlab.peldetro;

import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@SuppressWarnings("WeakerAccess")
class HeaderName {
    @NonNull private final String string;

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale.
     */
    @EqualsAndHashCode.Include private String cisString() {return this.string.toLowerCase(Locale.ROOT);}
    @EqualsAndHashCode.Include private int cisHashCode() {return this.string.toLowerCase(Locale.ROOT).hashCode();}

    /** @return always returns the original string */
    @Override public String toString() { return string; }

    private HeaderName(@NonNull String string) { this.string = string; }
    public static HeaderName wrap(@NonNull String string) { return new HeaderName(string); }
}
