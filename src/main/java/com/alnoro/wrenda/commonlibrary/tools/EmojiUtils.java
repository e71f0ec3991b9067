package com.alnoro.wrenda.commonlibrary.tools;

public class EmojiUtils {

    /**
     * Whether the text is made of emoji only: pictographs outside the basic plane (surrogate
     * pairs), the symbol and dingbat blocks, variation selectors and joiners.
     */
    public static boolean isEmojiString(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            if (!isEmojiCodePoint(codePoint) && !isKeycapBase(text, index)) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return true;
    }

    private static boolean isEmojiCodePoint(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)   // pictographs, emoticons, transport, flags
                || (codePoint >= 0x2600 && codePoint <= 0x27BF) // miscellaneous symbols, dingbats
                || (codePoint >= 0x2300 && codePoint <= 0x23FF) // miscellaneous technical
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF) // arrows, stars
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F) // variation selectors
                || codePoint == 0x200D                          // zero width joiner
                || codePoint == 0x20E3                          // combining keycap
                || codePoint == 0x00A9 || codePoint == 0x00AE   // copyright, registered
                || codePoint == 0x2122 || codePoint == 0x3030 || codePoint == 0x303D;
    }

    private static boolean isKeycapBase(String text, int index) {
        char c = text.charAt(index);
        if (!(c >= '0' && c <= '9') && c != '#' && c != '*') {
            return false;
        }
        int next = index + 1;
        if (next < text.length() && text.charAt(next) == '\uFE0F') {
            next++;
        }
        return next < text.length() && text.charAt(next) == '\u20E3';
    }
}
