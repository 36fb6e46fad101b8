/*
 * Turns a bitmap into printer bytes in bands of 24 rows. Convert() walks the image from the top,
 * BitmapToStripe24() packs each band at one bit per pixel, and each band is written as a five-byte
 * header carrying the band width, then the packed column data, then a three-byte trailer carrying
 * the band height. A pixel counts as inked whenever its color is not exactly white.
 */
package com.obtafen.printing;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

public class Bitmap2Mini58 {


    /**
     * Column-major band of up to 24 rows: each column takes three bytes, with the top row in the
     * high bit of the first byte.
     */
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
            // Example: y = 10 goes to byte x*3 + 1 under mask 128 >> 2 = 0x20.
            byte pixelMask = (byte)(128>>pixelOffset);
            if(value){
                pixels[x*3+widthOffset] |= pixelMask;
            }else{
                pixels[x*3+widthOffset] &= ~pixelMask;
            }
        }

        void writeTo(OutputStream outputStream) throws IOException
        {
            outputStream.write(pixels);
        }
    }


    /**
     * Eight-row band with one byte per column, row y in bit 128 >> (y % 8).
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
    }

    /**
     * Width is capped at 300 columns, and the last band may be shorter than 24 rows: a 50-row
     * bitmap gives offsets 0, 24 and 48 with heights 24, 24 and 2, and unused bits stay zero.
     */
    static Stripe24 BitmapToStripe24(Bitmap bitmap, int offset){
        Stripe24 stripe24 = new Stripe24(
                Math.min(bitmap.getWidth(), 300),
                Math.min(bitmap.getHeight()-offset, 24));
        for(int x = 0; x < bitmap.getWidth() && x < stripe24.getWidth(); x++){
            for(int y = 0; offset+y < bitmap.getHeight() && y < stripe24.getHeight(); y++){
                stripe24.setPixel(x,y,
                        bitmap.getPixel(x,offset+y) != Color.WHITE);
            }
        }
        return stripe24;
    }

    static Stripe8 BitmapToStripe8bit(Bitmap bitmap, int offset){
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

    public static void Convert(Bitmap bitmap, OutputStream outputStream) throws IOException {
        byte[] prefix;
        byte width_h;

        prefix = new byte[]{0x1B, '*', 33, 0, 0};
        byte[] postfix = {0x1B, 'J', 0};
        for(int offset = 0; offset < bitmap.getHeight(); offset+=24){
            Stripe24 stripe = BitmapToStripe24(bitmap, offset);

            // Width goes low byte first: 300 columns give width_h = 1 and prefix[3] = 44.
            width_h = (byte)(stripe.getWidth()/256);
            prefix[3] = (byte)(stripe.getWidth() - width_h*256);
            prefix[4] = (byte)width_h;
            outputStream.write(prefix);

            stripe.writeTo(outputStream);

            postfix[2] = (byte)stripe.getHeight();
            outputStream.write(postfix);
        }

    }
}
