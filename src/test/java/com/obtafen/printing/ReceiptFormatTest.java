package com.obtafen.printing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFormatTest {

    @Test
    public void readsTheLinesUnderPrintWithTheirAttributes() {
        ReceiptXml xml = new ReceiptXml();
        assertTrue(xml.parseXml("<ePay><Head><Line>not printed</Line></Head><Print>"
                + "<Line Align=\"R\" Height=\"2\" Width=\"3\" Underline=\"1\" Restriction=\"CopyOnly\">Kopie</Line>"
                + "<Line Align=\"C\" Restriction=\"OriginalOnly\" Appearance=\"QRM\">R-4711</Line></Print></ePay>"));
        assertEquals(2, xml.receipt.items.size());
        Receipt.ReceiptItem copy = xml.receipt.items.get(0);
        assertEquals("Kopie", copy.text);
        assertEquals(Receipt.ReceiptItem.Align.RIGHT, copy.align);
        assertEquals(2, copy.heightScale);
        assertEquals(3, copy.widthScale);
        assertEquals(1, copy.lineSpacing);
        assertTrue(copy.underline && !copy.bold);
        Receipt.ReceiptItem qr = xml.receipt.items.get(1);
        assertEquals(Receipt.ReceiptItem.Align.CENTER, qr.align);
        assertEquals(Receipt.ReceiptItem.FontType.QR_M, qr.fontType);
        assertTrue(qr.bold && !qr.underline);

        assertFalse("a height that is no number", new ReceiptXml().parseXml("<ePay><Print><Line Height=\"x\">a</Line></Print></ePay>"));
    }

    @Test
    public void writesXmlThatReadsBackWithItsTrailingSpace() {
        ReceiptXml xml = new ReceiptXml();
        xml.parseXml("<ePay><Print><Line Align=\"C\" Height=\"2\">Summe &amp; Trinkgeld </Line></Print></ePay>");
        String written = xml.toXml();
        assertTrue(written, written.contains("<Line Align=\"C\" Height=\"2\">Summe &amp; Trinkgeld&#32;</Line>"));
        ReceiptXml back = new ReceiptXml();
        assertTrue(back.parseXml(written));
        assertEquals("Summe & Trinkgeld ", back.receipt.items.get(0).text);
    }

    @Test
    public void formatsLinesForThePrinter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrinterProtocol.printLine(out, "Müller");
        assertArrayEquals("umlauts in the German character set",
                "M\u001BR\u0002}\u001BR\u0000ller\n".getBytes(StandardCharsets.ISO_8859_1), out.toByteArray());

        out.reset();
        EscPosCommands.setSpacing(out, 2, 3);
        EscPosCommands.writeLine(out, "Straße");
        assertArrayEquals(("\u001D!\u0021Stra\u00E1e\n").getBytes(StandardCharsets.ISO_8859_1), out.toByteArray());
    }
}
