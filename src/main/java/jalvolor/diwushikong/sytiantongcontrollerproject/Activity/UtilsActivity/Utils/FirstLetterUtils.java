package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils;

public class FirstLetterUtils {
    /**
     * Returns an upper-case letter key for the first character of the name, or "#" for null,
     * blank, or other characters.
     */
    public static String getFirstLetters(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "#"; // To handle empty or null names
        }

        // Only the first character counts; a leading space therefore yields "#".
        String firstChar = name.substring(0, 1);
        if (firstChar.matches("[a-zA-Z]")) {
            return firstChar.toUpperCase(); // Return uppercase alphabet
        } else if (firstChar.matches("[\\u4E00-\\u9FA5]")) {
            return PinyinUtil.getFirstLetter(firstChar); // First pinyin letter of a Chinese character
        } else {
            return "#";
        }
    }
}
