/*
 * Abstract JUnit 5 contract test that any RequestExecutor implementation must pass. A subclass
 * supplies the executor through setupExecutor, wired to this instance's EchoService. Each test
 * builds a RequestData with newRequest and runs it through the executor. It then checks two
 * things: the ResponseData the executor returns (status and body), and what the EchoService
 * recorded about the request it received (method, URI, body, headers, params). The listOf and
 * mapOf helpers build the read-only expected values and request maps.
 */
package com.gitlab.peldetro;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.assertj.core.api.AbstractByteArrayAssert;
import org.assertj.core.api.AbstractIntegerAssert;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Abstract test for {@link RequestExecutor}.
 */
public abstract class RequestExecutorAbstractTest {

    /**
     * The field initializer gives each test instance its own EchoService, and the same object is
     * handed to the executor and later queried by the assertions. Its getters therefore describe
     * whatever request the executor delivered to it.
     */
    private final EchoService echoService = new EchoService();
    private RequestExecutor executor;

    /**
     * Implements the setup of an executor
     * @param echoService the echoService to use with all tests
     * @return the request executor to test
     */
    protected abstract RequestExecutor setupExecutor(EchoService echoService);

    /**
     * Setup current request executor before each test method
     */
    @BeforeEach
    void beforeEachRequesterTest() {
        // Runs before every @Test, so each test method uses an executor built by the subclass for
        // this instance's echoService.
        this.executor = setupExecutor(echoService);
    }

    /**
     * HEAD must yield status 200 with an empty body. The echo service records the method and URI
     * but no body, headers or params.
     */
    @Test
    void test_headMethod() {
        ResponseData response = executor.execute(newRequest("HEAD", "/echo").build());

        assertStatus(response)
                .isEqualTo(200);

        assertBody(response)
                .isEmpty();

        assertThat(echoService.getMethod()).as("Method").isEqualTo("HEAD");
        assertThat(echoService.getUri()).as("URI").isEqualTo("/echo");
        assertThat(echoService.getBody()).as("Body not given").isNull();
        assertThat(echoService.getHeaders()).as("Headers").isEmpty();
        assertThat(echoService.getParams()).as("Parameters").isEmpty();
    }

    /**
     * Creates a new {@link RequestData.Builder} with given method and uri already set.
     * @return a new {@link RequestData.Builder}
     */
    public RequestData.Builder newRequest(final String method, final String uri) {
        // URI.create throws IllegalArgumentException on a malformed string, so a bad literal fails
        // the test before any request is sent. Callers may keep chaining the returned builder
        // before build().
        return RequestData.builder()
                .method(method)
                .uri(URI.create(uri));
    }

    /**
     * Assert fluent for status
     * @param response the response to assert
     * @return a new fluent assert
     */
    private AbstractIntegerAssert<?> assertStatus(final ResponseData response) {
        // as() labels the assertion, so a failure message names "Response Status" instead of a
        // bare integer.
        return assertThat(response.getStatus()).as("Response Status");
    }

    /**
     * Assert fluent for response body
     * @param response the response to assert
     * @return a new fluent assert
     */
    private AbstractByteArrayAssert<?> assertBody(final ResponseData response) {
        return assertThat(response.getBody()).as("Response Body");
    }

    /**
     * OPTIONS differs from the other methods. The response is still 200 with an empty body, but
     * the echo service records no method and no URI, both staying null.
     */
    @Test
    void test_optionsMethod() {
        ResponseData response = executor.execute(newRequest("OPTIONS", "/echo").build());

        assertStatus(response)
                .isEqualTo(200);

        assertBody(response)
                .isEmpty();

        assertThat(echoService.getMethod()).as("Method").isNull();
        assertThat(echoService.getUri()).as("URI").isNull();
        assertThat(echoService.getBody()).as("Body not given").isNull();
        assertThat(echoService.getHeaders()).as("Headers").isEmpty();
        assertThat(echoService.getParams()).as("Parameters").isEmpty();
    }

    /**
     * A plain GET with no body, headers or params is expected to reach the echo service unchanged
     * and return an empty 200 response.
     */
    @Test
    void test_getMethod() {
        ResponseData response = executor.execute(newRequest("GET", "/echo").build());

        assertStatus(response)
                .isEqualTo(200);

        assertBody(response)
                .isEmpty();

        assertThat(echoService.getMethod()).as("Method").isEqualTo("GET");
        assertThat(echoService.getUri()).as("URI").isEqualTo("/echo");
        assertThat(echoService.getBody()).as("Body not given").isNull();
        assertThat(echoService.getHeaders()).as("Headers").isEmpty();
        assertThat(echoService.getParams()).as("Parameters").isEmpty();
    }

    /**
     * The response body must echo the request bytes exactly. The expected Content-Length of "11"
     * is the byte count of "delete-body" in ISO-8859-1, which encodes each of its 11 characters as
     * one byte.
     */
    @Test
    void test_deleteMethod() {
        ResponseData response = executor.execute(newRequest("DELETE", "/echo")
                .body("delete-body".getBytes(ISO_8859_1)).build());

        assertStatus(response)
                .isEqualTo(200);

        assertBody(response)
                .isEqualTo("delete-body".getBytes(ISO_8859_1));

        assertThat(echoService.getMethod()).as("Method").isEqualTo("DELETE");
        assertThat(echoService.getUri()).as("URI").isEqualTo("/echo");
        assertThat(echoService.getBody()).as("Body").isEqualTo("delete-body");
        // Header values are lists of strings, so the expected value is wrapped with listOf;
        // containsEntry compares the lists with equals.
        assertThat(echoService.getHeaders()).containsEntry("Content-Length", listOf("11"));
        assertThat(echoService.getParams()).as("Parameters").isEmpty();
    }

    /**
     * Same shape as the DELETE test. "post-body" is 9 characters, so 9 bytes in ISO-8859-1, giving
     * Content-Length "9".
     */
    @Test
    void test_postMethod() {
        ResponseData response = executor.execute(newRequest("POST", "/echo")
                .body("post-body".getBytes(ISO_8859_1)).build());

        assertStatus(response)
                .isEqualTo(200);

        assertBody(response)
                .isEqualTo("post-body".getBytes(ISO_8859_1));

        assertThat(echoService.getMethod()).as("Method").isEqualTo("POST");
        assertThat(echoService.getUri()).as("URI").isEqualTo("/echo");
        assertThat(echoService.getBody()).as("Body").isEqualTo("post-body");
        assertThat(echoService.getHeaders()).containsEntry("Content-Length", listOf("9"));
        assertThat(echoService.getParams()).as("Parameters").isEmpty();
    }

    /**
     * "put-body" is 8 single-byte characters, giving Content-Length "8".
     */
    @Test
    void test_putMethod() {
        ResponseData response = executor.execute(newRequest("PUT", "/echo")
                .body("put-body".getBytes(ISO_8859_1)).build());

        assertStatus(response)
                .isEqualTo(200);

        assertBody(response)
                .isEqualTo("put-body".getBytes(ISO_8859_1));

        assertThat(echoService.getMethod()).as("Method").isEqualTo("PUT");
        assertThat(echoService.getUri()).as("URI").isEqualTo("/echo");
        assertThat(echoService.getBody()).as("Body").isEqualTo("put-body");
        assertThat(echoService.getHeaders()).containsEntry("Content-Length", listOf("8"));
        assertThat(echoService.getParams()).as("Parameters").isEmpty();
    }

    /**
     * "patch-body" is 10 single-byte characters, giving Content-Length "10".
     */
    @Test
    void test_patchMethod() {
        ResponseData response = executor.execute(newRequest("PATCH", "/echo")
                .body("patch-body".getBytes(ISO_8859_1)).build());

        assertStatus(response)
                .isEqualTo(200);

        assertBody(response)
                .isEqualTo("patch-body".getBytes(ISO_8859_1));

        assertThat(echoService.getMethod()).as("Method").isEqualTo("PATCH");
        assertThat(echoService.getUri()).as("URI").isEqualTo("/echo");
        assertThat(echoService.getBody()).as("Body").isEqualTo("patch-body");
        assertThat(echoService.getHeaders()).containsEntry("Content-Length", listOf("10"));
        assertThat(echoService.getParams()).as("Parameters").isEmpty();
    }

    /**
     * The braces and spaces in "{url encode me}" must come back from the echo service unchanged.
     * "numbers" carries three values, which must all arrive in the given order because list
     * equality is order-sensitive.
     */
    @Test
    void test_queryParams() {

        ResponseData response = executor.execute(newRequest("GET", "/echo")
                .queryParams(mapOf(params -> {
                    params.put("key", listOf("{url encode me}"));
                    params.put("numbers", listOf("one", "two", "three"));
                })).build());

        assertStatus(response)
                .isEqualTo(200);

        assertThat(echoService.getParams())
                .containsEntry("key", listOf("{url encode me}"))
                .containsEntry("numbers", listOf("one", "two", "three"));
    }

    /**
     * Request params carry the same data as the query-param test and are checked through the same
     * getParams map. Both routes must therefore produce identical entries at the echo service.
     */
    @Test
    void test_requestParams() {

        ResponseData response = executor.execute(newRequest("GET", "/echo")
                .requestParams(mapOf(params -> {
                    params.put("key", listOf("{url encode me}"));
                    params.put("numbers", listOf("one", "two", "three"));
                })).build());

        assertStatus(response)
                .isEqualTo(200);

        assertThat(echoService.getParams())
                .containsEntry("key", listOf("{url encode me}"))
                .containsEntry("numbers", listOf("one", "two", "three"));
    }

    /**
     * Custom headers must reach the echo service as single-element value lists. Only containsEntry
     * is used, so any extra headers the executor adds do not fail the test.
     */
    @Test
    void test_headers() {

        ResponseData response = executor.execute(newRequest("GET", "/echo")
                .headers(mapOf(headers -> {
                    headers.put("Authorization", listOf("Bearer j.w.t"));
                    headers.put("Origin", listOf("localhost"));
                })).build());

        assertStatus(response)
                .isEqualTo(200);

        assertThat(echoService.getHeaders())
                .containsEntry("Authorization", listOf("Bearer j.w.t"))
                .containsEntry("Origin", listOf("localhost"));
    }

    /**
     * Combines every request feature in one POST. Query params and request params end up in the
     * single getParams map, so "foo" (two values, one needing escaping) and "baz" must both be
     * present side by side.
     */
    @Test
    void test_everythingAtOnce() {

        ResponseData response = executor.execute(newRequest("POST", "/echo")
                .queryParams(mapOf(params -> params.put("foo", listOf("bar", "{escape-me}"))))
                .requestParams(mapOf(params -> params.put("baz", listOf("quux"))))
                .headers(mapOf(headers -> headers.put("Authorization", listOf("Bearer j.w.t"))))
                .body("body was here".getBytes(ISO_8859_1)).build());

        assertStatus(response)
                .isEqualTo(200);

        assertThat(echoService.getMethod()).as("HTTP method").isEqualTo("POST");
        assertThat(echoService.getUri()).as("Path variable id").isEqualTo("/echo");
        assertThat(echoService.getBody()).as("RequestBody").isEqualTo("body was here");
        assertThat(echoService.getHeaders()).as("Headers").containsEntry("Authorization", listOf("Bearer j.w.t"));
        assertThat(echoService.getParams()).as("Query params")
                .containsEntry("foo", listOf("bar", "{escape-me}"))
                .containsEntry("baz", listOf("quux"));
    }

    @SafeVarargs
    private final <E> List<E> listOf(E... els) {
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(els)));
    }

    /**
     * The consumer fills a fresh HashMap, which is then wrapped read-only, letting a filled map be
     * written inline as one expression. A HashMap keeps no key order, so callers only check
     * membership with containsEntry.
     */
    private <K, V> Map<K, V> mapOf(Consumer<Map<K, V>> consumer) {
        Map<K, V> map = new HashMap<>();
        consumer.accept(map);
        return Collections.unmodifiableMap(map);
    }
}
