/*
 * Static helpers that build and combine unmodifiable lists; header, query and parameter values
 * pass through them.
 */
package com.gitlab.peldetro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

class Lists {
    private Lists() { throw new AssertionError("No instances"); }

    public static <E> List<E> of() { return Collections.emptyList(); }
    public static <E> List<E> of(@NonNull E element) { return Collections.singletonList(element); }
    @SafeVarargs public static <E> List<E> of(@NonNull E... elements) {
        for (int i = 0; i < elements.length; i += 1) {
            // Checks each element separately so the message names the index, e.g. a null at index
            // 2 reports "2th element must be non-null".
            Objects.requireNonNull(elements[i], String.format("%dth element must be non-null", i));
        }
        return copy(Arrays.asList(elements));
    }

    public static <E> List<E> copy(@NonNull Collection<E> from) {
        return Collections.unmodifiableList(new ArrayList<E>(from));
    }

    /**
     * Serves as the merge function for colliding map keys; the new list holds left's elements
     * followed by right's.
     */
    public static <E> List<E> merge(@NonNull List<E> left,
                                    @NonNull List<E> right) {
        final List<E> merged = new ArrayList<>(left);
        merged.addAll(right);
        return Collections.unmodifiableList(merged);
    }
}
