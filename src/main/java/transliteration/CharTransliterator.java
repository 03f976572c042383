package transliteration;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.text.Normalizer;

/**
 * Spells a non-ASCII character in Latin letters, for sorting names by their first letter: a
 * Chinese character gives its pinyin in lower case without tone ("张" gives "zhang"), an accented
 * letter gives its base letter ("é" gives "e").
 */
public final class CharTransliterator {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    private CharTransliterator() {
    }

    /**
     * Returns null when the character has no Latin spelling (for example a symbol or an emoji
     * half), so the caller drops it.
     */
    public static String transliterate(char ch) throws BadHanyuPinyinOutputFormatCombination {
        if (Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch, FORMAT);
            return readings != null && readings.length > 0 ? readings[0] : null;
        }
        String decomposed = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (c < 0x80 && Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }
}
