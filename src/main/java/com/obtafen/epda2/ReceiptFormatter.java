package com.obtafen.epda2;

import com.obtafen.printing.Receipt;
import com.obtafen.printing.ReceiptXml;

/**
 * Builds printable receipt copies.
 */
public class ReceiptFormatter {


    /**
     * Builds a receipt copy from a header and a body and serializes it.
     *
     * @param header The header of the receipt
     * @param body   The body of the receipt
     * @return The serialized receipt
     */
    public static String formatReceipt(String header, String body) {
        // header must not be null, because its length is read below.
        Receipt receipt = new Receipt();
        Receipt.ReceiptItem item = new Receipt.ReceiptItem();

        // 21 characters is treated as one full line at double width.
        int nonCenteredSequenceLength = 21;
        boolean leftAligned = false;
        item.text = header;
        // A single line of full width is not centered
        leftAligned = header.length() == nonCenteredSequenceLength
                && header.indexOf('\n') == -1;
        item.align = leftAligned
                ? Receipt.ReceiptItem.Align.LEFT
                : Receipt.ReceiptItem.Align.CENTER;

        // Every line below reuses this one item, so scale, underline and alignment carry over
        // until they are set again.
        item.heightScale = 2;
        item.widthScale = 2;
        receipt.addItem(item);

        // The marker line keeps the header's double size and alignment, and adds underline.
        item.underline = true;
        item.text = "(Belegkopie)";
        receipt.addItem(item);

        item.underline = false;
        item.align = Receipt.ReceiptItem.Align.LEFT;
        item.widthScale = 1;
        item.heightScale = 1;
        item.text = body;
        receipt.addItem(item);

        // A line of spaces at double height with line spacing 2 leaves vertical space after the
        // body.
        item.lineSpacing = 2;
        item.heightScale = 2;
        item.text = "                                          ";
        receipt.addItem(item);

        // After one single-height line of spaces, two empty lines end the receipt.
        item.lineSpacing = 0;
        item.heightScale = 1;
        receipt.addItem(item);
        item.text = "";
        receipt.addItem(item);
        receipt.addItem(item);

        ReceiptXml receiptXml = new ReceiptXml();
        receiptXml.receipt = receipt;
        return receiptXml.toXml();
    }

}
