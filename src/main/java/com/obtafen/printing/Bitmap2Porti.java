/*
 * Converts a bitmap into printer bytes in three layouts that share one pixel test, where any color
 * other than exact white is inked. PortiStripe packs up to 64 rows row by row, eight pixels per
 * byte, and Convert() sends one such band at a time with a one-byte trailer and a half-second
 * pause after each. Stripe24 and Stripe8 pack bands of 24 or 8 rows column by column for
 * Convert24Bit() and Convert8bit(), whose band headers carry the width low byte first.
 */
package com.obtafen.printing;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

public class Bitmap2Porti {


    /**
     * Row-major band: width is counted in bytes, not pixels, so each row takes width bytes and the
     * buffer holds width*height bytes.
     */
    public static class PortiStripe {
        private byte[] pixels;
        private byte width;
        private byte height;

        PortiStripe(byte width, byte height){
            pixels = new byte[width*height];
            this.width = width;
            this.height = height;
        }
        byte getHeight(){ return height; }
        byte getWidth(){ return width; }

        void setPixel(int x, int y, boolean value){
            int widthOffset = x/8;
            // Example: with width 48, pixel x = 10 in row y lands in byte y*48 + 1 under mask 128
            // >> 2 = 0x20.
            byte pixelMask = (byte)(128>>x%8);
            if(value){
                pixels[y*width+widthOffset] |= pixelMask;
            }else{
                pixels[y*width+widthOffset] &= ~pixelMask;
            }
        }
        void writeTo(OutputStream outputStream) throws IOException
        {
            outputStream.write(pixels);
        }
    }

    static PortiStripe BitmapToPortiStripe(Bitmap bitmap, int offset){
        PortiStripe portiStripe = new PortiStripe(
                BitLengthToByteLength(bitmap.getWidth()),
                (byte)Math.min(bitmap.getHeight()-offset, 64));
        // Bits past the bitmap's right edge in the last byte of a row stay zero as padding.
        for(int x = 0; x < bitmap.getWidth() && x < portiStripe.getWidth()*8; x++){
            for(int y = 0; offset+y < bitmap.getHeight() && y < portiStripe.getHeight(); y++){
                portiStripe.setPixel(x,y,
                        bitmap.getPixel(x ,offset+y) != Color.WHITE);
            }
        }
        return portiStripe;
    }

    public static byte BitLengthToByteLength(int bitLength) {
        // Rounds up to whole bytes: 384 pixels give 48 bytes and 385 give 49.
        return (byte)Math.ceil(bitLength/8.0);
    }


    public static void Convert(Bitmap bitmap, OutputStream outputStream) throws IOException {
        byte[] prefix =  {};
        outputStream.write(prefix);
        byte[] prefix1 =  {};
        byte[] postfix = {12};
        for(int offset = 0; offset < bitmap.getHeight(); offset+=64){
            PortiStripe stripe = BitmapToPortiStripe(bitmap, offset);
            prefix1[3] = stripe.getWidth();
            prefix1[4] = stripe.getHeight();
            outputStream.write(prefix1);
            stripe.writeTo(outputStream);
            outputStream.write(postfix);
            // An interrupt during the 500 ms pause is logged and the next band follows at once.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        prefix =  new byte[]{};
        outputStream.write(prefix);

    }


    public static class Stripe24 {
        private byte[] pixels;
        private int width;
        private int height;

        Stripe24(int width, int height){
            pixels = new byte[width*3];
            this.width = width;
            this.height = height;
        }
        int getHeight(){ return height; }
        int getWidth(){ return width; }

        void setPixel(int x, int y, boolean value){
            int pixelOffset = y%8;
            int widthOffset = y/8;
            byte pixelMask = (byte)(128>>pixelOffset);
            if(value){
                pixels[x*3+widthOffset] |= pixelMask;
            }else{
                pixels[x*3+widthOffset] &= ~pixelMask;
            }
        }

        void writeTo(OutputStream outputStream) throws IOException {
            outputStream.write(pixels);
        }
    }

    /**
     * Same column layout as the Mini58 band, but the width is capped at 1023 columns.
     */
    static Stripe24 BitmapToStripe24(Bitmap bitmap, int offset){
        Stripe24 stripe24 = new Stripe24(
                Math.min(bitmap.getWidth(), 1023),
                Math.min(bitmap.getHeight()-offset, 24));
        for(int x = 0; x < bitmap.getWidth() && x < stripe24.getWidth(); x++){
            for(int y = 0; offset+y < bitmap.getHeight() && y < stripe24.getHeight(); y++){
                stripe24.setPixel(x,y,
                        bitmap.getPixel(x, offset+y) != Color.WHITE);
            }
        }
        return stripe24;
    }

    public static void Convert24Bit(Bitmap bitmap, OutputStream outputStream) throws IOException {
        byte[] prefix =  {};
        outputStream.write(prefix);

        prefix =  new byte[]{};
        byte[] postfix = {};
        for(int offset = 0; offset < bitmap.getHeight(); offset+=24){
            Stripe24 stripe = BitmapToStripe24(bitmap, offset);

            // 1023 columns split into width_h = 3 and a low byte of 255.
            byte width_h = (byte)(stripe.getWidth()/256);
            prefix[3] = (byte)(stripe.getWidth() - width_h*256);
            prefix[4] = width_h;
            outputStream.write(prefix);

            stripe.writeTo(outputStream);

            outputStream.write(postfix);
        }

        prefix =  new byte[]{};
        outputStream.write(prefix);

    }

    /**
     * Eight-row band, one byte per column with row y in bit 128 >> (y % 8); writeTo sends the
     * column bytes in order.
     */
    public static class Stripe8 {
        private byte[] pixels;
        private int width;
        private int height;

        Stripe8(int width, int height){
            pixels = new byte[width];
            this.width = width;
            this.height = height;
        }
        int getHeight(){ return height; }
        int getWidth(){ return width; }

        void setPixel(int x, int y, boolean value){
            int pixelOffset = y%8;
            byte pixelMask = (byte)(128>>pixelOffset);
            if(value){
                pixels[x] |= pixelMask;
            }else{
                pixels[x] &= ~pixelMask;
            }
        }

        void writeTo(OutputStream outputStream) throws IOException {
            outputStream.write(pixels);
        }
    }

    static Stripe8 BitmapToStripe8bit(Bitmap bitmap, int offset){
        // Unlike the 24-row bands, the width here is not capped, so every column of the bitmap is
        // packed.
        Stripe8 stripe8 = new Stripe8(
                bitmap.getWidth(),
                Math.min(bitmap.getHeight()-offset,8));
        for(int x = 0; x < bitmap.getWidth() && x < stripe8.getWidth(); x++){
            for(int y = 0; offset+y < bitmap.getHeight() && y < stripe8.getHeight(); y++){
                stripe8.setPixel(x,y,
                        bitmap.getPixel(x, offset+y) != Color.WHITE);
            }
        }
        return stripe8;
    }

    public static void Convert8bit(Bitmap bitmap, OutputStream outputStream) throws IOException {
        byte[] prefix =  {};
        outputStream.write(prefix);

        prefix =  new byte[]{};
        byte[] postfix = {};
        // Steps eight rows at a time, so a 20-row bitmap gives bands of 8, 8 and 4 rows.
        for(int offset = 0; offset < bitmap.getHeight(); offset+=8){
            Stripe8 stripe = BitmapToStripe8bit(bitmap, offset);

            byte width_h = (byte)(stripe.getWidth()/256);
            prefix[3] = (byte)(stripe.getWidth() - width_h*256);
            prefix[4] = width_h;
            outputStream.write(prefix);

            stripe.writeTo(outputStream);

            outputStream.write(postfix);
        }

    }
}
