/*
 * Covers RentDocuments helpers one at a time: trie encoding, taking expired nodes off the shared
 * TimeoutNode list, host canonicalisation, radix and progression checks, case-folded character
 * comparison, which methods may carry a body, and mapping HTTP errors to user messages.
 */
package app.pribeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import buffers.TimeoutNode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import okio.Buffer;
import okio.ByteString;

import org.junit.Test;

public class LibraryTest {
    @Test
    public void encodeTrieWritesTheWorkedExample() throws Exception {
        Buffer buffer = new Buffer();
        // Two sorted entries that share the first byte, with values 0 and 1.
        ArrayList<ByteString> entries = new ArrayList<>(Arrays.asList(ByteString.of("ab".getBytes()), ByteString.of("ac".getBytes())));
        RentDocuments.encodeTrie(0, buffer, 0, entries, 0, 2, new ArrayList<>(Arrays.asList(0, 1)));
        // ISO-8859-1 maps each byte to one character and back unchanged, so this recovers the raw
        // bytes. ByteBuffer then reads them as big-endian 32-bit ints.
        ByteBuffer ints = ByteBuffer.wrap(buffer.readString(buffer.size(), StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1));
        int[] written = new int[ints.remaining() / 4];
        for (int i = 0; i < written.length; i++) written[i] = ints.getInt();
        // The shared byte 97 appears once, the second bytes 98 and 99 come together later, and the
        // supplied values 0 and 1 end the array.
        assertEquals(Arrays.toString(new int[]{-1, -1, 97, -4, 2, -1, 98, 99, 0, 1}), Arrays.toString(written));
    }

    @Test
    public void expiredNodeIsUnlinkedAndAnEarlyOneWaits() throws Exception {
        // The list head is static and shared, so the test holds TimeoutNode.lock while replacing
        // it, and releases the lock in finally.
        TimeoutNode.lock.lock();
        try {
            TimeoutNode.head = new TimeoutNode();
            TimeoutNode due = new TimeoutNode();
            TimeoutNode later = new TimeoutNode();
            // One node is already past due by a nanosecond, and the next is 20 ms (20,000,000 ns)
            // ahead.
            due.timeoutAt = System.nanoTime() - 1;
            later.timeoutAt = System.nanoTime() + 20_000_000L;
            TimeoutNode.head.next = due;
            due.next = later;
            // The due node is returned, unlinked from the head, and its own next is cleared.
            assertSame(due, RentDocuments.takeExpiredNode());
            assertNull(due.next);
            assertSame(later, TimeoutNode.head.next);
            // When the first node is not yet due, null comes back and the node stays linked.
            assertNull(RentDocuments.takeExpiredNode());
            assertSame(later, TimeoutNode.head.next);
        } finally {
            TimeoutNode.lock.unlock();
        }
    }

    @Test
    public void hostsAreWrittenInCanonicalForm() throws Exception {
        // Brackets are stripped, hex is lower-cased, the longest zero run becomes "::", and an
        // IPv4-mapped address becomes plain dotted IPv4.
        assertEquals("::1", RentDocuments.canonicalHost("[::1]"));
        assertEquals("2001:db8::1", RentDocuments.canonicalHost("2001:DB8:0:0:0:0:0:1"));
        assertEquals("1.2.3.4", RentDocuments.canonicalHost("::ffff:1.2.3.4"));
        // The trailing run of five zero groups is compressed, not the lone zero in the second
        // group.
        assertEquals("1:0:2::", RentDocuments.canonicalHost("1:0:2:0:0:0:0:0"));
        assertEquals("www.example.com", RentDocuments.canonicalHost("WWW.Example.COM"));
        // Refused, in order: a space, empty text, two "::" gaps, a five-digit group, nine groups,
        // and a leading zero in an embedded IPv4 part.
        for (String bad : new String[]{"a b", "", "1::2::3", "12345::", "1:2:3:4:5:6:7:8:9", "::ffff:01.2.3.4"}) {
            assertNull(bad, RentDocuments.canonicalHost(bad));
        }
    }

    @Test
    public void radixProgressionCaseAndBodyRules() {
        RentDocuments.checkRadix(2);
        RentDocuments.checkRadix(36);
        try {
            RentDocuments.checkRadix(37);
            fail();
        } catch (IllegalArgumentException refused) {
            assertEquals("radix 37 was not in valid range 2..36 step 1", refused.getMessage());
        }
        // Worked: -7 stepping by 4 gives -7, -3, 1, 5, 9, and 13 would pass 10. 7 stepping by -5
        // gives 7, 2, -3, -8. When start equals end, start itself is returned.
        assertEquals(9, RentDocuments.lastInProgression(0, 10, 3));
        assertEquals(9, RentDocuments.lastInProgression(-7, 10, 4));
        assertEquals(1, RentDocuments.lastInProgression(10, 0, -3));
        assertEquals(-8, RentDocuments.lastInProgression(7, -10, -5));
        assertEquals(5, RentDocuments.lastInProgression(5, 5, -2));
        try {
            RentDocuments.lastInProgression(0, 10, 0);
            fail();
        } catch (IllegalArgumentException refused) {
            assertEquals("Step is zero.", refused.getMessage());
        }
        // The third argument switches case folding on or off.
        assertTrue(RentDocuments.charsEqualIgnoreCase('k', 'K', true));
        assertFalse(RentDocuments.charsEqualIgnoreCase('k', 'K', false));
        assertFalse(RentDocuments.charsEqualIgnoreCase('k', 'x', true));
        assertFalse(RentDocuments.allowsRequestBody("GET"));
        assertFalse(RentDocuments.allowsRequestBody("HEAD"));
        // The GET/HEAD check is case-sensitive, so lower-case "get" is allowed a body.
        assertTrue(RentDocuments.allowsRequestBody("get"));
        assertTrue(RentDocuments.allowsRequestBody("PATCH"));
    }

    @Test
    public void errorsBecomeTheMessagesShown() {
        // The same status gives different messages by path: a 502 on the SMS reset request gets
        // the code advice, while a 500 elsewhere gets the generic outage text.
        assertEquals("We couldn’t send your code. Wait 60 seconds, check your messages, then try again.",
                RentDocuments.userFacingError(502, "/auth/owner/sms-reset/request", ""));
        assertEquals("The service is temporarily unavailable. Please try again later.", RentDocuments.userFacingError(500, "/records", ""));
        assertEquals("Check your phone number, password and whether you selected House owner or Tenant.",
                RentDocuments.userFacingError(401, "/auth/tenant/login", "Wrong"));
        assertEquals("Your session has expired. Please sign in again.", RentDocuments.userFacingError(401, "/records", ""));
        // A 429 gets the 60-second wording when the server's text carries it, and the generic
        // wording otherwise.
        assertEquals("Wait 60 seconds before requesting another code.", RentDocuments.userFacingError(429, "/x", "Wait 60 seconds please"));
        assertEquals("Too many attempts. Please wait a few minutes and try again.", RentDocuments.userFacingError(429, "/x", ""));
        // A plain one-line server sentence is shown as is. Database text, multi-line text and text
        // with a link are replaced by fixed wording.
        assertEquals("This house already has a tenant.", RentDocuments.userFacingError(422, "/leases", "This house already has a tenant."));
        assertEquals("Please check the information you entered and try again.", RentDocuments.userFacingError(422, "/leases", "SQLSTATE[23000]"));
        assertEquals("Please check the information you entered and try again.", RentDocuments.userFacingError(400, "/x", "two\nlines"));
        assertEquals("We couldn’t complete this request. Please contact support if it continues.", RentDocuments.userFacingError(403, "/x", "see https://x"));
        // These statuses show fixed wording whatever the server sent. An unlisted status such as
        // 418 gets the final fallback.
        assertEquals("This information is no longer available. Please refresh and try again.", RentDocuments.userFacingError(404, "/x", "Gone"));
        assertEquals("These details conflict with an existing record. Please refresh and check them.", RentDocuments.userFacingError(409, "/x", ""));
        assertEquals("We couldn’t complete this request. Please try again later.", RentDocuments.userFacingError(418, "/x", "Teapot"));
    }
}
