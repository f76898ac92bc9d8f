/*
 * Builds and checks outgoing JSON API requests and reads their text responses. newApiRequest joins
 * the base URL and path, parses the address and rejects it when parsing fails or its i flag is
 * false. It then fills a fresh builder with fixed headers, optional bearer and idempotency headers
 * and a UTF-8 JSON body, and finishes through setMethod and build. readBody streams a response
 * body into a string under a size cap. The same class also acts as an API client, where enqueue
 * reads its fields as client settings and passes the work to an executor.
 */
package app.owner;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class RequestBuilder {
    /**
     * Upper bound on a text response in bytes; readBody fails once the running total would pass
     * it.
     */
    private static final int MAX_TEXT_RESPONSE_BYTES = 10_000_000;

    public String method;

    public Object headers;

    public Object url;

    public Object body;

    public Serializable tags;

    /**
     * The defaults are method GET, an empty insertion-ordered tag map and a HeaderBuilder made
     * with 3; build and addHeader cast these fields back to those types, so the fields must keep
     * them.
     */
    public RequestBuilder() {
        this.tags = new LinkedHashMap<>();
        this.method = "GET";
        this.headers = new HeaderBuilder(3);
    }

    // Creates an instance without the builder defaults.
    public RequestBuilder(int i) {
    }

    /**
     * Returns an empty string when the response's g field is null. Otherwise it reads 4096-byte
     * chunks and decodes the whole buffer as UTF-8 only at the end, so a multi-byte character
     * split across two chunks still decodes correctly.
     */
    public static String readBody(l.z_2 response) throws ApiException, IOException {
        l.A body = response.g;
        if (body == null) {
            return "";
        }
        try (InputStream input = body.g().d()) {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The check runs before the write, so exactly 10,000,000 bytes pass. With
                    // 9,998,000 bytes held and a 4,096-byte read, the total of 10,002,096 fails
                    // and none of that chunk is kept.
                    if (output.size() + read > MAX_TEXT_RESPONSE_BYTES) {
                        throw new ApiException(0, "We couldn’t load this information. Please try again later.");
                    }
                    output.write(chunk, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        }
    }

    /**
     * The base URL and path are joined as plain strings. authHeader must be non-null because
     * isEmpty is called on it, while payload and idempotencyKey may be null.
     */
    public static l.w newApiRequest(String method, String path, JSONObject payload, String idempotencyKey, String baseUrl, String authHeader, String requestId, RequestTag tag) throws ApiException, EOFException {
        String url = baseUrl + path;
        h.b_2.e(url, "<this>");
        l.x_2 bodyRequest = null;
        l.q_2 httpUrl = null;
        // A parse failure leaves httpUrl null, so a malformed address and one that fails the i
        // check both end in the same ApiException.
        try {
            l.p_2 p = new l.p_2();
            p.d(null, url);
            httpUrl = p.a();
        } catch (IllegalArgumentException ignored) {
            // Invalid URL handled by null http_url check below
        }
        if (httpUrl == null || !httpUrl.i) {
            throw new ApiException(0, "Use a secure HTTPS backend address");
        }

        RequestBuilder builder = new RequestBuilder();
        builder.url = httpUrl;
        if (((LinkedHashMap) builder.tags).isEmpty()) {
            builder.tags = new LinkedHashMap<>();
        }
        Map tagMap = (LinkedHashMap) builder.tags;
        Object tagValue = RequestTag.class.cast(tag);
        h.b_2.b(tagValue);
        // The tag is stored under RequestTag.class as its key, so a request carries at most one
        // RequestTag.
        tagMap.put(RequestTag.class, tagValue);
        // Every header goes through addHeader, which replaces any earlier value with the same
        // name.
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Cache-Control", "no-store");
        builder.addHeader("User-Agent", "Tenancy Desk/1.22.0 Android");
        builder.addHeader("X-Client-Request-ID", requestId);
        // An empty token means no Authorization header at all, rather than a bare "Bearer " value.
        if (!authHeader.isEmpty()) {
            builder.addHeader("Authorization", "Bearer " + authHeader);
        }
        if (idempotencyKey != null) {
            builder.addHeader("Idempotency-Key", idempotencyKey);
        }

        // The payload is serialised to UTF-8, and its byte length, not its character count, is
        // passed as the body length.
        if (payload != null) {
            l.s_2 contentType = l.s_2.a();
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            h.b_2.e(bytes, "content");
            m.b_2.c(bytes.length, 0, bytes.length);
            bodyRequest = new l.x_2(contentType, bytes.length, bytes);
        }
        // setMethod refuses POST, PUT and PATCH without a body, so these methods get an empty body
        // when no payload is given; GET or DELETE without a payload keep a null body.
        if (bodyRequest == null
                && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
            l.s_2 contentType = l.s_2.a();
            byte[] empty = new byte[0];
            long zero = 0;
            m.b_2.c(zero, zero, zero);
            bodyRequest = new l.x_2(contentType, 0, empty);
        }

        builder.setMethod(method, bodyRequest);
        return builder.build();
    }

    /**
     * Throws IllegalStateException when url was never set. An empty tag map is replaced by
     * c.m_2.a, and a non-empty one is copied into an unmodifiable map, so later changes to this
     * builder's tags don't reach the built request.
     */
    public l.w build() {
        l.q_2 url_l = (l.q_2) url;
        if (url_l == null) {
            throw new IllegalStateException("url == null");
        } else {
            String method_l = method;
            l.o_2 headers_l = ((HeaderBuilder) headers).build();
            l.x_2 body_l = (l.x_2) body;
            Map tags_l = (LinkedHashMap) tags;
            byte[] bytes = m.b_2.a;
            h.b_2.e(tags_l, "<this>");
            Map immutableTags = tags_l.isEmpty()
                    ? c.m_2.a
                    : Collections.unmodifiableMap(new LinkedHashMap(tags_l));
            h.b_2.d(immutableTags, "{\n    Collections.unmodi\u2026(LinkedHashMap(this))\n  }");
            return new l.w(url_l, method_l, headers_l, body_l, immutableTags);
        }
    }

    /**
     * Removes every existing value for the name before adding the new one, so a second call with
     * the same name replaces instead of appending. The name and value go through l.c_2 before the
     * header list is touched.
     */
    public void addHeader(String name, String value) {
        h.b_2.e(value, "value");
        HeaderBuilder headers_l = (HeaderBuilder) headers;
        headers_l.getClass();
        l.c_2.a(name);
        l.c_2.b(value, name);
        headers_l.removeParams(name);
        headers_l.addParam(name, value);
    }

    /**
     * Rejects an empty method, a null body for POST, PUT, PATCH, PROPPATCH or REPORT, and a
     * non-null body when t.d_2.m returns false. The fields change only after all checks pass, so a
     * failed call leaves the builder unchanged.
     */
    public void setMethod(String method_l, l.x_2 body_l) {
        h.b_2.e(method_l, "method");
        if (method_l.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        if (body_l == null) {
            if (method_l.equals("POST")
                    || method_l.equals("PUT")
                    || method_l.equals("PATCH")
                    || method_l.equals("PROPPATCH")
                    || method_l.equals("REPORT")) {
                String str3 = "method " + method_l + " must have a request body.";
                throw new IllegalArgumentException(str3.toString());
            }
        } else if (!t.d_2.m(method_l)) {
            String str4 = "method " + method_l + " must not have a request body.";
            throw new IllegalArgumentException(str4.toString());
        }
        method = method_l;
        body = body_l;
    }

    // In the client role, method, tags and url hold the client's settings and its executor.
    public void enqueue(String requestMethod, String path, JSONObject payload, String idempotencyKey, ApiCallback callback) {
        // The task receives this object, the call details, the base URL read from method and the
        // token read from tags. It runs on the executor held in url, so enqueue returns without
        // waiting for it.
        String baseUrl = method;
        String token = (String) tags;
        RequestTask task = new RequestTask(this, requestMethod, path, payload, idempotencyKey, baseUrl, token, callback);
        ((ExecutorService) url).execute(task);
    }

}
