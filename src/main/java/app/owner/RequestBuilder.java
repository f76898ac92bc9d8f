/*
 * Builds and checks outgoing JSON API requests and reads their text responses. newApiRequest joins
 * the base URL and path, parses the address and rejects it when parsing fails or it is not
 * HTTPS. It then fills a fresh builder with fixed headers, optional bearer and idempotency headers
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

import app.pribeto.RentDocuments;
import checks.Checks;

import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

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
     * The defaults are method GET, an empty insertion-ordered tag map and an EncryptedVault made
     * with 3 as the header list; build and addHeader cast these fields back to those types, so the
     * fields must keep them.
     */
    public RequestBuilder() {
        this.tags = new LinkedHashMap<>();
        this.method = "GET";
        this.headers = new EncryptedVault(3);
    }

    // Creates an instance without the builder defaults.
    public RequestBuilder(int i) {
    }

    /**
     * Returns an empty string when the response has no body. Otherwise it reads 4096-byte
     * chunks and decodes the whole buffer as UTF-8 only at the end, so a multi-byte character
     * split across two chunks still decodes correctly.
     */
    public static String readBody(Response response) throws ApiException, IOException {
        ResponseBody body = response.body();
        if (body == null) {
            return "";
        }
        try (InputStream input = body.byteStream()) {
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
    public static Request newApiRequest(String method, String path, JSONObject payload, String idempotencyKey, String baseUrl, String authHeader, String requestId, EventListener tag) throws ApiException, EOFException {
        String url = baseUrl + path;
        Checks.checkNotNullParameter(url, "<this>");
        RequestBody bodyRequest = null;
        HttpUrl httpUrl = null;
        // A parse failure leaves httpUrl null, so a malformed address and one that is not HTTPS
        // both end in the same ApiException.
        try {
            httpUrl = HttpUrl.get(url);
        } catch (IllegalArgumentException ignored) {
            // Invalid URL handled by null http_url check below
        }
        if (httpUrl == null || !httpUrl.isHttps()) {
            throw new ApiException(0, "Use a secure HTTPS backend address");
        }

        RequestBuilder builder = new RequestBuilder();
        builder.url = httpUrl;
        if (((LinkedHashMap) builder.tags).isEmpty()) {
            builder.tags = new LinkedHashMap<>();
        }
        Map tagMap = (LinkedHashMap) builder.tags;
        Object tagValue = EventListener.class.cast(tag);
        Checks.checkNotNull(tagValue);
        // The tag is stored under EventListener.class as its key, so a request carries at most one
        // EventListener.
        tagMap.put(EventListener.class, tagValue);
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
            MediaType contentType = MediaType.get("application/json; charset=utf-8");
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            Checks.checkNotNullParameter(bytes, "content");
            bodyRequest = RequestBody.create(bytes, contentType);
        }
        // setMethod refuses POST, PUT and PATCH without a body, so these methods get an empty body
        // when no payload is given; GET or DELETE without a payload keep a null body.
        if (bodyRequest == null
                && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
            MediaType contentType = MediaType.get("application/json; charset=utf-8");
            byte[] empty = new byte[0];
            bodyRequest = RequestBody.create(empty, contentType);
        }

        builder.setMethod(method, bodyRequest);
        return builder.build();
    }

    /**
     * Throws IllegalStateException when url was never set. An empty tag map is replaced by
     * an empty map, and a non-empty one is copied into an unmodifiable map, so later changes to this
     * builder's tags don't reach the built request.
     */
    public Request build() {
        if (url == null) {
            throw new IllegalStateException("url == null");
        } else {
            Headers builtHeaders = ((EncryptedVault) headers).toHeaders();
            Map tagMap = (LinkedHashMap) tags;
            Checks.checkNotNullParameter(tagMap, "<this>");
            Map immutableTags = tagMap.isEmpty()
                    ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap(tagMap));
            Checks.checkNotNullExpressionValue(immutableTags, "{\n    Collections.unmodi\u2026(LinkedHashMap(this))\n  }");
            return new Request((HttpUrl) url, method, builtHeaders, (RequestBody) body, immutableTags);
        }
    }

    /**
     * Removes every existing value for the name before adding the new one, so a second call with
     * the same name replaces instead of appending. The name and value go through Headers.of's checks before the
     * header list is touched.
     */
    public void addHeader(String name, String value) {
        Checks.checkNotNullParameter(value, "value");
        EncryptedVault headerList = (EncryptedVault) headers;
        Headers.of(name, value);
        headerList.removeParams(name);
        headerList.addParam(name, value);
    }

    /**
     * Rejects an empty method, a null body for POST, PUT, PATCH, PROPPATCH or REPORT, and a
     * non-null body when RentDocuments.allowsRequestBody returns false. The fields change only after all checks pass, so a
     * failed call leaves the builder unchanged.
     */
    public void setMethod(String newMethod, RequestBody newBody) {
        Checks.checkNotNullParameter(newMethod, "method");
        if (newMethod.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        if (newBody == null) {
            if (newMethod.equals("POST")
                    || newMethod.equals("PUT")
                    || newMethod.equals("PATCH")
                    || newMethod.equals("PROPPATCH")
                    || newMethod.equals("REPORT")) {
                throw new IllegalArgumentException("method " + newMethod + " must have a request body.");
            }
        } else if (!RentDocuments.allowsRequestBody(newMethod)) {
            throw new IllegalArgumentException("method " + newMethod + " must not have a request body.");
        }
        method = newMethod;
        body = newBody;
    }

    // In the client role, method, tags and url hold the client's settings and its executor.
    public void enqueue(String requestMethod, String path, JSONObject payload, String idempotencyKey, ResultCallback callback) {
        // The task receives this object, the call details, the base URL read from method and the
        // token read from tags. It runs on the executor held in url, so enqueue returns without
        // waiting for it.
        String baseUrl = method;
        String token = (String) tags;
        RequestTask task = new RequestTask(this, requestMethod, path, payload, idempotencyKey, baseUrl, token, callback);
        ((ExecutorService) url).execute(task);
    }

}
