/*
 * Holds an ordered list of receipt lines, each a ReceiptItem carrying text and formatting.
 * addItem() stores a clone, so changing an item after adding it leaves the receipt untouched, and
 * clone() rebuilds the list through addItem(), giving a new receipt with its own item copies.
 */
package com.obtafen.printing;

import java.util.ArrayList;

public class Receipt implements Cloneable{
    public ArrayList<ReceiptItem> items = new ArrayList<ReceiptItem>();

    public void addItem(ReceiptItem item) {
        try{
            items.add(item.clone());
        }catch (CloneNotSupportedException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Receipt result = new Receipt();
        for(ReceiptItem item : items){
            result.addItem(item);
        }
        return result;
    }

    public void clear(){
        items.clear();
    }
    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getItemCount() - 1.
     */
    ReceiptItem getItem(int index){
        return items.get(index);
    }
    int getItemCount(){
        return items.size();
    }

    /**
     * Its fields are primitives, enums and strings, so the field-by-field copy from super.clone()
     * shares no state that could be changed through either copy.
     */
    public static class ReceiptItem implements Cloneable {
        public enum Align {
            LEFT,
            RIGHT,
            CENTER,
            EAlign
        }

        public enum FontType {
            DEFAULT_TEXT,
            OCR_A,
            QR_M
        }

        public String text;
        public int widthScale;
        public int heightScale;
        public int lineSpacing;
        public boolean bold;
        public boolean underline;
        public Align align;
        public FontType fontType;

        String data;

        public ReceiptItem(){
            reset();
        }

        /**
         * Defaults: empty text, scale 1 in both directions, no extra spacing, plain left-aligned
         * default font.
         */
        public void reset(){
            text = "";
            widthScale = 1;
            heightScale = 1;
            lineSpacing = 0;
            bold = false;
            underline = false;
            align = Align.LEFT;

            data = "";
            fontType = ReceiptItem.FontType.DEFAULT_TEXT;
        }

        @Override
        public ReceiptItem clone() throws CloneNotSupportedException{
            ReceiptItem result = (ReceiptItem) super.clone();
            return result;
        }
    }
}
