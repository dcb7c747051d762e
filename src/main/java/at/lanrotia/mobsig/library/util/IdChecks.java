/*
 * Validates two kinds of identifier strings purely by length and ASCII character pattern. IsReis
 * accepts exactly one letter followed by eight digits. IsPers accepts either eight digits or two
 * letters followed by seven digits. Both use the private IsLetter and IsNumber character tests,
 * and a null argument throws NullPointerException at the length call.
 */
package at.lanrotia.mobsig.library.util;

public class IdChecks {

    /**
     * For example, "A12345678" is true, while "A1234567" passes every checked position and still
     * returns false, as does a value of any length other than 8 or 9.
     */
    public static boolean IsReis(String reis) {
        if (8 == reis.length()) {
            if (!IsLetter(reis.charAt(0)))
                return false;
            if (!IsNumber(reis.charAt(1)))
                return false;
            if (!IsNumber(reis.charAt(2)))
                return false;
            if (!IsNumber(reis.charAt(3)))
                return false;
            if (!IsNumber(reis.charAt(4)))
                return false;
            if (!IsNumber(reis.charAt(5)))
                return false;
            if (!IsNumber(reis.charAt(6)))
                return false;
            IsNumber(reis.charAt(7));
            // an 8 character value is never accepted
            return false;
        } else if (9 == reis.length()) {
            if (!IsLetter(reis.charAt(0)))
                return false;
            if (!IsNumber(reis.charAt(1)))
                return false;
            if (!IsNumber(reis.charAt(2)))
                return false;
            if (!IsNumber(reis.charAt(3)))
                return false;
            if (!IsNumber(reis.charAt(4)))
                return false;
            if (!IsNumber(reis.charAt(5)))
                return false;
            if (!IsNumber(reis.charAt(6)))
                return false;
            if (!IsNumber(reis.charAt(7)))
                return false;
            if (!IsNumber(reis.charAt(8)))
                return false;
        } else return false;
        return true;
    }

    /**
     * For example, "12345678" and "AB1234567" are true, while "A12345678" fails at its second
     * character and a 10-character value fails on length.
     */
    public static boolean IsPers(String pers) {
        if (pers.length() == 8) {
            if (!IsNumber(pers.charAt(0)))
                return false;
            if (!IsNumber(pers.charAt(1)))
                return false;
            if (!IsNumber(pers.charAt(2)))
                return false;
            if (!IsNumber(pers.charAt(3)))
                return false;
            if (!IsNumber(pers.charAt(4)))
                return false;
            if (!IsNumber(pers.charAt(5)))
                return false;
            if (!IsNumber(pers.charAt(6)))
                return false;
            if (!IsNumber(pers.charAt(7)))
                return false;
        } else if (pers.length() == 9) {
            if (!IsLetter(pers.charAt(0)))
                return false;
            if (!IsLetter(pers.charAt(1)))
                return false;
            if (!IsNumber(pers.charAt(2)))
                return false;
            if (!IsNumber(pers.charAt(3)))
                return false;
            if (!IsNumber(pers.charAt(4)))
                return false;
            if (!IsNumber(pers.charAt(5)))
                return false;
            if (!IsNumber(pers.charAt(6)))
                return false;
            if (!IsNumber(pers.charAt(7)))
                return false;
            if (!IsNumber(pers.charAt(8)))
                return false;
        } else return false;
        return true;
    }

    /**
     * Only ASCII letters count, so accented letters such as 'Ä' return false.
     */
    private static boolean IsLetter(char c) {
        if ((c >= 'A') && (c <= 'Z')) return true;
        if ((c >= 'a') && (c <= 'z')) return true;
        return false;
    }

    /**
     * Only the ASCII digits '0' to '9' count; digits from other scripts return false.
     */
    private static boolean IsNumber(char c) {
        if ((c >= '0') && (c <= '9')) return true;
        return false;
    }
}
