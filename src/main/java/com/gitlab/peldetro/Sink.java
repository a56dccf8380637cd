package com.gitlab.peldetro;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * What the backend's echo endpoints received; fields start null and maps empty.
 */
@Data
public class Sink {
    @Nullable private String method;
    @Nullable private String uri;
    /**
     * Null when the echo request carried no body. Otherwise this is the body parsed as a Dto.
     */
    @Nullable private Dto body;
    private Map<String, List<String>> headers = Collections.emptyMap();
    private Map<String, List<String>> queryParams = Collections.emptyMap();
}
