package com.gitlab.peldetro;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * Immutable request as handed to a {@link RequestExecutor}; maps are empty and the body is null
 * when not set.
 */
@Value
@lombok.Builder(builderClassName = "Builder")
public class RequestData {
    String method;
    URI uri;
    @lombok.Builder.Default Map<String, List<String>> headers = Collections.emptyMap();
    @lombok.Builder.Default Map<String, List<String>> queryParams = Collections.emptyMap();
    @lombok.Builder.Default Map<String, List<String>> requestParams = Collections.emptyMap();
    /**
     * Null rather than empty when there is no body. execute(PeldeTro, TestRequest) turns a
     * zero-length body into null.
     */
    @Nullable byte[] body;
}
