/*
 * Checks how RequestBuilder turns an API call into an OkHttp request and reads a response body,
 * and how an EncryptedVault header list replaces names. Requests are only built and inspected, and
 * responses are assembled locally by a helper, so no network is used.
 */
package app.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;

import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;

public class RequestBuilderTest {
    private static final String BASE = "https://api.rentals.example/api/index.php";

    @Test
    public void apiRequestsAreHttpsWithTheirHeadersAndBody() throws Exception {
        // Both a plain-HTTP address and text that is not a URL must be refused with the same
        // ApiException message before any request is built.
        for (String base : new String[]{"http://api.rentals.example/api/index.php", "not a url"}) {
            try {
                RequestBuilder.newApiRequest("GET", "/records", null, null, base, "", "id", EventListener.NONE);
                fail(base);
            } catch (ApiException refused) {
                assertEquals("Use a secure HTTPS backend address", refused.getMessage());
            }
        }
        EventListener listener = new NetworkEventLogger();
        // The middle dot in the note makes the UTF-8 byte count differ from the character count,
        // so the length check below proves the body is sized in bytes.
        Request post = RequestBuilder.newApiRequest("POST", "/payments", new JSONObject().put("note", "Ksh·"), "key-1", BASE, "tok", "id-1", listener);
        assertEquals(BASE + "/payments", post.url().toString());
        assertEquals("application/json", post.header("Accept"));
        assertEquals("no-store", post.header("Cache-Control"));
        assertEquals("id-1", post.header("X-Client-Request-ID"));
        assertEquals("Bearer tok", post.header("Authorization"));
        assertEquals("key-1", post.header("Idempotency-Key"));
        // The JSON text is 15 characters but 16 UTF-8 bytes, because the dot takes two bytes.
        assertEquals("{\"note\":\"Ksh·\"}".getBytes("UTF-8").length, post.body().contentLength());
        assertEquals("application/json; charset=utf-8", post.body().contentType().toString());
        // The listener is attached as a request tag keyed by EventListener.class, so it can be
        // fetched back by that class.
        assertSame(listener, post.tag(EventListener.class));
        // A PATCH with no JSON still gets an empty body of length 0. An empty token leaves out
        // Authorization, and a null key leaves out Idempotency-Key.
        Request empty = RequestBuilder.newApiRequest("PATCH", "/x", null, null, BASE, "", "id-2", listener);
        assertEquals(0, empty.body().contentLength());
        assertNull(empty.header("Authorization"));
        assertNull(empty.header("Idempotency-Key"));
        // A GET with no JSON has no body at all, unlike the PATCH above.
        assertNull(RequestBuilder.newApiRequest("GET", "/x", null, null, BASE, "tok", "id-3", listener).body());
    }

    /**
     * Builds a minimal 200 response around raw bytes with no media type, enough for readBody.
     */
    private static Response response(byte[] body) {
        return new Response.Builder().request(new Request.Builder().url(BASE).build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(body, null)).build();
    }

    @Test
    public void responseBodiesAreCappedAtTenMillionBytes() throws Exception {
        assertEquals("{\"a\":\"é\"}", RequestBuilder.readBody(response("{\"a\":\"é\"}".getBytes("UTF-8"))));
        // Exactly ten million zero bytes are accepted and decode to ten million characters. One
        // byte more is refused with an ApiException whose code is 0.
        assertEquals(10_000_000, RequestBuilder.readBody(response(new byte[10_000_000])).length());
        try {
            RequestBuilder.readBody(response(new byte[10_000_001]));
            fail();
        } catch (ApiException tooLarge) {
            assertEquals(0, tooLarge.code);
        }
    }

    @Test
    public void headerListReplacesNamesIgnoringCase() {
        EncryptedVault headers = new EncryptedVault(3);
        headers.addParam("Accept", " text/plain ");
        headers.addParam("X-A", "1");
        headers.addParam("accept", "json");
        // The removal ignores case, so both Accept entries go, and the re-added Accept lands after
        // X-A.
        headers.removeParams("ACCEPT");
        headers.addParam("Accept", "application/json");
        Headers built = headers.toHeaders();
        assertEquals(Arrays.asList("X-A", "Accept"), Arrays.asList(built.name(0), built.name(1)));
        assertEquals("application/json", built.get("accept"));
        headers.addParam("Y", " spaced ");
        // Values are trimmed when the Headers are built.
        assertEquals("spaced", headers.toHeaders().get("Y"));
    }
}
