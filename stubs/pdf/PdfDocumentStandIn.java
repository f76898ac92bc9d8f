/*
 * Stand-in for android.graphics.pdf.PdfDocument, the host's PDF renderer, which has no working
 * native side under Robolectric: a shadow whose pages hand out a Canvas that keeps the text drawn
 * on it, and whose writeTo writes a real PDF of that text at the same places and sizes with
 * Apache PDFBox. Lines, shapes and images are drawn on the page canvas but left out of the PDF.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    private final List<TextCanvas> pages = new ArrayList<>();
    private boolean closed;

    /** A page canvas that keeps each text it is given: the text, where, its size and weight. */
    static final class TextCanvas extends Canvas {
        final int width;
        final int height;
        final List<Object[]> texts = new ArrayList<>();

        TextCanvas(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            this.width = width;
            this.height = height;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            Typeface typeface = paint.getTypeface();
            texts.add(new Object[]{text, x, y, paint.getTextSize(), typeface != null && typeface.isBold()});
        }
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        TextCanvas canvas = new TextCanvas(info.getPageWidth(), info.getPageHeight());
        pages.add(canvas);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        try (PDDocument document = new PDDocument()) {
            for (TextCanvas canvas : pages) {
                PDPage page = new PDPage(new PDRectangle(canvas.width, canvas.height));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    for (Object[] text : canvas.texts) {
                        PDType1Font font = (Boolean) text[4] ? bold : regular;
                        content.beginText();
                        content.setFont(font, (Float) text[3]);
                        content.newLineAtOffset((Float) text[1], canvas.height - (Float) text[2]);
                        content.showText(encodable(font, (String) text[0]));
                        content.endText();
                    }
                }
            }
            document.save(out);
        }
    }

    /** The text with each character the font can't write replaced by '?'. */
    private static String encodable(PDType1Font font, String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                out.append(c);
            } catch (IllegalArgumentException | IOException unwritable) {
                out.append('?');
            }
        }
        return out.toString();
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
