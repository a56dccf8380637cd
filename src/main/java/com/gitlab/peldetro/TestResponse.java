/*
 * Wraps one HTTP response captured in a test: its status, its body as text and as bytes, its
 * headers and the underlying response object. Assertion methods return this so checks can be
 * chained, and each throws AssertionError on the first mismatch. JSON body reading goes through
 * the optional mapper and turns a parse IOException into an AssertionError. Header lookups
 * lower-case the requested name, so the map given to the constructor must already use lower-case
 * keys.
 */
package com.gitlab.peldetro;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Lombok builds the constructor from the fields in declaration order: raw, jsonMapper, status,
 * body, bodyBytes, headers.
 */
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public final class TestResponse {

    /**
     * Underlying response object, reachable only through unwrap; it may be null.
     */
    private final Object raw;
    /**
     * When null, both getJsonBody overloads fail with a NullPointerException from
     * requireJsonMapper.
     */
    @Nullable
    @Getter(AccessLevel.PACKAGE)
    private final JsonMapper jsonMapper;

    @Getter
    private final int status;
    /**
     * Body as string
     */
    @Getter
    private final String body;
    /**
     * Body as raw bytes
     */
    @Getter
    private final byte[] bodyBytes;
    /**
     * Headers, keyed by lower-case name
     */
    @Getter
    private final Map<String, List<String>> headers;

    /**
     * Gets the wrapped response object, if instance of given class,
     * otherwise throws
     */
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> tClass) {
        // isInstance is false for null, so a null raw reaches the exception, which then reports
        // "null" as the wrapped type.
        if (tClass.isInstance(raw)) {
            return (T) raw;
        }
        throw new IllegalArgumentException("Wrapped response is " + (raw != null ? raw.getClass() : null));
    }

    // HTTP STATUS

    public TestResponse assertStatus(int expectedStatus) {
        // For example, assertStatus(200) on a 404 response gives "expected: <200> but was: <404>".
        if (expectedStatus != getStatus()) {
            throw new AssertionError(String.format("expected: <%s> but was: <%s>", expectedStatus, getStatus()));
        }
        return this;
    }

    public TestResponse assertStatus2xx() {
        // Half-open range: 200 through 299 pass, and 300 fails.
        if (!(getStatus() >= 200 && getStatus() < 300)) {
            throw new AssertionError(String.format("expected: <2XX> but was: <%s>", getStatus()));
        }
        return this;
    }

    public TestResponse assertStatusOk() {
        return assertStatus(200);
    }

    public TestResponse assertStatusCreated() {
        return assertStatus(201);
    }

    public TestResponse assertStatusNoContent() {
        return assertStatus(204);
    }

    public TestResponse assertStatus4xx() {
        if (!(getStatus() >= 400 && getStatus() < 500)) {
            throw new AssertionError(String.format("expected: <4XX> but was: <%s>", getStatus()));
        }
        return this;
    }

    public TestResponse assertStatusBadRequest() {
        return assertStatus(400);
    }

    public TestResponse assertStatusUnauthorized() {
        return assertStatus(401);
    }

    public TestResponse assertStatusForbidden() {
        return assertStatus(403);
    }

    public TestResponse assertStatusNotFound() {
        return assertStatus(404);
    }

    public TestResponse assertStatus5xx() {
        if (!(getStatus() >= 500 && getStatus() < 600)) {
            throw new AssertionError(String.format("expected: <5XX> but was: <%s>", getStatus()));
        }
        return this;
    }

    public TestResponse assertStatusInternalServerError() {
        return assertStatus(500);
    }

    // BODY JSON

    public <T> T getJsonBody(@NonNull Class<T> type) {
        try {
            // Parses bodyBytes, not the body string, so the string form plays no part in JSON
            // reading.
            return requireJsonMapper().fromJson(bodyBytes, type);
        } catch (IOException e) {
            // failedToParse always throws; its generic return type only lets this line compile as
            // a return.
            return failedToParse(type.getSimpleName(), e);
        }
    }

    public <T> T getJsonBody(@NonNull GenericType<T> type) {
        try {
            return requireJsonMapper().fromJson(bodyBytes, type);
        } catch (IOException e) {
            return failedToParse(type.getType().getTypeName(), e);
        }
    }

    private JsonMapper requireJsonMapper() {
        // Runs on every parse, so a missing mapper shows up only when a JSON body is requested.
        return Objects.requireNonNull(jsonMapper, "JsonMapper not configured");
    }

    private <T> T failedToParse(String typeName, IOException e) {
        throw new AssertionError("Expected body of type " + typeName + " but couldn't parse", e);
    }

    // HEADERS

    /**
     * Gets all headers with given name (case-insensitive), never {@code null}
     * (empty list, if no matches)
     */
    public List<String> getHeaders(@NonNull String name) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so "Content-Type"
        // becomes "content-type" even under a Turkish locale.
        return headers.getOrDefault(name.toLowerCase(Locale.ROOT), Lists.of());
    }

    /**
     * Gets the first header with given name (case-insensitive), or empty optional
     * if no matches
     */
    public Optional<String> getHeaderFirst(@NonNull String name) {
        // Takes the first value in the order the list holds them.
        return getHeaders(name).stream().findFirst();
    }
}
