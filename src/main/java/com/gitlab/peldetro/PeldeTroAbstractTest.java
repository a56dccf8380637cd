/*
 * Exercises a PeldeTro requester end to end: each test builds a request from requester(), runs
 * execute(), checks the returned TestResponse, then reads sink to see what the server actually
 * received. The verb tests cover HEAD, OPTIONS, GET, DELETE, POST, PUT and PATCH. Later tests
 * cover default and per-request headers, URI variables, query, request and form parameters, raw
 * byte and string bodies, typed and generic JSON parsing, and the status assertion helpers. Sink
 * is the only state shared between a test and the backend, so every sink assertion depends on the
 * request having completed first.
 */
package com.gitlab.peldetro;

import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.assertj.core.api.SoftAssertions;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

/**
 * Shared contract tests that each concrete subclass runs against its own PeldeTro backend.
 * Assertions read what the server recorded in sink, so the backend's echo endpoints must write
 * every request they receive into this instance.
 */
public abstract class PeldeTroAbstractTest {


    /**
     * The backend fills this while it handles a request, and the tests read it only after
     * execute() returns. Under JUnit Jupiter's default per-method lifecycle each test gets a new
     * instance and so an empty Sink; a shared instance would carry records from one test into the
     * next.
     */
    protected final Sink sink = new Sink();

    /**
     * Called at the start of every request chain, and repeatedly inside the status loops, so each
     * call must give a requester wired to this test's backend and sink.
     */
    protected abstract PeldeTro requester();


    @Test
    void test_head() {

        // Under HTTP a HEAD response carries no body, so getBody() must give an empty string here
        // rather than the JSON null that GET returns below.
        String body = requester().head("/echo")
                .execute()
                .assertStatusOk()
                .getBody();

        assertThat(body).as("body").isEmpty();
        assertThat(sink.getMethod()).as("Method").isEqualTo("HEAD");
        assertThat(sink.getUri()).as("URI").isEqualTo("/echo");
        assertThat(sink.getBody()).as("Body ignored").isNull();
        // The empty header and parameter maps show that a bare request adds nothing the sink
        // records.
        assertThat(sink.getHeaders()).as("Headers").isEmpty();
        assertThat(sink.getQueryParams()).as("Parameters").isEmpty();

    }

    @Test
    void test_options() {

        String body = requester().options("/echo")
                .execute()
                .assertStatusOk()
                .getBody();

        assertThat(body).as("body").isEmpty();
        // For OPTIONS the sink must stay untouched, with method and URI still null, so the backend
        // must answer it without recording anything, unlike the other verbs.
        assertThat(sink.getMethod()).as("Method").isNull();
        assertThat(sink.getUri()).as("URI").isNull();
        assertThat(sink.getBody()).as("Body ignored").isNull();
        assertThat(sink.getHeaders()).as("Headers").isEmpty();
        assertThat(sink.getQueryParams()).as("Parameters").isEmpty();

    }

    @Test
    void test_get() {

        String body = requester()
                .get("/echo")
                .execute()
                .assertStatusOk()
                .getBody();

        // With no request body, the assertion requires the echo to come back as the four-character
        // text "null" rather than an empty body.
        assertThat(body).as("body").isEqualTo("null");
        assertThat(sink.getMethod()).as("Method").isEqualTo("GET");
        assertThat(sink.getUri()).as("URI").isEqualTo("/echo");
        assertThat(sink.getBody()).as("Body ignored").isNull();
        assertThat(sink.getHeaders()).as("Headers").isEmpty();
        assertThat(sink.getQueryParams()).as("Parameters").isEmpty();

    }

    @Test
    void test_delete() {

        String body = requester()
                .delete("/echo")
                .execute()
                .assertStatusOk()
                .getBody();

        assertThat(body).as("body").isEqualTo("null");
        assertThat(sink.getMethod()).as("Method").isEqualTo("DELETE");
        assertThat(sink.getUri()).as("URI").isEqualTo("/echo");
        assertThat(sink.getBody()).as("Body ignored").isNull();
        assertThat(sink.getHeaders()).as("Headers").isEmpty();
        assertThat(sink.getQueryParams()).as("Parameters").isEmpty();

    }

    @Test
    void test_post() {

        Dto dto = new Dto(12, "twelve");
        TestResponse response = requester()
                .post("/echo")
                .withJsonBody(dto)
                .execute()
                .assertStatusOk();

        // This compares raw JSON text, so the field order (number, then text) must match exactly;
        // the next line checks the same body by parsing it instead.
        assertThat(response.getBody()).as("body json").isEqualTo("{\"number\":12,\"text\":\"twelve\"}");
        assertThat(response.getJsonBody(Dto.class)).as("body parsed").isEqualTo(dto);
        assertThat(sink.getMethod()).as("Method").isEqualTo("POST");
        assertThat(sink.getUri()).as("URI").isEqualTo("/echo");
        assertThat(sink.getBody()).as("Body").isEqualTo(dto);
        // containsEntry lets other headers through; only the JSON content type set by withJsonBody
        // is required, as a one-element list.
        assertThat(sink.getHeaders()).containsEntry("Content-Type", Lists.of("application/json"));
        assertThat(sink.getQueryParams()).as("Parameters").isEmpty();

    }

    @Test
    void test_put() {

        Dto dto = new Dto(12, "twelve");
        TestResponse response = requester()
                .put("/echo")
                .withJsonBody(dto)
                .execute()
                .assertStatusOk();

        assertThat(response.getBody()).as("body json").isEqualTo("{\"number\":12,\"text\":\"twelve\"}");
        assertThat(response.getJsonBody(Dto.class)).as("body parsed").isEqualTo(dto);
        assertThat(sink.getMethod()).as("Method").isEqualTo("PUT");
        assertThat(sink.getUri()).as("URI").isEqualTo("/echo");
        assertThat(sink.getBody()).as("Body").isEqualTo(dto);
        assertThat(sink.getHeaders()).containsEntry("Content-Type", Lists.of("application/json"));
        assertThat(sink.getQueryParams()).as("Parameters").isEmpty();

    }

    @Test
    void test_patch() {

        Dto dto = new Dto(12, "twelve");
        TestResponse response = requester()
                .patch("/echo")
                .withJsonBody(dto)
                .execute()
                .assertStatusOk();

        assertThat(response.getBody()).as("body json").isEqualTo("{\"number\":12,\"text\":\"twelve\"}");
        assertThat(response.getJsonBody(Dto.class)).as("body parsed").isEqualTo(dto);
        assertThat(sink.getMethod()).as("Method").isEqualTo("PATCH");
        assertThat(sink.getUri()).as("URI").isEqualTo("/echo");
        assertThat(sink.getBody()).as("Body").isEqualTo(dto);
        assertThat(sink.getHeaders()).containsEntry("Content-Type", Lists.of("application/json"));
        assertThat(sink.getQueryParams()).as("Parameters").isEmpty();

    }

    @Test
    void test_withDefaultHeaders() {

        // LinkedHashMap keeps insertion order, and each header maps to a list so one name can
        // carry several values, as MultiHeader does.
        Map<String, List<String>> defaultHeaders = new LinkedHashMap<>();
        defaultHeaders.put("Authorization", Lists.of("Basic dXNlcm5hbWU6cGFzc3dvcmQK"));
        defaultHeaders.put("RequestId", Lists.of("request:12"));
        defaultHeaders.put("MultiHeader", Lists.of("Override-me", "And-me"));

        // The requester returned by withDefaultHeaders is the one used afterwards, so its defaults
        // apply to the requests it builds.
        PeldeTro requester = requester().withDefaultHeaders(defaultHeaders);

        requester.get("/echo").execute().assertStatusOk();

        assertThat(sink.getHeaders()).containsEntry("Authorization", Lists.of("Basic dXNlcm5hbWU6cGFzc3dvcmQK"));
        assertThat(sink.getHeaders()).containsEntry("RequestId", Lists.of("request:12"));
        // Both values must arrive under the one name, in the order given.
        assertThat(sink.getHeaders()).containsEntry("MultiHeader", Lists.of("Override-me", "And-me"));

    }

    @Test
    void test_withDefaultHeaders_overridable() {

        Map<String, List<String>> defaultHeaders = new LinkedHashMap<>();
        defaultHeaders.put("Authorization", Lists.of("Basic dXNlcm5hbWU6cGFzc3dvcmQK"));
        defaultHeaders.put("RequestId", Lists.of("request:12"));
        defaultHeaders.put("MultiHeader", Lists.of("Override-me", "And-me"));

        PeldeTro requester = requester().withDefaultHeaders(defaultHeaders);

        // A per-request header replaces the whole default list for that name: MultiHeader's two
        // defaults give way to three new values, not five in total.
        requester.get("/echo")
                .withHeader("MultiHeader", "New value", "New second value", "New third value")
                .withHeader("Authorization", "Garbage")
                .execute().assertStatusOk();

        assertThat(sink.getHeaders()).containsEntry("Authorization", Lists.of("Garbage"));
        // RequestId is not overridden, so its default still goes out alongside the overrides.
        assertThat(sink.getHeaders()).containsEntry("RequestId", Lists.of("request:12"));
        assertThat(sink.getHeaders()).containsEntry("MultiHeader", Lists.of("New value", "New second value", "New third value"));

    }

    @Test
    void test_withUriVariable() {

        // Placeholders are filled in the template only: {id} becomes 100 and {query} becomes the
        // literal text {unescaped}. The value passed to withQueryParam keeps its braces because it
        // is not part of the template.
        requester()
                .get("/echo/{id}?key={query}")
                .withQueryParam("another", "{please}")
                .withUriVariable("id", 100)
                .withUriVariable("query", "{unescaped}")
                .execute()
                .assertStatusOk();

        // The sink's URI holds only the path, so the query string is checked separately, through
        // the parameters.
        assertThat(sink.getUri()).isEqualTo("/echo/100");
        assertThat(sink.getQueryParams()).as("com.example.test.requester params")
                .containsEntry("key", Lists.of("{unescaped}"))
                .containsEntry("another", Lists.of("{please}"));

    }

    @Test
    void test_withQueryParams() {

        // The key value contains spaces and braces, so it must be encoded on the way out and
        // decoded by the server to compare equal; numbers sends three values under one name.
        requester()
                .get("/echo")
                .withQueryParam("key", "{url encode me}")
                .withQueryParam("numbers", "one", "two", "three")
                .execute()
                .assertStatusOk();

        assertThat(sink.getQueryParams())
                .containsEntry("key", Lists.of("{url encode me}"))
                .containsEntry("numbers", Lists.of("one", "two", "three"));

    }

    @Test
    void test_withRequestParams() {

        // On a GET, withRequestParam must land in the query string, giving the same sink result as
        // withQueryParam above.
        requester()
                .get("/echo")
                .withRequestParam("key", "{url encode me}")
                .withRequestParam("numbers", "one", "two", "three")
                .execute()
                .assertStatusOk();

        assertThat(sink.getQueryParams())
                .containsEntry("key", Lists.of("{url encode me}"))
                .containsEntry("numbers", Lists.of("one", "two", "three"));

    }

    @Test
    void test_formUrlEncoded() {

        // withFormBody sends the request params as a form body. The /echo-form endpoint maps them
        // onto a Dto, turning the string "20" into the number 20.
        Dto formData = requester()
                .post("/echo-form")
                .withRequestParam("number", "20")
                .withRequestParam("text", "twenty")
                .withFormBody()
                .execute()
                .assertStatusOk()
                .getJsonBody(Dto.class);

        assertThat(formData).as("response body").isEqualTo(new Dto(20, "twenty"));

        // The sink lists form fields among its query params, so both checks pass only if the form
        // body reached the server as request parameters.
        assertThat(sink.getQueryParams()).containsEntry("number", Lists.of("20"));
        assertThat(sink.getQueryParams()).containsEntry("text", Lists.of("twenty"));

    }

    @Test
    void test_bytesBody() {

        // Eight Base64 characters without padding decode to six bytes, which matches the 6
        // expected in the returned Dto next to the same text.
        byte[] body = Base64.getDecoder().decode("deadbeef");

        Dto dto = requester()
                .post("/echo-base64")
                .withBody(body)
                .execute()
                .assertStatusOk()
                .getJsonBody(Dto.class);

        assertThat(dto).as("dto").isEqualTo(new Dto(6, "deadbeef"));

    }

    @Test
    void test_stringBody() {

        // Unlike withJsonBody, this sets the content type by hand next to the raw string body so
        // that the server reads the string as JSON.
        Dto dto = requester()
                .post("/echo")
                .withBody("{\"number\":12,\"text\":\"twelve\"}")
                .withHeader("Content-Type", "application/json")
                .execute()
                .assertStatusOk()
                .getJsonBody(Dto.class);

        assertThat(dto).as("dto").isEqualTo(new Dto(12, "twelve"));

    }

    @Test
    void test_getJsonBody() {

        Dto expectedDto = new Dto(3, "three");

        // The JSON body is sent even on a GET and is echoed back, and getJsonBody maps it to Dto.
        Dto responseBody = requester()
                .get("/echo")
                .withJsonBody(expectedDto)
                .execute()
                .assertStatusOk()
                .getJsonBody(Dto.class);

        assertThat(responseBody).as("Response body").isEqualTo(expectedDto);

    }

    @Test
    void test_getJsonBody_failure() {

        // catchThrowable returns whatever the lambda throws, or null. Because "not-json" cannot
        // map to Dto, the failure must surface from getJsonBody as an AssertionError rather than
        // as a parser exception.
        Throwable thrown = catchThrowable(() -> {

            Dto jsonBody = requester()
                    .get("/echo-string")
                    .withBody("not-json")
                    .execute()
                    .assertStatusOk()
                    .getJsonBody(Dto.class);

        });

        // For a plain class the message names the target by its simple name, Dto.
        assertThat(thrown).isInstanceOf(AssertionError.class)
                .hasMessageContaining("Expected body of type Dto but couldn't parse");

    }

    @Test
    void test_getGenericJsonBody() {

        Dto expectedDto = new Dto(3, "three");

        // The anonymous GenericType subclass keeps List<Dto> available at runtime, so the elements
        // come back as Dto objects. /echo-twice sends the object back twice, which gives a
        // two-element list.
        List<Dto> responseBody = requester()
                .get("/echo-twice")
                .withJsonBody(expectedDto)
                .execute()
                .assertStatusOk()
                .getJsonBody(new GenericType<List<Dto>>() {
                });

        assertThat(responseBody).as("Response body").isEqualTo(Arrays.asList(expectedDto, expectedDto));

    }

    @Test
    void test_getGenericJsonBody_failure() {

        Throwable thrown = catchThrowable(() -> {

            List<Dto> jsonBody = requester()
                    .get("/echo-string")
                    .withBody("not-json")
                    .execute()
                    .assertStatusOk()
                    .getJsonBody(new GenericType<List<Dto>>() {
                    });

        });

        // With a GenericType the message shows the full generic type name instead of the simple
        // name used for a plain class.
        assertThat(thrown).isInstanceOf(AssertionError.class)
                .hasMessageContaining("Expected body of type java.util.List<com.gitlab.peldetro.Dto> but couldn't parse");

    }

    @Test
    void test_everythingAtOnce() {

        Dto dto = new Dto(25, "twenty-five");
        String id = "4567";

        // Combines a path variable, a two-valued query param, a JSON body and a custom header in
        // one request.
        TestResponse response = requester()
                .post("/echo/{id}")
                .withUriVariable("id", id)
                .withQueryParam("foo", "bar", "{escape-me}")
                .withJsonBody(dto)
                .withHeader("CustomHeader", "some-value")
                .execute()
                .assertStatusOk();

        assertThat(response.getJsonBody(Dto.class)).as("Response mapped").isEqualTo(dto);
        assertThat(sink.getMethod()).as("HTTP method").isEqualTo("POST");
        assertThat(sink.getUri()).as("Path variable id").isEqualTo("/echo/4567");
        assertThat(sink.getBody()).as("RequestBody").isEqualTo(dto);
        assertThat(sink.getHeaders()).as("Headers")
                .containsEntry("Content-Type", Lists.of("application/json"));
        // Both values of foo must arrive in order, with the braces of {escape-me} intact after
        // encoding and decoding.
        assertThat(sink.getQueryParams()).as("Query params")
                .containsEntry("foo", Lists.of("bar", "{escape-me}"));

    }

    @Test
    void test_assertStatus() {

        // Pairs the status the server is told to return with the assertion that must accept that
        // status.
        final class Param {

            private final int status;
            private final Consumer<TestResponse> assertMethod;

            public Param(int status, Consumer<TestResponse> assertMethod) {
                this.status = status;
                this.assertMethod = assertMethod;
            }

            public int getStatus() {
                return status;
            }

            public Consumer<TestResponse> getAssertMethod() {
                return assertMethod;
            }

            @Override
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof Param)) return false;
                final Param other = (Param) o;
                if (getStatus() != other.getStatus()) return false;
                final Object this$assertMethod = getAssertMethod();
                final Object other$assertMethod = other.getAssertMethod();
                if (this$assertMethod == null ? other$assertMethod != null : !this$assertMethod.equals(other$assertMethod))
                    return false;
                return true;
            }

            @Override
            public int hashCode() {
                // Combines the fields with the multiplier 59 and uses 43 for a null field. For
                // status 200 the result goes 1*59+200 = 259, then 259*59 plus the method
                // reference's hash.
                final int PRIME = 59;
                int result = 1;
                result = result * PRIME + getStatus();
                final Object $assertMethod = getAssertMethod();
                result = result * PRIME + ($assertMethod == null ? 43 : $assertMethod.hashCode());
                return result;
            }

            @Override
            public String toString() {
                return "Param(status=" + getStatus() + ", assertMethod=" + getAssertMethod() + ")";
            }

        }

        // assertSoftly collects every failure and reports them all together after the loop, so one
        // broken status helper does not hide the rest.
        SoftAssertions.assertSoftly(softly -> {
            Arrays.asList(
                    new Param(200, TestResponse::assertStatusOk),
                    new Param(201, TestResponse::assertStatusCreated),
                    new Param(204, TestResponse::assertStatusNoContent),
                    new Param(200, TestResponse::assertStatus2xx),
                    new Param(201, TestResponse::assertStatus2xx),
                    new Param(204, TestResponse::assertStatus2xx),
                    new Param(400, TestResponse::assertStatusBadRequest),
                    new Param(401, TestResponse::assertStatusUnauthorized),
                    new Param(403, TestResponse::assertStatusForbidden),
                    new Param(404, TestResponse::assertStatusNotFound),
                    new Param(400, TestResponse::assertStatus4xx),
                    new Param(401, TestResponse::assertStatus4xx),
                    new Param(403, TestResponse::assertStatus4xx),
                    new Param(404, TestResponse::assertStatus4xx),
                    new Param(500, TestResponse::assertStatusInternalServerError),
                    new Param(500, TestResponse::assertStatus5xx)
            ).forEach(param -> {

                // The wanted status goes straight into the query string. No assertStatusOk
                // follows, so execute() must return a TestResponse even for 4xx and 5xx responses.
                TestResponse response = requester()
                        .get("/echo-status?status=" + param.status)
                        .execute();

                // Passes only when the helper throws nothing for its matching status; each range
                // helper is checked against every code listed for it.
                softly.assertThatCode(() -> param.assertMethod.accept(response))
                        .doesNotThrowAnyException();
            });
        });

    }

    @Test
    void test_getHeaders() {

        // Foo is sent with two values and Bar with one.
        TestResponse response = requester()
                .get("/echo-headers")
                .withHeader("Foo", "1", "one")
                .withHeader("Bar", "2")
                .execute()
                .assertStatusOk();

        // getHeaderFirst gives the first value of Foo, and getHeaders returns every value in the
        // order it was sent.
        assertThat(response.getHeaderFirst("Foo")).as("Header 'Foo' first").contains("1");
        assertThat(response.getHeaders("Foo")).as("Header 'Foo'").isEqualTo(Lists.of("1", "one"));
        assertThat(response.getHeaders("Bar")).as("Header 'Bar'").isEqualTo(Lists.of("2"));

    }

    @Test
    void test_assertStatus_failure() {

        // Like the Param above, plus the text that the failure message must contain.
        final class Param {

            private final int status;
            private final Consumer<TestResponse> assertMethod;
            private final String message;

            public Param(int status, Consumer<TestResponse> assertMethod, String message) {
                this.status = status;
                this.assertMethod = assertMethod;
                this.message = message;
            }

            public int getStatus() {
                return status;
            }

            public Consumer<TestResponse> getAssertMethod() {
                return assertMethod;
            }

            public String getMessage() {
                return message;
            }

            @Override
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof Param)) return false;
                final Param other = (Param) o;
                if (getStatus() != other.getStatus()) return false;
                final Object this$assertMethod = getAssertMethod();
                final Object other$assertMethod = other.getAssertMethod();
                if (this$assertMethod == null ? other$assertMethod != null
                        : !this$assertMethod.equals(other$assertMethod)) return false;
                final Object this$message = getMessage();
                final Object other$message = other.getMessage();
                if (this$message == null ? other$message != null : !this$message.equals(other$message))
                    return false;
                return true;
            }

            @Override
            public int hashCode() {
                // Same 59 and 43 scheme, with the message folded in as a third step.
                final int PRIME = 59;
                int result = 1;
                result = result * PRIME + getStatus();
                final Object $assertMethod = getAssertMethod();
                result = result * PRIME + ($assertMethod == null ? 43 : $assertMethod.hashCode());
                final Object $message = getMessage();
                result = result * PRIME + ($message == null ? 43 : $message.hashCode());
                return result;
            }

            @Override
            public String toString() {
                return "Param(status=" + getStatus() + ", assertMethod=" + getAssertMethod() + ", message=" + getMessage() + ")";
            }

        }

        SoftAssertions.assertSoftly(softly -> {
            // Each pair is a mismatch. The messages take the form expected: <want> but was: <got>,
            // with ranges written as 2XX, 4XX or 5XX.
            Arrays.asList(
                    new Param(200, resp -> resp.assertStatus(300), "expected: <300> but was: <200>"),
                    new Param(200, TestResponse::assertStatus4xx, "expected: <4XX> but was: <200>"),
                    new Param(200, TestResponse::assertStatus5xx, "expected: <5XX> but was: <200>"),
                    new Param(200, TestResponse::assertStatusCreated, "expected: <201> but was: <200>"),
                    new Param(404, TestResponse::assertStatus2xx, "expected: <2XX> but was: <404>")
            ).forEach(param -> {

                TestResponse response = requester()
                        .get("/echo-status?status=" + param.status)
                        .execute();

                // The soft assertion fails if the helper throws nothing, throws something other
                // than AssertionError, or gives a message that lacks the expected text.
                softly.assertThatCode(() -> param.assertMethod.accept(response))
                        .isInstanceOf(AssertionError.class)
                        .hasMessageContaining(param.message);

            });
        });

    }

}
