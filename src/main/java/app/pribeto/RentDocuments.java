/*
 * Turns rent JSON from a server into invoice, receipt and statement PDFs, maps HTTP failures to
 * user-facing messages, and carries low-level helpers for byte tries, timeout queues, IPv6/host
 * parsing, progressions and character comparison. The three build*Pdf methods each flatten their
 * JSON into a list of text lines plus three card label/value pairs, then hand them to
 * writeRentPdf. writeRentPdf wraps, paginates and draws the lines into a fresh file under the
 * cache directory. Amounts everywhere pass through formatKes, so they must be integer minor units.
 * canonicalHost relies on parseIpv6, and parseIpv6 relies on sneakyThrow; the other helpers stand
 * alone.
 */
package app.pribeto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;

import com.mjcoke.kejaflow.R;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import buffers.TimeoutNode;
import checks.Checks;
import hex.HexUtil;

import kotlin.ranges.IntProgression;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okio.Buffer;
import okio.ByteString;

/**
 * Abstract only because of cleanChain; every other member is static and is called without an
 * instance.
 */
public abstract class RentDocuments {
    // Writes a trie node for byteStrings[fromIndex, toIndex) starting at byteIndex into buffer.
    public static void encodeTrie(long nodeOffset, Buffer buffer, int byteIndex, ArrayList byteStrings, int fromIndex, int toIndex, ArrayList indexes) throws IOException {
        // The range [fromIndex, toIndex) must be non-empty, and every entry must be at least
        // byteIndex long. Worked example: entries "ab","ac" with indexes 0,1, byteIndex 0,
        // nodeOffset 0 and an empty buffer produce the ints [-1,-1,97,-4, 2,-1,98,99,0,1]. That is
        // a scan node for 'a' whose child lives at int offset 4, and that child is a select node
        // for 'b'/'c' leading to indexes 0 and 1.
        if (fromIndex >= toIndex) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        for (int i = fromIndex; i < toIndex; i++) {
            if (((ByteString) byteStrings.get(i)).size() < byteIndex) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        ByteString from = (ByteString) byteStrings.get(fromIndex);
        ByteString to = (ByteString) byteStrings.get(toIndex - 1);
        int prefixIndex = -1;
        // An entry that ends exactly at byteIndex becomes this node's prefixIndex, meaning a match
        // that needs no further bytes, and it is dropped from the range. Every other node stores
        // -1 there.
        if (byteIndex == from.size()) {
            prefixIndex = ((Number) indexes.get(fromIndex)).intValue();
            fromIndex++;
            from = (ByteString) byteStrings.get(fromIndex);
        }
        // Equal first and last bytes at byteIndex mean all entries share that byte, so a scan node
        // is written. Otherwise the entries branch here and a select node is written.
        if (from.getByte(byteIndex) != to.getByte(byteIndex)) {
            // Select node: one choice per distinct byte at byteIndex
            int selectChoiceCount = 1;
            // Counting byte changes between neighbours gives the number of runs the loops below
            // will emit, so the header count matches the choices written.
            for (int i = fromIndex + 1; i < toIndex; i++) {
                if (((ByteString) byteStrings.get(i - 1)).getByte(byteIndex) != ((ByteString) byteStrings.get(i)).getByte(byteIndex)) {
                    selectChoiceCount++;
                }
            }
            // Offsets are measured in 4-byte ints. The select node takes 2 header ints, one byte
            // per choice and one target per choice, so the children start right after it. In the
            // example above, at nodeOffset 4 with 2 choices, children would start at 4+2+4=10.
            long childNodesOffset = buffer.size() / 4 + nodeOffset + 2 + selectChoiceCount * 2;
            buffer.writeInt(selectChoiceCount);
            buffer.writeInt(prefixIndex);
            // Each distinct byte is written once, in range order, as an unsigned value 0..255.
            for (int i = fromIndex; i < toIndex; i++) {
                byte rangeByte = ((ByteString) byteStrings.get(i)).getByte(byteIndex);
                if (i == fromIndex || rangeByte != ((ByteString) byteStrings.get(i - 1)).getByte(byteIndex)) {
                    buffer.writeInt(rangeByte & 255);
                }
            }
            Buffer childNodes = new Buffer();
            // Each pass handles one run of entries that share the byte at byteIndex, and writes
            // one target int for that run.
            while (fromIndex < toIndex) {
                byte rangeByte = ((ByteString) byteStrings.get(fromIndex)).getByte(byteIndex);
                int next = fromIndex + 1;
                int rangeEnd = next;
                while (true) {
                    if (rangeEnd >= toIndex) {
                        rangeEnd = toIndex;
                        break;
                    } else if (rangeByte != ((ByteString) byteStrings.get(rangeEnd)).getByte(byteIndex)) {
                        break;
                    } else {
                        rangeEnd++;
                    }
                }
                // A run of a single entry that ends right after this byte is a leaf, so its index
                // is stored directly as a non-negative target.
                if (next == rangeEnd && byteIndex + 1 == ((ByteString) byteStrings.get(fromIndex)).size()) {
                    buffer.writeInt(((Number) indexes.get(fromIndex)).intValue());
                } else {
                    // A negative target is the negated int offset of a child node. Readers tell a
                    // child from a leaf index by the sign.
                    buffer.writeInt((int) (childNodes.size() / 4 + childNodesOffset) * -1);
                    encodeTrie(childNodesOffset, childNodes, byteIndex + 1, byteStrings, fromIndex, rangeEnd, indexes);
                }
                fromIndex = rangeEnd;
            }
            // Children are appended only after all targets are written, which is why their offsets
            // were precomputed from childNodesOffset.
            buffer.writeAll(childNodes);
            return;
        }
        // Scan node: bytes shared by every entry in the range
        int min = Math.min(from.size(), to.size());
        int scanByteCount = 0;
        // The scan length counts shared bytes from byteIndex until the first and last entries
        // differ or the shorter one ends.
        for (int i = byteIndex; i < min && from.getByte(i) == to.getByte(i); i++) {
            scanByteCount++;
        }
        // The scan node takes 2 header ints, scanByteCount bytes and one target int, so any child
        // starts after these.
        long childNodesOffset = buffer.size() / 4 + nodeOffset + 2 + scanByteCount + 1L;
        // The count is stored negated so a reader can tell scan nodes from select nodes, whose
        // count is positive.
        buffer.writeInt(-scanByteCount);
        buffer.writeInt(prefixIndex);
        int scanEnd = byteIndex + scanByteCount;
        while (byteIndex < scanEnd) {
            buffer.writeInt(from.getByte(byteIndex) & 255);
            byteIndex++;
        }
        // With a single entry, from and to are the same sequence, so the scan runs to its end.
        // That entry must end exactly at scanEnd, and its index becomes the target.
        if (fromIndex + 1 == toIndex) {
            if (scanEnd != ((ByteString) byteStrings.get(fromIndex)).size()) {
                throw new IllegalStateException("Check failed.");
            }
            buffer.writeInt(((Number) indexes.get(fromIndex)).intValue());
            return;
        }
        Buffer childNodes = new Buffer();
        // For several entries the scan stopped where they diverge, or where the first one ends.
        // The child at scanEnd therefore handles that case as a select node or a prefix match.
        buffer.writeInt((int) (childNodes.size() / 4 + childNodesOffset) * -1);
        encodeTrie(childNodesOffset, childNodes, scanEnd, byteStrings, fromIndex, toIndex, indexes);
        buffer.writeAll(childNodes);
    }

    // Removes and returns the next timed-out node, or the head once the queue stayed idle long enough.
    public static TimeoutNode takeExpiredNode() throws InterruptedException {
        // TimeoutNode.head must already exist. The caller must hold the lock owning
        // TimeoutNode.condition, because await releases and reacquires that lock.
        TimeoutNode head = TimeoutNode.head;
        Checks.checkNotNull(head);
        TimeoutNode node = head.next;
        // When the queue is empty, the method waits up to the idle timeout. It returns head as a
        // sentinel only if the queue stayed empty for the full period.
        if (node == null) {
            long startNanos = System.nanoTime();
            TimeoutNode.condition.await(TimeoutNode.IDLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            TimeoutNode currentHead = TimeoutNode.head;
            Checks.checkNotNull(currentHead);
            // A null return means "call again". This happens when a node arrived during the wait,
            // or when the wait ended early by signal or spuriously before IDLE_TIMEOUT_NANOS
            // elapsed.
            if (currentHead.next != null || System.nanoTime() - startNanos < TimeoutNode.IDLE_TIMEOUT_NANOS) {
                return null;
            }
            return TimeoutNode.head;
        }
        long nowNanos = System.nanoTime();
        // Only the first node is inspected, so queue order decides expiry order. The time
        // difference is computed by nanoTime subtraction, which stays correct across counter
        // wraparound.
        long waitNanos = node.timeoutAt - nowNanos;
        if (waitNanos > 0) {
            TimeoutNode.condition.await(waitNanos, TimeUnit.NANOSECONDS);
            // Even if the node has expired by the time the wait ends, null is returned. The caller
            // re-invokes, and the re-check happens under the lock.
            return null;
        }
        TimeoutNode currentHead = TimeoutNode.head;
        Checks.checkNotNull(currentHead);
        // Head is re-read before unlinking because other threads may have changed the list while
        // the lock was released during an earlier wait.
        currentHead.next = node.next;
        node.next = null;
        return node;
    }

    public static String formatKes(long amountMinor) {
        // The value is read as having two implied decimals. For example, 123456 gives "KES
        // 1,234.56" and -500 gives "KES -5.00".
        return "KES " + String.format(Locale.US, "%,.2f", BigDecimal.valueOf(amountMinor, 2));
    }

    public static void checkRadix(int radix) {
        IntProgression range = new IntProgression(2, 36, 1);
        // Valid radixes are 2..36 inclusive. The upper bound comes from range.getLast().
        if (2 > radix || radix > range.getLast()) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntProgression(2, 36, 1));
        }
    }

    // Decodes an IPv6 literal in input[pos, limit), with an optional embedded IPv4 suffix.
    public static final InetAddress parseIpv6(String input, int pos, int limit) {
        // b is the next byte to fill, compress is the byte index where "::" stood, and groupOffset
        // is where the current group's text starts.
        byte[] address = new byte[16];
        int b = 0;
        int compress = -1;
        int groupOffset = -1;
        while (pos < limit) {
            // Sixteen bytes are already filled but input remains, so the address has too many
            // groups.
            if (b == 16) {
                return null;
            }
            int afterColons = pos + 2;
            if (afterColons <= limit && StringsKt.startsWith(input, "::", pos, false)) {
                if (compress != -1) {
                    return null;
                }
                // Reserving a group for "::" makes it stand for at least one zero group. Eight
                // explicit groups plus "::" therefore hit the b == 16 check and are rejected.
                b += 2;
                compress = b;
                if (afterColons == limit) {
                    break;
                }
                groupOffset = afterColons;
            } else {
                // After the first group, a group must be preceded by ':'. A '.' instead means the
                // previous group was really the first octet of a dotted IPv4 tail.
                if (b != 0) {
                    if (!StringsKt.startsWith(input, ":", pos, false)) {
                        if (StringsKt.startsWith(input, ".", pos, false)) {
                            // The last group was the start of an IPv4 address; re-read it as dotted decimal
                            int ipv4Start;
                            // The two bytes just written for that group are overwritten, and the
                            // octets are re-read from groupOffset.
                            int offset = ipv4Start = b - 2;
                            int digitsEnd;
                            for (; groupOffset < limit; groupOffset = digitsEnd) {
                                if (offset == 16) {
                                    return null;
                                }
                                if (offset != ipv4Start) {
                                    if (input.charAt(groupOffset) != '.') {
                                        return null;
                                    }
                                    groupOffset++;
                                }
                                int octet = 0;
                                for (digitsEnd = groupOffset; digitsEnd < limit; digitsEnd++) {
                                    char c = input.charAt(digitsEnd);
                                    // Only ASCII '0'..'9' continue an octet. Any other character
                                    // ends it.
                                    if (Checks.compare(c, 48) < 0 || Checks.compare(c, 57) > 0) {
                                        break;
                                    }
                                    // A digit following a leading zero is rejected, so "01" fails
                                    // while "0" passes.
                                    if (octet == 0 && groupOffset != digitsEnd) {
                                        return null;
                                    }
                                    octet = octet * 10 + c - 48;
                                    if (octet > 255) {
                                        return null;
                                    }
                                }
                                if (digitsEnd - groupOffset == 0) {
                                    return null;
                                }
                                address[offset] = (byte) octet;
                                offset++;
                            }
                            // Exactly four octets must fill bytes b-2..b+1. The IPv4 tail must
                            // also close the address, so parsing stops there.
                            if (offset == b + 2) {
                                b += 2;
                                break;
                            }
                        }
                        return null;
                    }
                    pos++;
                }
                groupOffset = pos;
            }
            int value = 0;
            // Hex digits are read greedily. Length is checked afterwards, so 1..4 digits are
            // accepted and "12345" is rejected.
            for (pos = groupOffset; pos < limit; pos++) {
                int hexDigit = HexUtil.parseHexDigit(input.charAt(pos));
                if (hexDigit == -1) {
                    break;
                }
                value = (value << 4) + hexDigit;
            }
            int groupLength = pos - groupOffset;
            if (groupLength == 0 || groupLength > 4) {
                return null;
            }
            int lowByte = b + 1;
            address[b] = (byte) (0xff & value >>> 8);
            b += 2;
            address[lowByte] = (byte) (value & 0xff);
        }
        // A short address is valid only with "::". For "1::2", b is 6 and compress is 4. The tail
        // bytes [4,6) move to [14,16) and bytes [4,14) are zeroed, giving 0001 then zeros then
        // 0002.
        if (b != 16) {
            if (compress == -1) {
                return null;
            }
            int tailLength = b - compress;
            System.arraycopy(address, compress, address, 16 - tailLength, tailLength);
            Arrays.fill(address, compress, 16 - b + compress, (byte) 0);
        }
        try {
            // The array is always 16 bytes, a legal length for getByAddress. IPv4-mapped addresses
            // come back as 4-byte Inet4Address objects, which is why canonicalHost handles both
            // lengths.
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw sneakyThrow(e);
        }
    }

    public static File writeRentPdf(Context context, String title, String subtitle, String[] cardLabels, String[] cardValues, ArrayList<String> lines, String generatedAt) throws IOException {
        // Every PDF goes into a "statements" folder under the app cache directory, which is
        // created on first use.
        File folder = new File(context.getCacheDir(), "statements");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create PDF folder");
        }
        // Files last modified more than 604800000 ms ago are deleted before each new PDF is
        // written. A failed delete is ignored.
        File[] oldFiles = folder.listFiles();
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                if (oldFile.lastModified() < System.currentTimeMillis() - 604800000) {
                    oldFile.delete();
                }
            }
        }
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. This paint draws the body lines and measures them for
        // wrapping at size 10.
        Paint paint = new Paint(1);
        paint.setTextSize(10.0f);
        paint.setColor(Color.rgb(42, 39, 54));
        ArrayList wrappedLines = new ArrayList();
        for (String line : lines) {
            // Line breaks inside a line are flattened to spaces, because each wrapped entry is
            // drawn as one text row.
            String text = line.replace('\n', ' ').replace('\r', ' ');
            if (text.isEmpty()) {
                wrappedLines.add("");
            } else {
                while (!text.isEmpty()) {
                    // breakText returns how many characters fit in the text width, which is the
                    // page width minus 88 points of margins.
                    int breakText = paint.breakText(text, true, 595 - 88.0f, null);
                    // If no character fits, one is forced so the loop always consumes text and
                    // terminates.
                    if (breakText <= 0) {
                        breakText = 1;
                    }
                    if (breakText < text.length()) {
                        // The break moves back to the last space at or before the cut. A space at
                        // index 0 is ignored so the chunk is never empty.
                        int lastIndexOf = text.lastIndexOf(32, breakText);
                        if (lastIndexOf > 0) {
                            breakText = lastIndexOf;
                        }
                    }
                    wrappedLines.add(text.substring(0, breakText));
                    // Trimming removes the space the break landed on, so continuation rows do not
                    // start with a blank.
                    text = text.substring(breakText).trim();
                }
            }
        }
        // A random UUID file name keeps concurrent or repeated exports from overwriting each
        // other.
        File pdfFile = new File(folder, UUID.randomUUID() + ".pdf");
        PdfDocument pdfDocument = new PdfDocument();
        // This is ceiling division at 35 rows per page, with at least one page. For example, 70
        // lines give 2 pages and 71 give 3.
        int max = Math.max(1, (wrappedLines.size() + 34) / 35);
        int rgb = Color.rgb(73, 65, 121);
        try {
            int pageIndex = 0;
            while (pageIndex < max) {
                PdfDocument.Page page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageIndex + 1).create());
                Canvas canvas = page.getCanvas();
                Paint pagePaint = new Paint(1);
                pagePaint.setColor(rgb);
                canvas.drawRect(0.0f, 0.0f, 595, 8.0f, pagePaint);
                // The logo is optional. A missing drawable only skips it.
                Drawable drawable = context.getDrawable(R.drawable.ic_logo);
                if (drawable != null) {
                    drawable.setBounds(35, 15, 100, 80);
                    drawable.draw(canvas);
                }
                pagePaint.setTextSize(23.0f);
                pagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                canvas.drawText("Keja Flow", 104.0f, 52.0f, pagePaint);
                pagePaint.setTextSize(9.0f);
                pagePaint.setTypeface(Typeface.DEFAULT);
                pagePaint.setColor(Color.rgb(110, 105, 124));
                canvas.drawText("Rent records, clearly organised.", 104.0f, 69.0f, pagePaint);
                pagePaint.setColor(rgb);
                pagePaint.setTextSize(19.0f);
                pagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                canvas.drawText(title, 44.0f, 106.0f, pagePaint);
                pagePaint.setTypeface(Typeface.DEFAULT);
                pagePaint.setTextSize(10.0f);
                pagePaint.setColor(Color.rgb(110, 105, 124));
                // The subtitle carries the page counter, so every page shows "Page n of max".
                canvas.drawText(subtitle + " | Page " + (pageIndex + 1) + " of " + max, 44.0f, 124.0f, pagePaint);
                // cardLabels and cardValues must each hold at least three entries, one per card
                // drawn at x = 44, 218 and 392.
                for (int card = 0; card < 3; card++) {
                    float cardX = (card * 174) + 44.0f;
                    pagePaint.setColor(Color.rgb(242, 240, 248));
                    canvas.drawRoundRect(new RectF(cardX, 144.0f, cardX + 159.0f, 209.0f), 8.0f, 8.0f, pagePaint);
                    pagePaint.setColor(rgb);
                    pagePaint.setTextSize(8.0f);
                    pagePaint.setTypeface(Typeface.DEFAULT);
                    canvas.drawText(cardLabels[card], cardX + 12.0f, 165.0f, pagePaint);
                    pagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    pagePaint.setTextSize(15.0f);
                    // The value font shrinks a point at a time from 15 until it fits 137 points or
                    // reaches 8. At size 8, long text is drawn as is.
                    while (pagePaint.measureText(cardValues[card]) > 137.0f && pagePaint.getTextSize() > 8.0f) {
                        pagePaint.setTextSize(pagePaint.getTextSize() - 1.0f);
                    }
                    canvas.drawText(cardValues[card], cardX + 12.0f, 192.0f, pagePaint);
                }
                int row = 0;
                while (row < 35) {
                    // Page p shows wrapped lines [35p, 35p+35). The last page stops early when the
                    // lines run out.
                    int lineIndex = (pageIndex * 35) + row;
                    if (lineIndex >= wrappedLines.size()) {
                        break;
                    }
                    String line = (String) wrappedLines.get(lineIndex);
                    float y = (row * 15) + 237.0f;
                    // Month keys like yyyy-MM, the two section titles and any line starting with
                    // "VOIDED" are drawn bold in the accent colour on a shaded band.
                    boolean heading = line.matches("[0-9]{4}-[0-9]{2}") || line.equals("PAYMENT DETAILS") || line.equals("DEPOSIT & BILLS") || line.startsWith("VOIDED");
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, heading ? Typeface.BOLD : Typeface.NORMAL));
                    paint.setColor(heading ? rgb : Color.rgb(42, 39, 54));
                    if (heading) {
                        pagePaint.setColor(Color.rgb(242, 240, 248));
                        canvas.drawRect(40.0f, y - 11.0f, 555, y + 4.0f, pagePaint);
                    }
                    canvas.drawText(line, 44.0f, y, paint);
                    row++;
                }
                pagePaint.setColor(Color.rgb(205, 200, 218));
                canvas.drawLine(44.0f, 782.0f, 551, 782.0f, pagePaint);
                pagePaint.setColor(Color.rgb(110, 105, 124));
                pagePaint.setTextSize(8.0f);
                pagePaint.setTypeface(Typeface.DEFAULT);
                canvas.drawText("Generated: " + generatedAt, 44.0f, 800.0f, pagePaint);
                canvas.drawText("Keja Flow · Electronic rent record", 44.0f, 815.0f, pagePaint);
                pdfDocument.finishPage(page);
                pageIndex++;
            }
            // All pages are finished before writeTo. The stream is closed by try-with-resources
            // even if writing fails.
            try (FileOutputStream fileOutputStream = new FileOutputStream(pdfFile)) {
                pdfDocument.writeTo(fileOutputStream);
            }
        } catch (Exception e) {
            // On any failure a partial file is removed and the exception rethrown. The finally
            // block still closes the document.
            pdfFile.delete();
            throw e;
        } finally {
            pdfDocument.close();
        }
        return pdfFile;
    }

    public static final boolean charsEqualIgnoreCase(char first, char second, boolean ignoreCase) {
        // With ignoreCase, characters match if their upper-case forms match. If not, the
        // lower-case forms of those upper-case forms are compared, which catches characters whose
        // upper-case mappings differ.
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char firstUpper = Character.toUpperCase(first);
        char secondUpper = Character.toUpperCase(second);
        return firstUpper == secondUpper || Character.toLowerCase(firstUpper) == Character.toLowerCase(secondUpper);
    }

    /**
     * Gives the last value reached from start toward end in steps of step, using non-negative
     * remainders. For example, (0,10,3) gives 10-((1-0) mod 3)=9, and (10,0,-3) gives 0+((1-0) mod
     * 3)=1.
     */
    public static final int lastInProgression(int start, int end, int step) {
        int difference;
        if (step > 0) {
            // An empty or single-point range returns end unchanged.
            if (start >= end) {
                return end;
            }
            int endMod = end % step;
            if (endMod < 0) {
                endMod += step;
            }
            int startMod = start % step;
            if (startMod < 0) {
                startMod += step;
            }
            int diffMod = (endMod - startMod) % step;
            if (diffMod < 0) {
                diffMod += step;
            }
            return end - diffMod;
        }
        // Reaching here with a non-negative step means step is zero.
        if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        if (start <= end) {
            return end;
        }
        int positiveStep = -step;
        int startMod = start % positiveStep;
        if (startMod < 0) {
            startMod += positiveStep;
        }
        int endMod = end % positiveStep;
        if (endMod < 0) {
            endMod += positiveStep;
        }
        int diffMod = (startMod - endMod) % positiveStep;
        if (diffMod < 0) {
            difference = diffMod + positiveStep;
        } else {
            difference = diffMod;
        }
        return difference + end;
    }

    public static String userFacingError(int statusCode, String path, String serverMessage) {
        // Status ranges are tested in order: 5xx, 401 and 429 get fixed texts chosen by the path
        // or by the server's message.
        if (statusCode >= 500) {
            if (path.contains("sms")) {
                return "We couldn’t send your code. Wait 60 seconds, check your messages, then try again.";
            }
            return "The service is temporarily unavailable. Please try again later.";
        }
        if (statusCode == 401) {
            if (path.endsWith("/login")) {
                return "Check your phone number, password and whether you selected House owner or Tenant.";
            }
            return "Your session has expired. Please sign in again.";
        }
        if (statusCode == 429) {
            if (serverMessage.startsWith("Wait 60 seconds")) {
                return "Wait 60 seconds before requesting another code.";
            }
            return "Too many attempts. Please wait a few minutes and try again.";
        }
        String lowerCase = serverMessage.toLowerCase(Locale.ROOT);
        // Only short, single-line messages without technical details are shown as-is
        boolean safeToShow = true;
        // A server message is shown only if it is non-empty, at most 240 characters, single-line
        // and free of the listed technical markers. The match is case-insensitive via the
        // lowercased copy.
        if (serverMessage.isEmpty() || serverMessage.length() > 240 || serverMessage.contains("\n") || serverMessage.contains("\r") || lowerCase.matches(".*(sqlstate|http|endpoint|request.id|reference:|mobitech|php|curl|certificate|recovery code|retry key|dsn|<|>).*")) {
            safeToShow = false;
        }
        // For 400, 403, 409 and 422 an accepted server message wins. Otherwise each falls through
        // to its generic text below.
        if (statusCode == 400 || statusCode == 403 || statusCode == 409 || statusCode == 422) {
            if (safeToShow) {
                return serverMessage;
            }
        }
        if (statusCode == 403) {
            return "We couldn’t complete this request. Please contact support if it continues.";
        }
        if (statusCode == 404) {
            return "This information is no longer available. Please refresh and try again.";
        }
        if (statusCode == 409) {
            return "These details conflict with an existing record. Please refresh and check them.";
        }
        if (statusCode == 400 || statusCode == 422) {
            return "Please check the information you entered and try again.";
        }
        // Every other status, including 2xx and unlisted 4xx, gets this generic fallback.
        return "We couldn’t complete this request. Please try again later.";
    }

    public static File buildInvoicePdf(Context context, JSONObject invoice) throws IOException {
        // optString and optLong yield empty text or 0 for missing fields, so an incomplete invoice
        // still renders with blanks and zero amounts.
        ArrayList lines = new ArrayList();
        lines.add("Tenant: " + invoice.optString("tenant_name"));
        lines.add("Phone: " + invoice.optString("phone"));
        lines.add("Property: " + invoice.optString("property"));
        lines.add("House: " + invoice.optString("house"));
        lines.add("Reference: " + invoice.optString("reference"));
        lines.add("Status: " + invoice.optString("status").replace('_', ' '));
        lines.add("");
        lines.add("OUTSTANDING ITEMS");
        JSONObject allocationsDue = invoice.optJSONObject("allocations_due");
        if (allocationsDue != null) {
            // All five items are listed, even those due zero, in this fixed order.
            for (String item : new String[]{"rent", "deposit", "electricity", "water", "garbage"}) {
                lines.add(item.toUpperCase(Locale.ROOT) + ": " + formatKes(allocationsDue.optLong(item)));
            }
        }
        lines.add("Rent includes unpaid previous balances.");
        if (!invoice.optString("note").isEmpty()) {
            lines.add("Note: " + invoice.optString("note"));
        }
        lines.add("");
        lines.add("Open Keja Flow > Invoices to make a payment.");
        lines.add("Refresh your account for the current balance after making a payment.");
        // Only the "rolled_forward" status adds the line naming the month that absorbed this
        // balance.
        if (invoice.optString("status").equals("rolled_forward")) {
            lines.add("This balance is included in the invoice for " + invoice.optString("rolled_into_month"));
        }
        // The reference doubles as subtitle, and issued_at fills the footer's generated time.
        return writeRentPdf(context, "RENT & BILLS INVOICE", invoice.optString("reference"), new String[]{"AMOUNT DUE", "MONTH", "DUE DATE"}, new String[]{formatKes(invoice.optLong("balance_minor")), invoice.optString("rent_month"), invoice.optString("due_date")}, lines, invoice.optString("issued_at"));
    }

    public static ArrayList<String> buildLedgerLines(JSONObject statement) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Monthly ledger (accounting month, not receipt date)");
        JSONArray months = statement.optJSONArray("months");
        JSONArray payments = statement.optJSONArray("payments");
        if (months != null) {
            for (int monthIndex = 0; monthIndex < months.length(); monthIndex++) {
                JSONObject month = months.optJSONObject(monthIndex);
                // The bare month value becomes a line on its own. A value shaped like yyyy-MM is
                // drawn as a heading by writeRentPdf.
                lines.add(month.optString("month"));
                lines.add("Opening debt: " + formatKes(month.optLong("opening_balance_minor")) + " | Opening credit: " + formatKes(month.optLong("opening_credit_minor")));
                lines.add("Rent charged: " + formatKes(month.optLong("charge_minor")) + " | Paid: " + formatKes(month.optLong("received_minor")));
                if (payments != null) {
                    // Every payment is scanned for every month and matched by equal rent_month
                    // text. Payments whose month is not listed are never shown.
                    for (int paymentIndex = 0; paymentIndex < payments.length(); paymentIndex++) {
                        JSONObject payment = payments.optJSONObject(paymentIndex);
                        if (payment.optString("rent_month").equals(month.optString("month"))) {
                            // A void_reason that is present and non-null marks the payment as
                            // voided. The "VOIDED" prefix also triggers heading style in the PDF.
                            lines.add((payment.isNull("void_reason") ? "Payment: " : "VOIDED payment: ") + formatKes(payment.optLong("amount_minor")) + " | " + payment.optString("received_date") + " | " + payment.optString("method"));
                            if (!payment.optString("reference").isEmpty()) {
                                lines.add("Receipt: " + payment.optString("reference"));
                            }
                            // allocation_json is a JSON string nested in the payment. Only its
                            // positive items are listed, and a parse failure just omits the
                            // breakdown.
                            if (!payment.isNull("allocation_json")) {
                                try {
                                    JSONObject allocation = new JSONObject(payment.optString("allocation_json"));
                                    for (String item : new String[]{"rent", "deposit", "electricity", "water", "garbage"}) {
                                        if (allocation.optLong(item) > 0) {
                                            lines.add(item.toUpperCase(Locale.ROOT) + ": " + formatKes(allocation.optLong(item)));
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            if (!payment.isNull("void_reason")) {
                                lines.add("Correction: " + payment.optString("void_reason"));
                            }
                        }
                    }
                }
                lines.add("Closing debt: " + formatKes(month.optLong("balance_minor")) + " | Closing credit: " + formatKes(month.optLong("credit_minor")));
                lines.add("");
            }
        }
        lines.add("Unpaid rent carries forward. Voided receipts are excluded from totals.");
        lines.add("Full monthly rent applies; no daily proration. Figures are through the selected accounting month.");
        return lines;
    }

    public static final boolean allowsRequestBody(String method) {
        Checks.checkNotNullParameter(method, "method");
        // Every method except GET and HEAD may carry a body. The comparison is case-sensitive, so
        // "get" returns true.
        return (method.equals("GET") || method.equals("HEAD")) ? false : true;
    }

    public static File buildReceiptPdf(Context context, JSONObject receipt) throws IOException, JSONException {
        // Unlike the opt calls, getJSONObject throws JSONException when payment or lease is
        // missing.
        JSONObject payment = receipt.getJSONObject("payment");
        JSONObject lease = receipt.getJSONObject("lease");
        boolean notVoided = payment.isNull("void_reason");
        ArrayList lines = new ArrayList();
        lines.add("Received from: " + lease.optString("tenant_name"));
        lines.add("Phone: " + lease.optString("phone"));
        lines.add("Received by: " + receipt.optString("owner_name"));
        lines.add("Hostel: " + receipt.optString("hostel"));
        lines.add("House: " + receipt.optString("house"));
        lines.add("");
        lines.add("PAYMENT DETAILS");
        lines.add("Date received: " + payment.optString("received_date"));
        lines.add("Accounting month: " + payment.optString("rent_month"));
        lines.add("Payment method: " + payment.optString("method"));
        try {
            // Without an allocation_json, the whole amount is shown as rent. A parse failure
            // leaves out all five item lines.
            JSONObject allocation = payment.isNull("allocation_json") ? new JSONObject().put("rent", payment.optLong("amount_minor")) : new JSONObject(payment.optString("allocation_json"));
            for (String item : new String[]{"rent", "deposit", "electricity", "water", "garbage"}) {
                lines.add(item.toUpperCase(Locale.ROOT) + ": " + formatKes(allocation.optLong(item)));
            }
        } catch (Exception ignored) {
        }
        lines.add("Transaction reference: " + (payment.optString("reference").isEmpty() ? "Not supplied" : payment.optString("reference")));
        lines.add("Keja Flow receipt ID: " + payment.optString("id"));
        // The voided text starts with "VOIDED", so writeRentPdf styles it as a heading.
        lines.add(notVoided ? "This receipt records the payment entered in the rent ledger." : "VOIDED — excluded from rent totals");
        if (!notVoided) {
            lines.add("Correction reason: " + payment.optString("void_reason"));
        }
        lines.add("");
        lines.add("An electronic rent record generated by Keja Flow. This is not a bank statement or proof that all rent is settled.");
        // The payment id must be at least eight characters, or substring throws before any PDF is
        // written.
        return writeRentPdf(context, notVoided ? "RENT RECEIPT" : "VOIDED RENT RECEIPT", "Receipt " + payment.optString("id").substring(0, 8), new String[]{"AMOUNT", "METHOD", "RECORD STATUS"}, new String[]{formatKes(payment.optLong("amount_minor")), payment.optString("method"), notVoided ? "Recorded" : "Voided"}, lines, receipt.optString("generated_at"));
    }

    // Returns the canonical form of a host name or IP literal, or null if it is invalid.
    public static final String canonicalHost(String host) throws EOFException {
        Checks.checkNotNullParameter(host, "<this>");
        // Any ':' sends the host down the IPv6 path. Surrounding brackets are stripped, and a
        // failed parse falls through to null.
        if (StringsKt.contains(host, ":", false)) {
            InetAddress inetAddress = (StringsKt.startsWith(host, "[", false) && host.endsWith("]")) ? parseIpv6(host, 1, host.length() - 1) : parseIpv6(host, 0, host.length());
            if (inetAddress != null) {
                byte[] address = inetAddress.getAddress();
                if (address.length == 16) {
                    // Find the longest run of zero groups to compress as "::"
                    int longestRunOffset = -1;
                    int groupStart = 0;
                    int longestRunLength = 0;
                    while (groupStart < address.length) {
                        int runEnd = groupStart;
                        while (runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0) {
                            runEnd += 2;
                        }
                        int runLength = runEnd - groupStart;
                        if (runLength > longestRunLength && runLength >= 4) {
                            longestRunOffset = groupStart;
                            longestRunLength = runLength;
                        }
                        // Skipping runEnd + 2 jumps past the non-zero group that ended the run,
                        // since it cannot start a zero run.
                        groupStart = runEnd + 2;
                    }
                    Buffer buffer = new Buffer();
                    int offset = 0;
                    while (offset < address.length) {
                        // At the run, one ':' is written. The next group adds its own leading ':'
                        // to make "::", and a run reaching the end writes a second ':'.
                        if (offset == longestRunOffset) {
                            buffer.writeByte(58);
                            offset += longestRunLength;
                            if (offset == 16) {
                                buffer.writeByte(58);
                            }
                        } else {
                            if (offset > 0) {
                                buffer.writeByte(58);
                            }
                            byte[] hexDigits = HexUtil.HEX_DIGITS;
                            // Each group is written in lower-case hex without leading zeros, so
                            // 0x0db8 gives "db8" and 0 gives "0".
                            int group = (address[offset + 1] & 255) | ((address[offset] & 255) << 8);
                            int shift = 12;
                            while (shift > 0 && group >>> shift == 0) {
                                shift -= 4;
                            }
                            for (; shift >= 0; shift -= 4) {
                                buffer.writeByte(hexDigits[(group >>> shift) & 15]);
                            }
                            offset += 2;
                        }
                    }
                    return buffer.readString(buffer.size(), Charsets.UTF_8);
                }
                // A 4-byte address comes from an IPv4-mapped IPv6 literal and is rendered in
                // dotted form.
                if (address.length == 4) {
                    return inetAddress.getHostAddress();
                }
                throw new AssertionError("Invalid IPv6 address: '" + host + "'");
            }
        } else {
            try {
                // IDN.toASCII turns internationalized names into ASCII form and throws
                // IllegalArgumentException for invalid labels, which yields null.
                String ascii = IDN.toASCII(host);
                Checks.checkNotNullExpressionValue(ascii, "toASCII(host)");
                Locale locale = Locale.US;
                Checks.checkNotNullExpressionValue(locale, "US");
                String lowerCase = ascii.toLowerCase(locale);
                Checks.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
                // An empty name returns null.
                if (lowerCase.length() != 0) {
                    int length = lowerCase.length();
                    for (int index = 0; index < length; index++) {
                        char charAt = lowerCase.charAt(index);
                        // Control characters, non-ASCII results and any character of the listed
                        // set make the host invalid.
                        if (Checks.compare(charAt, 31) <= 0 || Checks.compare(charAt, 127) >= 0 || StringsKt.indexOf(" #%/:?@[\\]", charAt, 0, false) != -1) {
                            return null;
                        }
                    }
                    return lowerCase;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    public abstract List cleanChain(List chain, String hostname) throws SSLPeerUnverifiedException;

    public static File buildStatementPdf(Context context, JSONObject statement) throws IOException, JSONException {
        // Lease is required and throws if absent. The remaining fields are read leniently.
        JSONObject lease = statement.getJSONObject("lease");
        ArrayList lines = new ArrayList();
        lines.add("Tenant: " + lease.optString("tenant_name"));
        lines.add("Phone: " + lease.optString("phone"));
        lines.add("Hostel: " + statement.optString("hostel") + " | House: " + statement.optString("house"));
        lines.add("Credit available: " + formatKes(statement.optLong("credit_minor")));
        lines.add("");
        // Ledger lines follow the tenant header, so the month headings keep their order on the
        // pages.
        lines.addAll(buildLedgerLines(statement));
        JSONObject extraBalances = statement.optJSONObject("extra_balances");
        if (extraBalances != null) {
            lines.add("DEPOSIT & BILLS");
            // The bill items appear here in lower case, unlike the upper-case labels in invoices
            // and receipts.
            for (String item : new String[]{"deposit", "electricity", "water", "garbage"}) {
                JSONObject balance = extraBalances.optJSONObject(item);
                lines.add(item + ": charged " + formatKes(balance.optLong("charged_minor")) + " | paid " + formatKes(balance.optLong("paid_minor")) + " | owed " + formatKes(balance.optLong("balance_minor")) + " | credit " + formatKes(balance.optLong("credit_minor")));
            }
        }
        // Total charges, total paid and balance fill the three cards, and through_month goes into
        // the subtitle.
        return writeRentPdf(context, "TENANT STATEMENT", "Through " + statement.optString("through_month"), new String[]{"RENT CHARGED", "RENT PAID", "BALANCE DUE"}, new String[]{formatKes(statement.optLong("total_charges_minor")), formatKes(statement.optLong("total_paid_minor")), formatKes(statement.optLong("balance_minor"))}, lines, statement.optString("generated_at"));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
