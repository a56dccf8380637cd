package com.gitlab.peldetro;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Value;

/**
 * Immutable response returned by a {@link RequestExecutor}; headers are empty and the body is
 * empty, never null, when not set.
 */
@Value
@lombok.Builder(builderClassName = "Builder")
public class ResponseData {
    int status;
    @lombok.Builder.Default Map<String, List<String>> headers = Collections.emptyMap();
    /**
     * Defaults to a zero-length array, so callers that rely on the builder default can decode it
     * without a null check.
     */
    @lombok.Builder.Default byte[] body = new byte[0];
}
