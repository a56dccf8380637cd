/*
 * Entry point that holds an executor, an optional JSON mapper and default headers, and creates a
 * TestRequest for each HTTP method. Instances come from the Builder or from the with-methods,
 * which return new objects instead of changing this one. A TestRequest takes the default headers
 * when it is created and calls back into execute. That call hands this instance to the
 * RequestExecutor so it can reach the mapper.
 */
package com.gitlab.peldetro;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NonNull;
import lombok.With;
import lombok.experimental.Accessors;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@SuppressWarnings({"WeakerAccess", "unused"})
public class PeldeTro {
    private final RequestExecutor requestExecutor;
    @Getter @With @Nullable private final JsonMapper jsonMapper;
    // Kept in case-insensitive form; callers read and supply plain string maps through the Headers
    // conversions.
    @NonNull private final Map<HeaderName, List<String>> defaultHeaders;

    /** User-friendly {@link #getDefaultCisHeaders()} */
    public Map<String, List<String>> getDefaultHeaders() {
        return Headers.unwrap(defaultHeaders);
    }
    // The new instance shares the executor and mapper; only the headers are replaced, after
    // wrapping.
    public PeldeTro withDefaultHeaders(@NonNull Map<String, List<String>> defaultHeaders) {
        return new PeldeTro(requestExecutor, jsonMapper,
                                 Headers.wrap(defaultHeaders));
    }

    PeldeTro(@NonNull Builder builder) {
        this.requestExecutor = builder.executor;
        this.jsonMapper = builder.jsonMapper;
        this.defaultHeaders = builder.defaultHeaders;
    }

    public TestRequest head(@NonNull String uri) {
        return new TestRequest(this, "HEAD", uri);
    }
    public TestRequest options(@NonNull String uri) {
        return new TestRequest(this, "OPTIONS", uri);
    }
    public TestRequest get(@NonNull String uri) {
        return new TestRequest(this, "GET", uri);
    }
    public TestRequest delete(@NonNull String uri) {
        return new TestRequest(this, "DELETE", uri);
    }
    public TestRequest post(@NonNull String uri) {
        return new TestRequest(this, "POST", uri);
    }
    public TestRequest put(@NonNull String uri) {
        return new TestRequest(this, "PUT", uri);
    }
    public TestRequest patch(@NonNull String uri) {
        return new TestRequest(this, "PATCH", uri);
    }

    /** For internal use only */
    TestResponse execute(@NonNull TestRequest testRequest) {
        return requestExecutor.execute(this, testRequest);
    }
    /** For internal use only */
    Map<HeaderName, List<String>> getDefaultCisHeaders() {
        // Returns the stored map itself, so every new TestRequest starts out with this same map as
        // its headers.
        return defaultHeaders;
    }

    @Data
    @Accessors(chain = true)
    public static class Builder {
        @NonNull private final RequestExecutor executor;
        @Nullable private JsonMapper jsonMapper;
        /**
         * Starts empty so a builder given only an executor can still build.
         */
        @NonNull private Map<HeaderName, List<String>> defaultHeaders = Collections.emptyMap();

        public Map<String, List<String>> getDefaultHeaders() {
            return Headers.unwrap(this.defaultHeaders);
        }
        /**
         * Returns void, so unlike the generated chained setters it cannot be used in a setter
         * chain.
         */
        public void setDefaultHeaders(@NonNull Map<String, List<String>> defaultHeaders) {
            this.defaultHeaders = Headers.wrap(defaultHeaders);
        }

        public PeldeTro build() {
            return new PeldeTro(this);
        }
    }
}
