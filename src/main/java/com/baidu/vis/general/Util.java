/*
 * Bitmap and asset helpers for the recognizer. checkFile and copyAssets confirm that a model file
 * exists in the APK assets, and copyAssets also copies it once into the app's external files
 * directory. getRGBImageData and resize prepare a Bitmap as packed RGB bytes at a set height.
 * bitmap2Bytes and bytes2Bitmap move raw pixels between a Bitmap and a byte array, and
 * saveRGBDataToJPG turns packed RGB back into a JPEG. The methods share no state and can be called
 * in any order.
 */
package com.baidu.vis.general;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Util {
    private static final String TAG = "Predictor";

    /**
     * Opens the asset only to prove that it exists, then closes it at once; any IOException from
     * open, including a missing name, becomes MissingModleFileInAssetFolder.
     */
    public static void checkFile(Context mContext, String nnFileName) throws SDKExceptions.MissingModleFileInAssetFolder
    {
        AssetManager assetManager = mContext.getAssets();
        InputStream in = null;


        try {
            in = assetManager.open(nnFileName);
        } catch (IOException e) {
            throw new SDKExceptions.MissingModleFileInAssetFolder();
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Returns width*height*3 bytes in row-major R,G,B order with alpha dropped; for example, pixel
     * 0xFF112233 yields 0x11, 0x22, 0x33. The shift binds tighter than the mask, so each channel
     * is (color >> n) & 0xff. Both phase timings are logged at warning level on every call.
     */
    public static byte [] getRGBImageData(Bitmap img)
    {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        long getPixelsStart, getPixelsEnd, getRGBsStart, getRGBsEnd;
        long getPixelsTime, getRGBsTime;

        getPixelsStart = System.currentTimeMillis();
        int[] pixels = new int[imgWidth * imgHeight];
        img.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        getPixelsEnd = System.currentTimeMillis();
        getPixelsTime = getPixelsEnd-getPixelsStart;


        getRGBsStart = System.currentTimeMillis();
        byte [] imageData=new byte[imgWidth * imgHeight * 3];
        for(int i = 0; i < imgWidth * imgHeight; i++)
        {
            int color = pixels[i];
            int r = color >> 16 & 0xff;
            int g = color >> 8 & 0xff;
            int b = color & 0xff;
            imageData[3*i+0] = (byte) r;
            imageData[3*i+1] = (byte) g;
            imageData[3*i+2] = (byte) b;
        }
        getRGBsEnd = System.currentTimeMillis();
        getRGBsTime = getRGBsEnd - getRGBsStart;

        Log.w(TAG, "getPixelsTime = " + getPixelsTime + " ms");
        Log.w(TAG, "getRGBsTime = " + getRGBsTime + " ms");
	return imageData;
    }
    /**
     * Scales to height normsize, keeping the width proportional by integer division but never
     * below normsize. With normsize 32, a 300x600 image gives 300*32/600 = 16, which is raised to
     * 32, so 32x32; a 1200x600 image gives 64x32. An image already normsize tall is returned
     * unchanged, whatever its width.
     */
    public static Bitmap resize(Bitmap img,int normsize)
    {



        if(img.getHeight()!=normsize)
        {
            int height = normsize;
            int width = img.getWidth() * normsize / img.getHeight();
            if(width<=normsize)
            {
                width=normsize;
            }
            img = Bitmap.createScaledBitmap(img,width,height,false);
        }

        return img;
    }
    /**
     * Inverse of getRGBImageData with alpha forced to 0xFF; rgbData needs at least width*height*3
     * bytes. Writes a quality-90 JPEG to bankcard/card.jpg under external storage; an IOException
     * such as a missing directory is only printed.
     */
    public void saveRGBDataToJPG(byte [] rgbData, int width, int height) {
        int[] buffer = new int[width * height];
        int alpha = 0xFF << 24;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = alpha|(rgbData[i*3] & 0xff) << 16 | (rgbData[i*3+1] & 0xff) << 8|rgbData[i*3+2] & 0xff;
        }
        Bitmap bitmapCard = Bitmap.createBitmap(buffer, width, height, Bitmap.Config.ARGB_8888);
        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        File cardPicFile = new File(sdDir+"/bankcard/card.jpg");
        try (FileOutputStream fosCard = new FileOutputStream(cardPicFile)) {
            bitmapCard.compress(Bitmap.CompressFormat.JPEG, 90, fosCard);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies the raw pixel memory in the Bitmap's own config layout, getByteCount bytes (4 per
     * pixel for ARGB_8888); the buffer is heap-allocated, so array() returns its backing array.
     */
    public static byte[] bitmap2Bytes(Bitmap bmp) {
        int bytes = bmp.getByteCount();

        ByteBuffer buf = ByteBuffer.allocate(bytes);
        bmp.copyPixelsToBuffer(buf);

        return buf.array();
    }

    /**
     * Inverse of bitmap2Bytes: bytes must be laid out for the given config and hold at least the
     * full pixel data, or copyPixelsFromBuffer throws.
     */
    public static Bitmap
    bytes2Bitmap(byte[] bytes, int width, int height, Bitmap.Config type) {
        Bitmap stitchBmp = Bitmap.createBitmap(width, height, type);

        stitchBmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));

        return stitchBmp;
    }

    /**
     * Checks run in this order: CPU ABI, asset presence, storage permission, then the
     * existing-file check, all before copying. Copy errors are only logged, and the partial file
     * is removed.
     */
    public static void copyAssets(Context ctx, String nnFileName) throws SDKExceptions.NoSDCardPermission, SDKExceptions.MissingModleFileInAssetFolder, SDKExceptions.IlleagleCpuArch
    {
        String mCpuArc = Build.CPU_ABI;

        // Substring match on the ABI string, so for example armeabi-v7a and arm64-v8a pass.
        if (!(mCpuArc.contains("v7a") || mCpuArc.contains("v8a"))) {
            throw new SDKExceptions.IlleagleCpuArch();
        }
        AssetManager assetManager = ctx.getAssets();
        InputStream in = null;


        // Opened here only as an existence check; the asset is reopened below for the copy.
        try {
            in = assetManager.open(nnFileName);
        } catch (IOException e) {
            throw new SDKExceptions.MissingModleFileInAssetFolder();
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        int cp = ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cp != PackageManager.PERMISSION_GRANTED) {
            throw new SDKExceptions.NoSDCardPermission();
        }

        File fp = new File (ctx.getExternalFilesDir(null), nnFileName);
        // An existing file of any size counts as already copied.
        if (fp.exists()) {
            Log.d (TAG, "NN model on SD card");
            return;
        }

        OutputStream out = null;
        try {
            in = assetManager.open(nnFileName);

            File outFile = new File(ctx.getExternalFilesDir(null), nnFileName);

            out = new FileOutputStream(outFile);

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        } catch(IOException e) {
            Log.e("tag", "Failed to copy asset file: " + nnFileName, e);
            // A partial copy would pass the exists check above on the next call.
            fp.delete();
        }
        finally {
            // Each stream is closed separately so that one failed close does not skip the other;
            // close errors are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }
}
