/*
 * Builds small thumbnails for image, video and APK files. createThumb picks a builder by MIME
 * type, guessing the type from the path when none is given. Images are decoded twice: bounds first
 * to choose a sample size, then pixels, and the result is scaled to 96x96. Videos use the platform
 * micro thumbnail and APKs give their application icon; failures yield null.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;

/**
 * This class is a thumb manager, which make thumb image.
 * 
 */
public class ThumbManager {
    private static final String TAG = "ThumbManager";

    /**
     * Accepts exactly the type families createThumb has a branch for; null is unsupported.
     */
    public static boolean isSupportedMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        return mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.equals("application/vnd.android.package-archive");
    }

    /**
     * lowerBound is the smallest factor that brings the pixel count down to maxNumOfPixels, and
     * upperBound the largest that keeps both sides at least minSideLength; -1 disables either
     * limit. For a 1920x1080 thumbnail call, lowerBound = ceil(sqrt(2073600 / 9216)) = 15 and
     * upperBound = min(20, 11) = 11, so the ranges do not overlap and 15 is returned.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Rounds up to a power of two for values up to 8 and to a multiple of 8 above that: 3 becomes
     * 4, 5 becomes 8, and 15 becomes (15 + 7) / 8 * 8 = 16. A 0 from failed bounds becomes 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    static final int IMAGE_HEIGHT = 96;
    static final int IMAGE_WIDTH = 96;

    public static Bitmap createThumbFromImage2(File image, FileDescriptor fd) {
        // A missing file is still accepted when a descriptor is given, since decoding then reads
        // fd instead of the path.
        if (!image.exists() && fd == null) {
            Log.e(TAG, "createThumbFromImage() image.exists()=" + image.exists());
            return null;
        }

        Bitmap bm = null;
        Bitmap northBm = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            if (fd == null) {
                BitmapFactory.decodeFile(image.toString(), opts);
            } else {
                BitmapFactory.decodeFileDescriptor(fd, null, opts);
            }

            opts.inSampleSize = computeSampleSize(opts, IMAGE_HEIGHT, IMAGE_HEIGHT * IMAGE_WIDTH);
            opts.inJustDecodeBounds = false;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
            
            if (fd == null) {
                bm = BitmapFactory.decodeFile(image.toString(), opts);
            } else {
                bm = BitmapFactory.decodeFileDescriptor(fd, null, opts);
            } 

            // Scales each axis separately to exactly 96x96, so the aspect ratio is not kept: a
            // 120x68 decode uses factors 0.8 and about 1.41.
            if (bm != null && bm.getWidth() != 0 && bm.getHeight() != 0) {
                float scaledWidth = IMAGE_WIDTH / (float) bm.getWidth();
                float scaledHeight = IMAGE_HEIGHT / (float) bm.getHeight();
                Matrix m = new Matrix();
                m.setScale(scaledWidth, scaledHeight);
                northBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
            } else {
                Log.e(TAG, "ThumbManager decodeFile is null or width is zero or height is zero! bm=" + bm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // createBitmap can return the source itself when nothing changes, so bm is recycled only
        // when it is not the returned thumbnail.
        if (bm != null && bm != northBm) {
            bm.recycle();
        }
        return northBm;
    }

    /**
     * Builds from the path at the platform's micro thumbnail size; fd only lets a missing path
     * pass the first check.
     */
    public static Bitmap createThumbFromVideo(File videoFile, FileDescriptor fd) {
        if (!videoFile.exists() && fd == null) {
            return null;
        }

        Log.d(TAG, "ThumbManager createThumbFromVideo: video=" + videoFile.toString());
        Bitmap pic = null;
        try {
            pic = ThumbnailUtils.createVideoThumbnail(videoFile.toString(), Video.Thumbnails.MICRO_KIND);
            Log.d(TAG, "ThumbManager createVideoThumbnail : pic=" + pic);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (pic != null) {
            return pic;
        }
        return null;
    }
    
    public static Bitmap createThumb(Context context, String filePath, FileDescriptor fd, String type) {
        if (filePath == null) {
            Log.d(TAG, "The file path is null.");
            return null;
        }

        Bitmap bmp = null;
        // An image failure is logged; video or APK failures and any other type just return null.
        if (type == null) {
            type = FileUtils.getMimeType(filePath);
            if (type == null) {
                Log.d(TAG, "The type is null.");
                return null;
            }
            Log.d(TAG, "type = " + type);
        }
       
        File file = new File(filePath);
        if (type.startsWith("image/")) {
            bmp = createThumbFromImage2(file, fd);
            if (bmp == null) {
                Log.e(TAG, "error! createThumbFromImage() fail, bmp=" + bmp);
                return null;
            }
        } else if (type.startsWith("video/")) {
            bmp = createThumbFromVideo(file, fd);
        } else if (type.equals("application/vnd.android.package-archive")) {
            bmp = createThumbFromApk(file, context);
        }
                
        return bmp;
    }

    /**
     * Reads the archive's package info without installing it. Pointing sourceDir and
     * publicSourceDir at the archive lets loadIcon read the icon from it. No icon resource id
     * gives null, and so does a non-bitmap icon, whose failed cast is caught below.
     */
    private static Bitmap createThumbFromApk(File image, Context context) {
        if (!image.exists()) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            PackageInfo info = pm.getPackageArchiveInfo(image.getPath(), 0);
            Drawable icon = null;
            if (info != null && info.applicationInfo != null) {
                if (info.applicationInfo.icon != 0) {
                    info.applicationInfo.sourceDir = image.getPath();
                    info.applicationInfo.publicSourceDir = image.getPath();
                    icon = info.applicationInfo.loadIcon(pm);

                }
            } else {
                return null;
            }

            if (icon != null) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
