package com.gitlab.peldetro;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * What the echo endpoint behind an executor received; fields start null and maps empty.
 */
@Data
public class EchoService {
    @Nullable private String method;
    @Nullable private String uri;
    @Nullable private String body;
    /**
     * Replaced whole through the setters. Collections.emptyMap() is read-only, so these defaults
     * cannot be filled in place.
     */
    private Map<String, List<String>> headers = Collections.emptyMap();
    private Map<String, List<String>> params = Collections.emptyMap();
}
