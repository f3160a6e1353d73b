/*
 * Builds file paths in a torbeTo folder at the external storage root and creates that folder on
 * demand. It also saves and loads PNG bitmaps there, and resolves content and file Uris to
 * filesystem paths. Each path method first checks that storage is mounted through isExist and
 * getSDCardPath. New media paths get a random UUID name, while getCachePath points into a cache
 * subfolder. loadBitmap reads back files written by saveBitmap under the same id plus ".png",
 * decoding them through ImageUtil.loadBitmapWithScale.
 */
package com.torbeto.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Paths live under the torbeTo folder on external storage; methods return null when storage
 * isn't mounted.
 */
public class SdUtil {
    /**
     * Public and non-final, so changing it moves every path produced by later calls.
     */
    public static String m_str_torbeTo = "torbeTo";

    public static boolean isExist(){
        String str_sd_stat = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false.
        if(str_sd_stat.equals(Environment.MEDIA_MOUNTED)){
            return true;
        }
        return false;
    }

    /**
     * Writes torbeTo/<id>.png, replacing any existing file; PNG is lossless, so the quality value
     * 80 is ignored by the encoder. Returns true only after the whole write completes, and false
     * when storage is missing or any exception is thrown.
     */
    public static boolean saveBitmap(Bitmap bitmap,String str_image_id_){
        boolean bSuccess = false;
        try
        {
            String str_sd_path = getSDCardPath();
            if(str_sd_path != null){
                String str_folder = getSDCardPath() + "/" + m_str_torbeTo;
                File path = new File(str_folder);
                String str_file_name = str_folder + "/" + str_image_id_ + ".png";
                File file = new File(str_file_name);

                if(!path.exists()){
                    path.mkdirs();
                }

                // Deleting before createNewFile makes the new file replace any earlier image with
                // the same id.
                if(file.exists()){
                    file.delete();
                }

                file.createNewFile();

                FileOutputStream fos= new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                fos.flush();
                fos.close();
                bSuccess = true;
            }
        }
        catch (Exception e)
        {
        }

        return bSuccess;
    }


    public static String getVideoPath(){
        String str_sd_path = getSDCardPath();
        if(str_sd_path == null){
            return null;
        }

        // Only the folder is created; the returned path, such as <root>/torbeTo/<uuid>.mp4, names
        // a file that does not exist yet.
        UUID uuid = UUID.randomUUID();
        String str_name = uuid.toString();

        str_name = str_sd_path + "/" + m_str_torbeTo + "/" + str_name + ".mp4";

        File path = new File(str_sd_path + "/" + m_str_torbeTo);
        if(!path.exists()){
            path.mkdirs();
        }
        return str_name;
    }



    public static String getRecordPath(String postfix){
        String str_sd_path = getSDCardPath();
        if(str_sd_path == null){
            return null;
        }

        UUID uuid = UUID.randomUUID();
        String str_name = uuid.toString();

        // The postfix follows a dot, so "m4a" gives <uuid>.m4a.
        str_name = str_sd_path + "/" + m_str_torbeTo + "/" + str_name + "." + postfix;

        File path = new File(str_sd_path + "/" + m_str_torbeTo);
        if(!path.exists()){
            path.mkdirs();
        }
        return str_name;
    }

    public static String getImgPath(){
        String str_sd_path = getSDCardPath();
        if(str_sd_path == null){
            return null;
        }

        UUID uuid = UUID.randomUUID();
        String str_name = uuid.toString();

        str_name = str_sd_path + "/" + m_str_torbeTo + "/" + str_name + ".jpg";

        File path = new File(str_sd_path + "/" + m_str_torbeTo);
        if(!path.exists()){
            path.mkdirs();
        }
        return str_name;
    }


    /**
     * With f null the result is the cache folder itself, otherwise cache/f. Both torbeTo and cache
     * are created, but subfolders inside f are not, so "a/b" leaves cache/a missing.
     */
    public static String getCachePath(String f){
        String str_sd_path = getSDCardPath();
        if(str_sd_path == null){
            return null;
        }

        String str_name = "";
        if (f != null) {
            str_name = "/" + f;
        }

        str_name = str_sd_path + "/" + m_str_torbeTo + "/cache" + str_name;

        File path = new File(str_sd_path + "/" + m_str_torbeTo);
        if(!path.exists()){
            path.mkdirs();
        }

        File path1 = new File(str_sd_path + "/" + m_str_torbeTo + "/cache");
        if(!path1.exists()){
            path1.mkdirs();
        }
        return str_name;
    }


    /**
     * Content Uris are resolved through the _data column. It returns null when the query yields no
     * row, when the column is absent, when the cursor is null (the exception is caught), or for
     * schemes other than content and file.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * The result of mkdirs is not checked, so this returns true whenever storage is mounted, even
     * if the folder could not be created.
     */
    public static boolean createPath(){
        boolean b = false;
        String str_sd_path = getSDCardPath();
        if(str_sd_path != null){
            String str_folder = getSDCardPath() + "/" + m_str_torbeTo;

            try{
                File path = new File(str_folder);
                if(!path.exists()){
                    path.mkdirs();
                }

                b = true;
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        return b;
    }

    /**
     * Returns null for a null id, unmounted storage, a missing file or any decode error; otherwise
     * it decodes the file scaled toward need_width by need_height.
     */
    public static Bitmap loadBitmap(Context context,String str_image_id_, int need_width, int need_height){
        Bitmap bitmap = null;
        try{
            if(str_image_id_ != null){
                String str_sd_path = getSDCardPath();
                if(str_sd_path != null){
                    String str_folder = geteasyLearnRoot();
                    File path = new File(str_folder);
                    String str_file_name = getFilePath(str_image_id_ + ".png");
                    File file = new File(str_file_name);

                    if(path.exists() && file.exists()){
                        Log.d("SdUtil","load Bitmap cache successful: " + str_image_id_ + ".png");
                        bitmap = ImageUtil.loadBitmapWithScale(context, null, str_file_name, need_width, need_height);
                    }
                }
            }
        }
        catch(Exception e){
        }

        return bitmap;
    }

    private static String getSDCardPath(){
        if(isExist()){
            return Environment.getExternalStorageDirectory().toString();
        }

        return null;
    }

    /**
     * Unlike getSDCardPath, this also creates the torbeTo folder before returning its path.
     */
    public static String geteasyLearnRoot(){
        if(isExist()){
            File file_torbeTo_root = Environment.getExternalStorageDirectory();
            File path = new File(file_torbeTo_root.toString() + "/" + m_str_torbeTo);
            if(!path.exists()){
                path.mkdirs();
            }

            return file_torbeTo_root.toString() + "/" + m_str_torbeTo;
        }

        return  null;
    }

    /**
     * Only joins the name onto the folder; the file may not exist, and the result is null when
     * storage is unmounted.
     */
    public static String getFilePath(String str_file_name_){
        String file_torbeTo_root = geteasyLearnRoot();
        if(file_torbeTo_root != null){
            return  file_torbeTo_root + "/" + str_file_name_;
        }

        return null;
    }

}
