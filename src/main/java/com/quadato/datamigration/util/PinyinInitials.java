package com.quadato.datamigration.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Gives the sort initials of a display name: each Chinese character becomes the upper-case first
 * letter of its pinyin, every other character is kept as it is. For example "张三 Li" gives
 * "ZS Li", so the first character of the result is the letter lists are sorted and indexed by.
 */
public final class PinyinInitials {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    private PinyinInitials() {
    }

    /**
     * Returns "" for null or empty text. A Chinese character with no known reading is kept as it
     * is.
     */
    public static String withInitial(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            builder.append(initialOf(ch));
        }
        return builder.toString();
    }

    private static char initialOf(char ch) {
        if (Character.UnicodeScript.of(ch) != Character.UnicodeScript.HAN) {
            return ch;
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch, FORMAT);
            if (readings != null && readings.length > 0 && readings[0].length() > 0) {
                return readings[0].charAt(0);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            MzLog.errorWithException("PinyinInitials", "pinyin format", e);
        }
        return ch;
    }
}
