/*
 * Static helpers: one sums the sizes of files, walking into directories recursively, and one tests
 * whether an integer lies in an inclusive range.
 */
package com.quadato.datamigration.util;

import java.io.File;

public class FileUtils2 {

    /**
     * 获取指定文件大小，目录则递归累加其中所有文件的大小
     *
     * @param f File
     *
     * @return long
     */
    public static long getFileSize(File f) {
        // A directory whose listing fails (listFiles returns null) contributes 0. Sub-directories
        // recurse, and plain files add File.length(), which is 0 for a file that does not exist.
        long size = 0;
        if (f.isDirectory()) {
            File[] flist = f.listFiles();
            if (flist == null) {
                return size;
            }
            for (File value : flist) {
                if (value.isDirectory()) {
                    size += getFileSize(new File(value.getPath()));
                } else {
                    size += value.length();
                }
            }
        } else {
            size += f.length();
        }
        return size;

    }

    /**
     * True exactly when start <= num <= end: (5, 1, 9) gives max 5 == min 5. If start > end the
     * result is always false, since max >= start > end >= min.
     */
    public static boolean isInRange(int num, int start, int end) {
        return Math.max(start, num) == Math.min(num, end);
    }
}
