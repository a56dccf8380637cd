package com.gitlab.peldetro;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Method of execution request.
 */
public interface RequestExecutor {

    /**
     * Execute request.
     *
     * @param requestData data of request.
     * @return response.
     */
    @NonNull
    ResponseData execute(@NonNull RequestData requestData);

    /**
     * Carries out a request; receives the requester so it can read defaults such as the JSON mapper.
     * An empty body is sent as no body; response headers are keyed by lower-case name, and names
     * differing only in case are merged.
     */
    default TestResponse execute(@NonNull PeldeTro requester, @NonNull TestRequest testRequest) {
        final byte[] body = testRequest.getBody();
        final ResponseData response = execute(RequestData.builder()
                                                         .method(testRequest.getMethod())
                                                         .uri(testRequest.getUri())
                                                         .headers(testRequest.getHeaders())
                                                         .queryParams(testRequest.getQueryParams())
                                                         .requestParams(testRequest.getRequestParams())
                                                         .body(body.length == 0 ? null : body)
                                                         .build());
        final Map<String, List<String>> headers = response.getHeaders().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().toLowerCase(Locale.ROOT),
                                          Map.Entry::getValue,
                                          Lists::merge,
                                          LinkedHashMap::new));
        return new TestResponse(response, requester.getJsonMapper(), response.getStatus(),
                                new String(response.getBody(), StandardCharsets.UTF_8),
                                response.getBody(), headers);
    }
}
