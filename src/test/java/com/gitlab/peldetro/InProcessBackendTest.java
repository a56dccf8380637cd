/*
 * Answers PeldeTro requests in memory: the executor routes each call by URI path, gathers
 * parameters from the raw query plus the request's query and request params, records what it saw
 * into the inherited sink, and replies with JSON. One Jackson-backed mapper serves both sides, so
 * bodies the requester writes are read here, and replies written here are read back by the
 * requester.
 */
package com.gitlab.peldetro;

/*
 * Stand-in for a backend under test: an in-process RequestExecutor that serves the echo endpoints
 * PeldeTroAbstractTest calls and records into its sink, wired to a Jackson JsonMapper. A real
 * backend hands in its own executor and mapper the same way.
 */

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

class InProcessBackendTest extends PeldeTroAbstractTest {

    private final JsonMapper jsonMapper = new JacksonJsonMapper();
    /**
     * Setting the mapper here lets tests read JSON bodies; without one the requester reports that
     * no JsonMapper is configured.
     */
    private final PeldeTro requester = new PeldeTro.Builder(new EchoBackend())
            .setJsonMapper(jsonMapper)
            .build();

    @Override
    protected PeldeTro requester() {
        return requester;
    }

    static class JacksonJsonMapper implements JsonMapper {
        private final ObjectMapper objectMapper = new ObjectMapper();

        @Override
        public byte[] toJsonBytes(Object input) throws IOException {
            return objectMapper.writeValueAsBytes(input);
        }

        @Override
        public <T> T fromJson(byte[] inputJson, Class<T> outputType) throws IOException {
            return objectMapper.readValue(inputJson, outputType);
        }

        @Override
        public <T> T fromJson(byte[] inputJson, GenericType<T> outputType) throws IOException {
            // Turns the token's captured Type into a Jackson JavaType so type arguments survive,
            // e.g. List<Dto> is read as a list of Dto rather than of maps.
            return objectMapper.readValue(inputJson, objectMapper.getTypeFactory().constructType(outputType.getType()));
        }
    }

    private class EchoBackend implements RequestExecutor {

        @Override
        @SneakyThrows(IOException.class)
        public ResponseData execute(RequestData request) {
            // OPTIONS is answered before any routing, so it never touches the sink.
            if (request.getMethod().equals("OPTIONS")) {
                return ResponseData.builder().status(200).build();
            }
            final Map<String, List<String>> params = params(request);
            final String path = request.getUri().getPath();
            final byte[] body = request.getBody();
            switch (path) {
                case "/echo-status":
                    // Echoes the first status value as the response code, e.g. ?status=404 yields
                    // a 404 with an empty body.
                    return ResponseData.builder().status(Integer.parseInt(params.get("status").get(0))).build();
                case "/echo-headers":
                    return ResponseData.builder().status(200).headers(request.getHeaders()).build();
                case "/echo-string":
                    return ResponseData.builder().status(200).body(body).build();
                case "/echo-base64":
                    // Reports the raw byte count and its Base64 text, so binary bodies can be
                    // checked through JSON.
                    return json(new Dto(body.length, Base64.getEncoder().encodeToString(body)));
                case "/echo-form":
                    // Only the params are recorded here; number and text come from the first value
                    // of each, whether sent in the query or as form params.
                    sink.setQueryParams(params);
                    return json(new Dto(Integer.parseInt(params.get("number").get(0)), params.get("text").get(0)));
                default: // "/echo", "/echo/{id}" and "/echo-twice"
                    // A missing body yields a null Dto, which is recorded and echoed back as JSON
                    // null.
                    final Dto dto = body == null ? null : jsonMapper.fromJson(body, Dto.class);
                    sink.setMethod(request.getMethod());
                    sink.setUri(path);
                    sink.setBody(dto);
                    sink.setHeaders(request.getHeaders());
                    sink.setQueryParams(params);
                    // HEAD is recorded like the other methods but answered with status 200 and no
                    // body.
                    if (request.getMethod().equals("HEAD")) {
                        return ResponseData.builder().status(200).build();
                    }
                    // /echo-twice wraps the same Dto in a two-element list so list type tokens can
                    // be read back.
                    return json(path.equals("/echo-twice") ? Arrays.asList(dto, dto) : dto);
            }
        }

        /** The URI's own query string decoded, then the query params and the request params. */
        @SneakyThrows(IOException.class)
        private Map<String, List<String>> params(RequestData request) {
            // LinkedHashMap keeps names in first-seen order; sources are merged as URI query, then
            // query params, then request params, and a repeated name is combined with Lists::merge
            // instead of overwritten.
            final Map<String, List<String>> params = new LinkedHashMap<>();
            final String query = request.getUri().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    // Limit 2 keeps any '=' inside the value: x=a=b gives x the value a=b, and a
                    // bare name like flag gets an empty value.
                    final String[] nameValue = pair.split("=", 2);
                    params.merge(URLDecoder.decode(nameValue[0], "UTF-8"),
                                 Lists.of(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : ""),
                                 Lists::merge);
                }
            }
            request.getQueryParams().forEach((name, values) -> params.merge(name, values, Lists::merge));
            request.getRequestParams().forEach((name, values) -> params.merge(name, values, Lists::merge));
            return params;
        }

        private ResponseData json(Object body) throws IOException {
            return ResponseData.builder().status(200).body(jsonMapper.toJsonBytes(body)).build();
        }
    }
}
