/*
 * Checks PeldeTro's request building and response access against an executor lambda that keeps the
 * last RequestData it received and answers 200 with whatever headers the test has put in the
 * shared responseHeaders map. Each test builds a requester, issues a call, then inspects received
 * or the returned TestResponse.
 */
package com.gitlab.peldetro;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

class PeldeTroTest {

    private final AtomicReference<RequestData> received = new AtomicReference<>();
    private final Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
    /**
     * Reads responseHeaders at call time, so headers added after build still appear in the
     * response.
     */
    private final RequestExecutor executor = request -> {
        received.set(request);
        return ResponseData.builder().status(200).headers(responseHeaders).build();
    };

    @Test
    void headerNames() {
        final PeldeTro.Builder builder = new PeldeTro.Builder(executor);
        final Map<String, List<String>> defaults = new LinkedHashMap<>();
        defaults.put("Accept", Lists.of("text/plain"));
        defaults.put("accept", Lists.of("application/json"));
        builder.setDefaultHeaders(defaults);
        final PeldeTro requester = builder.build();
        responseHeaders.put("X-Trace", Lists.of("1"));
        responseHeaders.put("x-trace", Lists.of("2"));

        final TestResponse response = requester.get("/").execute();
        // Default header names differing only in case are joined under the first spelling, with
        // values in insertion order.
        assertThat(received.get().getHeaders())
                .containsExactly(entry("Accept", Lists.of("text/plain", "application/json")));
        assertThat(received.get().getBody()).isNull();
        // Response header lookup ignores case, and both spellings' values come back in the order
        // they were put.
        assertThat(response.getHeaders("X-TRACE")).containsExactly("1", "2");
        assertThat(response.getHeaderFirst("x-Trace")).contains("1");

        requester.get("/").withHeader("ACCEPT", "text/html").execute();
        // A request header replaces the default of the same name in any case, rather than adding
        // to it.
        assertThat(received.get().getHeaders()).containsExactly(entry("ACCEPT", Lists.of("text/html")));
    }

    @Test
    void uri() {
        final PeldeTro requester = new PeldeTro.Builder(executor).build();

        requester.get("/s/{q}").withUriVariable("q", "a b").execute();
        // The variable value is encoded, a space becoming +.
        assertThat(received.get().getUri()).hasToString("/s/a+b");

        // An unbound {q} placeholder is rejected.
        assertThatThrownBy(() -> requester.get("/s/{q}").execute())
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void errorPaths() {
        final TestResponse response = new PeldeTro.Builder(executor).build().get("/").execute();

        // unwrap hands back the executor's ResponseData; any other type fails with a message
        // naming the real class.
        assertThat(response.unwrap(ResponseData.class)).isInstanceOf(ResponseData.class);
        assertThatThrownBy(() -> response.unwrap(String.class))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining(ResponseData.class.getName());
        // No mapper was set, so reading a JSON body fails.
        assertThatThrownBy(() -> response.getJsonBody(String.class))
                .hasMessage("JsonMapper not configured");
        // A null among the varargs values is rejected with its zero-based index, here 2.
        assertThatThrownBy(() -> new PeldeTro.Builder(executor).build().get("/")
                .withQueryParam("k", "a", "b", null))
                .hasMessage("2th element must be non-null");
    }
}
