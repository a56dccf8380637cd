/*
 * Converts header maps between plain string keys and case-insensitive HeaderName keys, and copies
 * them, each time into an insertion-ordered LinkedHashMap. PeldeTro and TestRequest store headers
 * in the HeaderName form and give callers the string form.
 */
package com.gitlab.peldetro;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

class Headers {
    private Headers() { throw new AssertionError("No instances"); }

    static Map<HeaderName, List<String>> copy(@NonNull Map<HeaderName, List<String>> from) {
        final Map<HeaderName, List<String>> copy = new LinkedHashMap<>();
        from.forEach((key, values) -> {
            copy.put(key, Lists.copy(values));
        });
        return copy;
    }

    /**
     * When names collide, the first spelling met in iteration stays as the key and the values are
     * concatenated left then right, e.g. Accept=[a] then ACCEPT=[b] gives Accept=[a, b]; an entry
     * that is not merged keeps the caller's list object.
     */
    static Map<HeaderName, List<String>> wrap(@NonNull Map<String, List<String>> from) {
        return from.entrySet().stream()
                   .collect(Collectors.toMap(e -> HeaderName.wrap(e.getKey()),
                                             Map.Entry::getValue,
                                             Lists::merge, // names differing only in case are merged
                                             LinkedHashMap::new));
    }

    static Map<String, List<String>> unwrap(@NonNull Map<HeaderName, List<String>> from) {
        return from.entrySet().stream()
                   .collect(Collectors.toMap(e -> e.getKey().toString(),
                                             Map.Entry::getValue,
                                             Lists::merge, // assumed to never be the case
                                             LinkedHashMap::new));
    }
}
