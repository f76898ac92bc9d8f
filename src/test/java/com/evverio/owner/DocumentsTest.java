/*
 * Drives the owner screens under Robolectric to share receipt, invoice and statement PDFs, then
 * reads each PDF back through its content URI and extracts its text with PDFBox. Other tests call
 * the content provider and RentDocuments directly to check page layout and ledger line building.
 * Amounts in the fixtures are minor units, so 800000 is KES 8,000.00.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.pribeto.RentDocuments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends ScreenTestBase {
    /**
     * Prefixes the page count so one string lets assertions check both pagination and content.
     */
    private static String text(byte[] pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return document.getNumberOfPages() + " pages\n" + new PDFTextStripper().getText(document);
        }
    }

    /** The text of the PDF the app handed to the share sheet, read back through its content URI. */
    private String sharedPdf(String title) throws Exception {
        Intent chooser = null;
        // The PDF is shared some time after the menu tap. This polls up to 100 times, settling the
        // UI and pausing 50 ms after each miss, which allows about five seconds of sleep in total.
        for (int i = 0; i < 100 && chooser == null; i++) {
            settle();
            chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser == null) sleep(50);
        }
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent, which carries the PDF type and the stream URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mjcoke.kejaflow.statements", uri.getAuthority());
        // Opening the URI through the content resolver proves the provider serves the generated
        // file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return text(in.readAllBytes());
        }
    }

    @Test
    public void receiptIsSharedAsAPdf() throws Exception {
        // A full month's rent is paid on a lease that starts on the first of this month.
        pay(lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01"), 800000, month(0));
        signInOwner();
        tap("Payments");
        tap("More actions", 0);
        menu("Share receipt PDF");
        String pdf = sharedPdf("Share rent receipt");
        assertTrue(pdf, pdf.contains("RENT RECEIPT"));
        assertTrue(pdf, pdf.contains("Received from: Wanjiru"));
        assertTrue(pdf, pdf.contains("Received by: Amina Otieno"));
    }

    @Test
    public void invoiceIsSharedAsAPdf() throws Exception {
        JSONObject lease = lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(0) + "-01");
        // The invoice is created directly through the API with the owner token before the UI signs
        // in.
        call("POST", "/invoices", FManageActivity.jsonOf("lease_id", lease.getString("id"), "rent_month", month(0),
                "due_date", month(0) + "-10", "note", ""), token);
        signInOwner();
        tap("Invoices");
        tap("More actions", 0);
        menu("Share invoice PDF");
        String pdf = sharedPdf("Share invoice");
        assertTrue(pdf, pdf.contains("RENT & BILLS INVOICE"));
        assertTrue(pdf, pdf.contains("RENT: KES 8,000.00"));
    }

    @Test
    public void statementIsSharedAsAPdf() throws Exception {
        // The lease starts last month, so two months are charged: 16,000. Last month received
        // 5,000, leaving 11,000. Last month's 3,000 shortfall is the opening debt for the current
        // month.
        JSONObject lease = lease(unit(property("Baraka"), "B1"), "Wanjiru", "0733000001", 800000, month(-1) + "-01");
        pay(lease, 500000, month(-1));
        signInOwner();
        tap("Tenants");
        tap("More actions", 0);
        menu("View statement / share PDF");
        assertShown("Tenant statement");
        assertShown("Rent charged: KES 16,000.00");
        assertShown("Balance: KES 11,000.00");
        tap("Share PDF");
        String pdf = sharedPdf("Share tenant statement");
        assertTrue(pdf, pdf.contains("TENANT STATEMENT"));
        assertTrue(pdf, pdf.contains("Opening debt: KES 3,000.00"));
        assertTrue(pdf, pdf.contains("water: charged KES 0.00"));
    }

    @Test
    public void providerServesStatementFilesReadOnlyAsPdf() throws Exception {
        // Launches without signing in and writes a file straight into cache/statements. The
        // provider must map the URI path to that file and report it as a PDF.
        launch();
        File folder = new File(activity.getCacheDir(), "statements");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "a.pdf"))) {
            out.write(new byte[]{1, 2, 3});
        }
        Uri uri = Uri.parse("content://com.mjcoke.kejaflow.statements/a.pdf");
        assertEquals("application/pdf", activity.getContentResolver().getType(uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longLinesWrapAndPagesHoldThirtyFiveRows() throws Exception {
        launch();
        // 69 short rows plus one 899-character line: 100 eight-letter words and 99 spaces. At 35
        // rows a page, the short rows fill 35 + 34 rows, and the wrapped line pushes the document
        // onto a third page.
        List<String> lines = new ArrayList<>(Collections.nCopies(69, "row"));
        lines.add(String.join(" ", Collections.nCopies(100, "wrapping")));
        File file = RentDocuments.writeRentPdf(activity, "TITLE", "Sub", new String[]{"A", "B", "C"},
                new String[]{"1", "2", "3"}, new ArrayList<>(lines), "now");
        String pdf = text(Files.readAllBytes(file.toPath()));
        assertTrue(pdf, pdf.startsWith("3 pages"));
        assertTrue(pdf, pdf.contains("Sub | Page 3 of 3"));
        assertTrue(pdf, pdf.contains("Generated: now"));
        // No extracted line reaches 899 characters, which proves the long line was split.
        for (String row : pdf.split("\n")) assertTrue(row, row.length() < 899);
    }

    @Test
    public void ledgerLinesListEachMonthsPaymentsAndCorrections() throws Exception {
        // One January summary with two January payments, one of them voided with a reason, and a
        // February payment with no matching month entry.
        JSONObject statement = new JSONObject()
                .put("months", new JSONArray().put(new JSONObject().put("month", "2025-01").put("charge_minor", 800000)
                        .put("received_minor", 500000).put("balance_minor", 300000)))
                .put("payments", new JSONArray()
                        .put(new JSONObject().put("rent_month", "2025-01").put("amount_minor", 500000).put("received_date", "2025-01-03")
                                .put("method", "Cash").put("reference", "R1").put("allocation_json", "{\"rent\":500000}"))
                        .put(new JSONObject().put("rent_month", "2025-01").put("amount_minor", 100).put("method", "Cash")
                                .put("void_reason", "Typing slip"))
                        .put(new JSONObject().put("rent_month", "2025-02").put("amount_minor", 7)));
        List<String> lines = RentDocuments.buildLedgerLines(statement);
        // The voided payment has no received date, hence the empty slot between the separators.
        // Its 100 minor units show as KES 1.00. The allocation JSON becomes the upper-case "RENT"
        // line.
        assertEquals(Arrays.asList("Monthly ledger (accounting month, not receipt date)", "2025-01",
                "Opening debt: KES 0.00 | Opening credit: KES 0.00", "Rent charged: KES 8,000.00 | Paid: KES 5,000.00",
                "Payment: KES 5,000.00 | 2025-01-03 | Cash", "Receipt: R1", "RENT: KES 5,000.00",
                "VOIDED payment: KES 1.00 |  | Cash", "Correction: Typing slip",
                "Closing debt: KES 3,000.00 | Closing credit: KES 0.00", ""), lines.subList(0, 11));
        // Only the count of the two lines after the first eleven is checked.
        assertEquals(13, lines.size());
    }
}
