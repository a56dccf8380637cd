/*
 * Immutable description of one HTTP request built up in steps. Each with-method returns a new
 * TestRequest with one field replaced and the others shared, and execute passes the finished
 * request back through its PeldeTro. The with-methods never modify the maps already held, so
 * instances can share them safely with each other. Getters return new maps or read-only views.
 * Headers use case-insensitive names and start from the requester's defaults, and the URI is
 * produced on demand by filling the template's placeholders.
 */
package com.gitlab.peldetro;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.ToString;

@EqualsAndHashCode(doNotUseGetters = true)
@ToString(doNotUseGetters = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
// "with" pattern of immutability
public class TestRequest {
    /**
     * Supplies the default headers, the JSON mapper and the executor behind execute.
     */
    @ToString.Exclude private final PeldeTro requester;
    @Getter private final String method;
    @Getter private final String uriTemplate;

    private final Map<String, Object> uriVariables;
    private final Map<String, List<String>> queryParams;

    private final Map<HeaderName, List<String>> headers; // using CIS map
    private final Map<String, List<String>> parameters;
    @ToString.Exclude private final byte[] body;

    /**
     * Starts with an empty body, no URI variables, empty parameter maps and the requester's
     * default headers. The headers are taken by reference because nothing here mutates them.
     */
    TestRequest(@NonNull PeldeTro requester,
                @NonNull String method,
                @NonNull String uriTemplate) {
        this.requester = requester;
        this.method = method;
        this.uriTemplate = uriTemplate;
        this.body = new byte[0];
        this.headers = requester.getDefaultCisHeaders();
        this.uriVariables = Collections.emptyMap();
        this.queryParams = new LinkedHashMap<>();
        this.parameters = new LinkedHashMap<>();
    }

    /**
     * Replaces each "{name}" with its form-URL-encoded value, e.g. template /users/{id} with id "a
     * b" gives /users/a+b. A placeholder with no variable leaves braces that URI.create rejects
     * with IllegalArgumentException. UTF-8 is always supported, so the sneaky-thrown exception
     * cannot occur.
     */
    @SneakyThrows(UnsupportedEncodingException.class)
    public URI getUri() {
        String uri = uriTemplate;
        for (Map.Entry<String, Object> entry: uriVariables.entrySet()) {
            final String target = "{" + entry.getKey() + '}';
            final String replacement = URLEncoder.encode(""+ entry.getValue(),
                                                        StandardCharsets.UTF_8.name());
            uri = uri.replace(target, replacement);
        }
        return URI.create(uri);
    }

    public Map<String, Object> getUriVariables() { return Collections.unmodifiableMap(this.uriVariables); }
    public TestRequest withUriVariables(@NonNull Map<String, Object> uriVariables) {
        return new TestRequest(requester, method, uriTemplate,
                               new HashMap<>(uriVariables), queryParams, headers, parameters, body);
    }
    public TestRequest withUriVariable(@NonNull String key, @NonNull Object value) {
        final Map<String, Object> newUriVariables = new HashMap<>(uriVariables);
        // Stores the value's string form, so values set here come back from getUriVariables as
        // strings.
        newUriVariables.put(key, value+"");
        return withUriVariables(newUriVariables);
    }

    public Map<String, List<String>> getQueryParams() { return copy(this.queryParams); }
    public TestRequest withQueryParams(@NonNull Map<String, List<String>> queryParams) {
        return new TestRequest(requester, method, uriTemplate,
                               uriVariables, copy(queryParams), headers, parameters, body);
    }
    public TestRequest withQueryParam(@NonNull String parameterName, @NonNull String... value) {
        final Map<String, List<String>> newQueryParams = new LinkedHashMap<>(queryParams);
        // Removing first moves a replaced name to the end of the LinkedHashMap; a plain put would
        // keep its old position.
        newQueryParams.remove(parameterName);
        // A null value makes Lists.of throw; passing no values stores an empty list.
        newQueryParams.put(parameterName, Lists.of(value));
        return withQueryParams(newQueryParams);
    }

    public Map<String, List<String>> getRequestParams() { return copy(this.parameters); }
    public TestRequest withRequestParams(@NonNull Map<String, List<String>> parameters) {
        return new TestRequest(requester, method, uriTemplate,
                               uriVariables, queryParams, headers, copy(parameters), body);
    }
    public TestRequest withRequestParam(@NonNull String parameterName, @NonNull String... value) {
        final Map<String, List<String>> newParameters = new LinkedHashMap<>(parameters);
        newParameters.remove(parameterName);
        newParameters.put(parameterName, Lists.of(value));
        return withRequestParams(newParameters);
    }

    public Map<String, List<String>> getHeaders() { return Headers.unwrap(this.headers); }
    public TestRequest withHeaders(@NonNull Map<String, List<String>> headers) {
        return new TestRequest(requester, method, uriTemplate,
                               uriVariables, queryParams, Headers.wrap(headers), parameters, body);
    }
    /**
     * The remove matters because HeaderName ignores case and put alone keeps the old key's
     * spelling. For example, an existing content-type header replaced through Content-Type ends up
     * spelled Content-Type only because it was removed first. Null values fail in Lists.copy.
     */
    public TestRequest withHeader(@NonNull String headerName, Collection<String> values) {
        final Map<HeaderName, List<String>> newHeaders = Headers.copy(headers);
        newHeaders.remove(HeaderName.wrap(headerName));
        newHeaders.put(HeaderName.wrap(headerName), Lists.copy(values));
        return withCisHeaders(newHeaders);
    }
    public TestRequest withHeader(@NonNull String headerName, @NonNull String... value) {
        return withHeader(headerName, Lists.of(value));
    }

    /**
     * Clones so callers cannot alter the stored bytes; an empty body, the default, is sent as no
     * body by RequestExecutor.
     */
    public byte[] getBody() { return this.body.clone(); }
    public TestRequest withBody(@NonNull byte[] body) {
        return new TestRequest(requester, method, uriTemplate,
                               uriVariables, queryParams, headers, parameters,
                               body.clone()); // clone also the input parameter
    }
    public TestRequest withBody(@NonNull String body) { return withBody(body.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Only sets Content-Type; the body and request parameters stay as they are.
     */
    public TestRequest withFormBody() { return withHeader("Content-Type", "application/x-www-form-urlencoded"); }
    /**
     * Sets Content-Type before the body; an IOException from the mapper propagates unchecked.
     */
    @SneakyThrows(IOException.class)
    public TestRequest withJsonBody(@NonNull Object body) {
        return withHeader("Content-Type", "application/json")
                .withBody(requester.getJsonMapper().toJsonBytes(body));
    }

    /** Convenience method for {@link PeldeTro#execute(TestRequest)} */
    public TestResponse execute() { return requester.execute(this); }

    /**
     * Builds a HashMap, so the order of names in the given map is not kept; each value list
     * becomes an unmodifiable copy.
     */
    private Map<String, List<String>> copy(@NonNull Map<String, List<String>> from) {
        final Map<String, List<String>> copy = new HashMap<>();
        from.forEach((key, values) -> {
            copy.put(key, Lists.copy(values));
        });
        return copy;
    }
    /**
     * Headers.copy keeps insertion order and snapshots each value list.
     */
    private TestRequest withCisHeaders(Map<HeaderName, List<String>> headers) {
        return new TestRequest(requester, method, uriTemplate,
                               uriVariables, queryParams, Headers.copy(headers), parameters, body);
    }

    /**
     * Decodes with the platform default charset; the base64 form is used only if decoding throws.
     */
    @ToString.Include(name = "body")
    private String getBodyString() {
        try {
            return new String(body, 0, body.length);
        } catch (Exception e) {
            return "{base64}" + Base64.getEncoder().encodeToString(body);
        }
    }
}
