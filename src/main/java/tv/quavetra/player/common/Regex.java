/*
 * Static validators for email, URL and password strings. The email, URL and password checks return
 * false for null instead of throwing. The password check needs a length of eight to twelve and
 * passes when any two of three character-class tests succeed.
 */
package tv.quavetra.player.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {

    /*📌 이메일 */
    public static boolean isEmail(String email){
        boolean valid = false;
        String regex = "[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+";

        if (email == null) return valid;

        // The pattern is compiled on every call. matches() requires the whole trimmed string to
        // fit, so outer spaces are ignored but inner ones fail.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email.trim());
        if(m.matches()) {
            valid = true;
        }

        return valid;
    }

    public static boolean isURL(String url){
        boolean valid = false;
        // The final class excludes period, comma, semicolon, colon, question and exclamation
        // marks, so a URL ending in a dot is rejected.
        String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        if(url == null) return  valid;

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url.trim());

        if(m.matches()) {
            valid = true;
        }
        return valid;
    }

    /*📌 비밀번호 : 8자~12자/영문/숫자/특수문자 중 2가지 조합 */

    public static boolean isPassword(String str) {
        boolean flag = false;
        int point = 0;
        // Length is checked before any pattern, so a thirteen-character mix of letters and digits
        // still fails.
        if (str == null || str.length() < 8 || str.length() > 12)
            return flag;

        if (isContainEnglish(str)) {
            point++;
        }
        if (isContainNumeric(str)) {
            point++;
        }
        if (isContainSpecialCharacter(str)) {
            point++;
        }

        // For example, abcd1234 scores for a letter and a digit, so point is 2 and it passes;
        // abcdefgh scores only 1 and fails.
        if(point >= 2) {
            flag = true;
        }
        return flag;
    }

    // 영어 포함
    public static boolean isContainEnglish(String str) {
        boolean flag = false;
        if(str.matches(".*[a-zA-Z].*")) {
            flag = true;
        }
        return flag;
    }

    // 수 포함
    public static boolean isContainNumeric(String str) {
        boolean flag = false;
        if(str.matches(".*[0-9].*")) {
            flag = true;
        }
        return flag;
    }

    // 특수문자 포함
    public static boolean isContainSpecialCharacter(String str) {
        boolean flag = false;
        // 영문, 한글, 숫자가 아니면 특수문자로 판단
        if(!str.matches("[0-9a-zA-Zㄱ-ㅎㅏ-ㅣ가-\ud79d]*")) {
            // Any character outside digits, Latin letters and the listed Hangul ranges counts,
            // including a space.
            flag = true;
        }
        return flag;
    }

}
