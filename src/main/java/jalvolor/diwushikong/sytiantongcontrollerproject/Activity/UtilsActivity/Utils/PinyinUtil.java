/*
 * Returns the upper-case first letter of the first pinyin reading of a string's first character.
 * It returns "#" for a null or empty string or when pinyin4j yields no reading, as it does for
 * non-Chinese characters.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字拼音首字母 (大写); 读不出时为 "#".
 */
public class PinyinUtil {

    public static String getFirstLetter(String oneChar) {
        if (oneChar == null || oneChar.isEmpty()) {
            return "#";
        }
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(oneChar.charAt(0));
        // For a character with several readings only the first is used; a reading such as "zhong1"
        // gives "Z".
        if (pinyin == null || pinyin.length == 0 || pinyin[0].isEmpty()) {
            return "#";
        }
        return pinyin[0].substring(0, 1).toUpperCase();
    }
}
