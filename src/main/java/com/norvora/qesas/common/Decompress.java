/*
 * Unpacks a zip archive into a single folder and decodes image files at reduced size. The
 * constructor creates the target folder if needed, so unzip can be called right after
 * construction. unzip flattens every entry into that folder and makes each written file readable
 * by all. calculateInSampleSize picks a power-of-two reduction that decodeSampledBitmap applies to
 * a fixed source size.
 */
package com.norvora.qesas.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private String _zipFile;
    private String _location;
    private Context context;

    public Decompress(String zipFile, String location, Context c) {
        _zipFile = zipFile;
        _location = location;
        context = c;

        // An empty suffix makes this create the target folder itself, along with any missing
        // parents.
        _dirChecker("");
    }

    public void unzip() {
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;
            // Entries are read in archive order from one stream. A failure while writing one entry
            // is logged and the loop moves on, but an error reading the stream itself ends the
            // whole unzip.
            while ((ze = zin.getNextEntry()) != null) {
                // The entry's name after its last '/', with a leading '/'; a root entry has none.
                String fileName = "/" + ze.getName().substring(ze.getName().lastIndexOf('/') + 1);
                Log.v("Decompress", "Unzipping " + fileName);

                try {
                    if (ze.isDirectory()) {
                        // entries are flattened into _location, so directories are skipped
                    } else {
                        // "img/p1.png" and "p1.png" are both written as _location + "/p1.png".
                        // Files with the same name in different folders overwrite each other.
                        FileOutputStream fout = new FileOutputStream(_location + fileName);
                        BufferedOutputStream bufout = new BufferedOutputStream(fout);
                        // A new 1 MiB buffer is allocated for each file entry.
                        byte[] buffer = new byte[1024 * 1024];
                        int read;

                        try {
                            while ((read = zin.read(buffer)) != -1) {
                                bufout.write(buffer, 0, read);
                            }

                            zin.closeEntry();
                        } finally {
                            bufout.close();
                            fout.close();
                        }
                        // The file becomes readable by every user, not only the owner, because the
                        // second argument is false.
                        new File(_location + fileName).setReadable(true, false);
                    }
                } catch (Exception e) {
                    Log.e("Decompress", "while processing image" + ze.getName(), e);
                }
            }

            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
    }

    /**
     * On an out-of-memory failure, decodes again at half width and half height, a quarter of the
     * pixels. Another OutOfMemoryError there is not caught, since it is an Error, not an
     * Exception.
     */
    private Bitmap getBitmap (File file){
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }catch(OutOfMemoryError e){
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                return  BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }catch(Exception e2){
                Log.e("Decompress", "zip", e2);
                return null;
            }
        }
    }

    /**
     * The source size is fixed at 2560 by 1440 instead of being read from the file, so only
     * reqWidth and reqHeight change the result.
     */
    public static Bitmap decodeSampledBitmap(File file,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = 1440;
        final int width = 2560;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(width, height, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(),options);
    }

    /**
     * Returns 1 when the image is no larger than the request. Example: 2560x1440 with a request of
     * 640x360 halves to 1280x720. At 1, both halves exceed the request, so the value doubles to 2.
     * At 2, 360 is not above 360, so 2 is returned and the image decodes at 1280x720.
     */
    public static int calculateInSampleSize(
            int width, int height, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
