/*
 * Decodes, shrinks, rotates and re-encodes bitmaps, and converts them to and from Base64 text.
 * resampleImage is the central path. It reads only the image bounds, then decodes with a
 * whole-number sample size from getClosestResampleSize. It then builds a Matrix that scales the
 * longer side down to maxDim via getResampling and, for file input, rotates by the EXIF angle from
 * getBitmapDegree. base64ToBitmap and both save methods feed into it, while loadBitmapWithScale
 * does its own two-pass decode from a content Uri or a path, using the power-of-two size from
 * calculateInSampleSize. Every method is static and no state is shared between calls.
 */
package com.torbeto.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *定义图片处理
 */
public class ImageUtil {

    /**
     * 将图片转成Base64字符串
     *
     * @param bitmap
     * @return
     */
    public static String bitmapToBase64(Bitmap bitmap){
        // Stays null when bitmap is null or an IOException is thrown before the encode step, so
        // callers must handle a null result.
        String base64 = null;
        if(bitmap!=null){
            ByteArrayOutputStream baos = null;
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns the compressed JPEG bytes, and the second flush and close in finally are
                // harmless.
                baos = new ByteArrayOutputStream();
                // 将bitmap放入字节数组流中
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // 将bitmap字节数组流输出
                baos.flush();
                // 将bitmap字节数组流关闭
                baos.close();
                // 将bitmap字节数组转化为Base64字符
                base64= Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            }finally{
                try{
                    if(baos!=null){
                        // 将bitmap字节数组流输出
                        baos.flush();
                        // 将bitmap字节数组流关闭
                        baos.close();
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return base64;

    }

    /**
     * 将图片Base64字符串转成Bitmap
     *
     * @param base64Data
     * @param context
     * @return
     */
    public static Bitmap base64ToBitmap(String base64Data, Context context) throws Exception {
        // Any failure, such as bad Base64 text or an undecodable image, is swallowed by the empty
        // catch, so despite the throws clause this method returns null instead of throwing.
        Bitmap bitmap = null;
        try{
            byte[] decode = Base64.decode(base64Data, Base64.DEFAULT);

            DisplayMetrics dm = new DisplayMetrics();
            Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            dis.getMetrics(dm);
            // The limit is the longer screen side in either orientation, e.g. a 1080x2340 display
            // gives 2340, so only images whose longer side exceeds that are shrunk.
            int size = dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels;

            // A null path selects the byte-array branch in resampleImage, which also skips EXIF
            // rotation because rotation needs a file path.
            bitmap = resampleImage(null, decode, size);
        }catch(Exception e){
        }

        return bitmap;
    }

    /**
     * Writes the image resampled to fit maxDim and turned upright from EXIF as a JPEG at quality
     * 75; pathInput must be non-null, since resampleImage returns null for a null path with null
     * data.
     */
    public static void resampleImageAndSaveToNewLocation(String pathInput, String pathOutput, int maxDim) throws Exception {

        Bitmap bmp = resampleImage(pathInput,null,maxDim);
        // The stream is closed in finally even if compress throws, but the bitmap is only recycled
        // after a successful write.
        OutputStream out = new FileOutputStream(pathOutput);
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
        } finally {
            out.close();
        }
        bmp.recycle();
    }

    /**
     * Same flow as the JPEG variant, but encodes WebP at quality 75.
     */
    public static void resampleImageAndSaveToNewLocationWithWebP(String pathInput, String pathOutput, int maxDim) throws Exception {
        Bitmap bmp = resampleImage(pathInput, null, maxDim);
        OutputStream out = new FileOutputStream(pathOutput);
        try {
            bmp.compress(Bitmap.CompressFormat.WEBP, 75, out);
        } finally {
            out.close();
        }
        bmp.recycle();
    }

    /**
     * Returns null when both path and data are null; when both are given, path wins. Example: a
     * 4000x3000 file with maxDim 1500 gets sample size 2 and decodes to 2000x1500; 2000 still
     * exceeds 1500, so the matrix scales by 0.75 to 1500x1125 before any EXIF rotation.
     */
    public static Bitmap resampleImage(String path,byte[] data, int maxDim) throws Exception {
        Bitmap bmp = null;
        if (path != null || data != null) {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
            // outHeight, so the full image is never allocated just to measure it.
            bfo.inJustDecodeBounds = true;

            if(path != null){
                BitmapFactory.decodeFile(path, bfo);
            }else{
                BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
            }

            BitmapFactory.Options optsDownSample = new BitmapFactory.Options();
            // This is the largest whole n with n*maxDim not above the longer side; the decoder
            // rounds non-power-of-two values such as 3 down to a power of two, so the second
            // decode can come out larger than expected.
            optsDownSample.inSampleSize = getClosestResampleSize(bfo.outWidth, bfo.outHeight, maxDim);

            Bitmap bmpt = null;
            if(path != null){
                bmpt = BitmapFactory.decodeFile(path, optsDownSample);
            }else{
                bmpt = BitmapFactory.decodeByteArray(data, 0, data.length, optsDownSample);
            }
            Matrix m = new Matrix();

            // Sampling only shrinks by whole steps, so an exact scale is applied in the matrix
            // only when a side still exceeds maxDim.
            if (bmpt.getWidth() > maxDim || bmpt.getHeight() > maxDim) {
                BitmapFactory.Options optsScale = getResampling(bmpt.getWidth(), bmpt.getHeight(), maxDim);
                m.postScale((float) optsScale.outWidth / (float) bmpt.getWidth(),
                        (float) optsScale.outHeight / (float) bmpt.getHeight());
            }

            // Only file input can carry EXIF data here; if reading it fails, the matrix keeps just
            // the scaling.
            if(path != null){
                try{
                    int degree = getBitmapDegree(path);
                    m.postRotate(degree);
                }catch (Exception e){

                }
            }

            // The true flag requests filtering while the source is scaled and rotated into the
            // result.
            bmp = Bitmap.createBitmap(bmpt, 0, 0, bmpt.getWidth(), bmpt.getHeight(), m, true);
        }

        return bmp;
    }


    /**
     * Maps the EXIF orientation tag to the angle passed to postRotate; ORIENTATION_NORMAL, the
     * mirrored and transposed values, and unreadable files all give 0.
     */
    private static int getBitmapDegree(String path) {
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Scales so the longer side becomes max, rounding each side to the nearest pixel with +0.5;
     * e.g. cx 2000, cy 1500, max 1500 gives scale 0.75 and 1500x1125. The square case uses cx,
     * which equals cy. The Options object only carries the two sizes back to the caller.
     */
    private static BitmapFactory.Options getResampling(int cx, int cy, int max) {
        float scaleVal = 1.0f;
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        if (cx > cy) {
            scaleVal = ((float) max) / cx;
        } else if (cy > cx) {
            scaleVal = ((float) max) / cy;
        } else {
            scaleVal = ((float) max) / cx;
        }
        bfo.outWidth = (int) (cx * scaleVal + 0.5f);
        bfo.outHeight = (int) (cy * scaleVal + 0.5f);

        return bfo;
    }

    /**
     * Counts up until resample*maxDim passes the longer side, then steps back one. For example,
     * max 4000 and maxDim 1000 stop at 5 and return 4. When maxDim already exceeds the image, the
     * loop stops at 1 and steps back to 0, so the method falls through and returns 1.
     */
    private static int getClosestResampleSize(int cx, int cy, int maxDim) {
        int max = Math.max(cx, cy);
        int resample = 1;
        for (resample = 1; resample < Integer.MAX_VALUE; resample++) {
            if (resample * maxDim > max) {
                resample--;
                break;
            }
        }

        if (resample > 0) {
            return resample;
        }
        return 1;
    }

    /**
     * Only the bounds are read, so the returned Options holds outWidth, outHeight and outMimeType
     * but no pixels; the decoder sets outWidth to -1 when the file cannot be decoded.
     */
    public static BitmapFactory.Options getBitmapDims(String path) throws Exception{
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bfo);
        return bfo;
    }

    /**
     * 计算采样率
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 4000x3000 source with a requested 1000x750 gives halves of 2000x1500. The
        // first loop check passes, so the size doubles to 2, then 1000 > 1000 fails, and the
        // result is 2, decoding to 2000x1500. The result is always a power of two, and 1 when the
        // source already fits.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // 取实际宽高的一半
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;
            // 宽和高都大于目标值时采样率加倍，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            while(heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth){
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * fileUri takes priority over path, and any exception, including a missing file or stream,
     * yields null.
     */
    public static Bitmap loadBitmapWithScale(Context context, Uri fileUri, String path, int need_width, int need_height) {
        Bitmap bitmap = null;
        try {
            // 通过设置为true，来只获取图片的大小，而内容实际上获取为null
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (fileUri != null) {
                ContentResolver crr = context.getContentResolver();
                InputStream is = crr.openInputStream(fileUri);
                try {
                    BitmapFactory.decodeStream(is, null, options); // 此时返回bm为空
                } finally {
                    is.close();
                }
            } else {
                BitmapFactory.decodeFile(path, options); // 此时返回bm为空
            }

            // The product is zero when either side is zero, and each zero side is then replaced by
            // the matching screen dimension, so 0x0 means fit-to-screen.
            if (need_width * need_height == 0) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int w_screen = dm.widthPixels;
                int h_screen = dm.heightPixels;

                if(0 == need_height){
                    need_height = h_screen;
                }
                if(0 == need_width){
                    need_width = w_screen;
                }
            }

            int inSampleSize = calculateInSampleSize(options, need_width, need_height);

            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inSampleSize = inSampleSize;
            if (fileUri != null) {
                ContentResolver crr = context.getContentResolver();
                // The content stream is opened again because the bounds pass consumed and closed
                // the first one.
                InputStream is = crr.openInputStream(fileUri);
                try {
                    bitmap = BitmapFactory.decodeStream(is, null, options1);
                } finally {
                    is.close();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(path, options1);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }
}
