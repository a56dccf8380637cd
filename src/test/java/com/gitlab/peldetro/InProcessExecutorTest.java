package com.gitlab.peldetro;

/*
 * Stand-in for an executor and the echo server behind it: an in-process RequestExecutor that
 * records each request into the EchoService and echoes the body. A real executor sends the
 * request over HTTP to a server that does the same.
 */

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class InProcessExecutorTest extends RequestExecutorAbstractTest {

    @Override
    protected RequestExecutor setupExecutor(EchoService echoService) {
        return request -> {
            if (request.getMethod().equals("OPTIONS")) {
                return ResponseData.builder().status(200).build();
            }
            final byte[] body = request.getBody();
            // Copied so that adding Content-Length leaves the request's map alone; the request's
            // map may be the read-only empty default.
            final Map<String, List<String>> headers = new LinkedHashMap<>(request.getHeaders());
            final Map<String, List<String>> params = new LinkedHashMap<>(request.getQueryParams());
            // Request params are merged after query params, so a name found in both lists the
            // query values first.
            request.getRequestParams().forEach((name, values) -> params.merge(name, values, Lists::merge));
            if (body != null) {
                // Content-Length is added only when a body is present.
                headers.put("Content-Length", Lists.of(String.valueOf(body.length)));
                // ISO-8859-1 maps each byte to one char, so any byte sequence fits into the
                // string.
                echoService.setBody(new String(body, ISO_8859_1));
            }
            echoService.setMethod(request.getMethod());
            echoService.setUri(request.getUri().getPath());
            echoService.setHeaders(headers);
            echoService.setParams(params);
            // A null body is echoed as a zero-length array.
            return ResponseData.builder().status(200).body(body == null ? new byte[0] : body).build();
        };
    }
}
