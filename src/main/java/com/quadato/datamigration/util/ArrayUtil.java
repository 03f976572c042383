/*
 * Builds a new String array holding the elements of the first array followed by those of the
 * second.
 */
package com.quadato.datamigration.util;

public class ArrayUtil {

    public static String[] concat(String[] arr1, String[] arr2) {
        String[] arr3 = new String[arr1.length + arr2.length];

        int j = 0;
        for (int i = 0; i < arr1.length; i++) {
            arr3[j++] = arr1[i];
        }
        for (int i = 0; i < arr2.length; i++) {
            arr3[j++] = arr2[i];
        }
        return arr3;
    }

}
