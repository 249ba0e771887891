/*
 * Formats a Calendar by plain text substitution. Each token of a fixed table (yyyy, yy, MM, M, dd,
 * d, hh, h, mm, m, ss, s, zzz, z) is replaced everywhere in the format by its field, with a width
 * rule per token and a month offset. AP or ap is then replaced by the AM/PM marker. Tokens match
 * anywhere in the string, literal text included, and a format holding AP or ap switches the hour
 * tokens to the 12-hour field.
 */
package quarato.tm6.mgc.util.text;

import java.util.Calendar;

public class DateTimeFormatter {
    
    public static String toString(Calendar calendar, String format) {
        // A null format falls back to DEFAULT_FORMAT.
        String result = new String((format != null)?format:DEFAULT_FORMAT);
        int idx = -1;
        // Checked on the raw format, before any token is replaced.
        boolean use_12h_time =(result.indexOf(AP_PATTERN[0]) >= 0) ||
                                        (result.indexOf(AP_PATTERN[1]) >= 0);
        int[] pattern_ids = (use_12h_time)?ALTERNATE_AUTO_PATTERN_IDS:AUTO_PATTERN_IDS;
        // Tokens are taken in table order. Replaced values are digits, so they never match a later
        // token.
        for(int z=0;z<AUTO_PATTERN.length;z++) 
            if((idx = result.indexOf(AUTO_PATTERN[z])) >= 0) {
                // Example: MONTH is zero-based, so index 0 plus a fix of 1 gives "1", which "MM"
                // pads to "01".
                String value = String.valueOf(calendar.get(pattern_ids[z]) + AUTO_PATTERN_FIX[z]);
                // The 12-hour field counts noon and midnight as 0; the clock shows 12.
                if(pattern_ids[z] == Calendar.HOUR && value.equals("0")) value = "12";
                // length 0: strip trailing zeros, >0: pad or cut to fixed width, <0: keep as is
                if(AUTO_PATTERN_LENGTH[z] == 0) {
                    while((value.length() > 1) && value.endsWith("0")) value = value.substring(0,value.length()-1);
                } else if(AUTO_PATTERN_LENGTH[z] > 0) {
                    // Short values get leading zeros and long ones keep their last digits: a
                    // four-digit year under "yy" keeps its last two, and millisecond 5 under "zzz"
                    // becomes "005".
                    if(value.length() < AUTO_PATTERN_LENGTH[z]) 
                        while(value.length() < AUTO_PATTERN_LENGTH[z]) value = new StringBuffer("0").append(value).toString();
                    else if(value.length() > AUTO_PATTERN_LENGTH[z]) value = value.substring(value.length()-AUTO_PATTERN_LENGTH[z]);
                }
                // idx already holds the first match; the loop replaces it and every later one.
                do {
                    result = new StringBuffer(result.substring(0,idx)).append(value).append(
                        result.substring(idx+AUTO_PATTERN[z].length())).toString();
                } while((idx = result.indexOf(AUTO_PATTERN[z])) >= 0);
            }
        // Runs after all number tokens, so the M and m inside AM, PM, am and pm are not replaced
        // in turn.
        if(use_12h_time) {
            // v steps by 2, so pattern z picks its pair at AP_VALUE[2z] and AP_VALUE[2z+1].
            for(int z=0,v=0;z<AP_PATTERN.length;z++,v+=2) {
                if((idx = result.indexOf(AP_PATTERN[z])) >= 0) {
                    String value = calendar.get(Calendar.AM_PM) == Calendar.AM?
                        AP_VALUE[v]:AP_VALUE[v+1];
                    do {
                        result = new StringBuffer(result.substring(0,idx)).append(value).append(
                            result.substring(idx+AP_PATTERN[z].length())).toString();
                    } while((idx = result.indexOf(AP_PATTERN[z])) >= 0);
                }
            }
        }
        return result;
    }

    /**
     * Holds no AP, so "h" here prints the 0-23 hour unpadded.
     */
    private static final String DEFAULT_FORMAT = "dd.MM.yyyy h:mm:ss";
    /**
     * Each long token precedes its short form, so "yyyy" is not taken as two "yy".
     */
    private static final String[] AUTO_PATTERN    = {"yyyy","yy",   "MM","M","dd","d", "hh","h", "mm","m", "ss","s", "zzz","z"};
    /**
     * -1 keeps the value, 2 and 3 pad or cut, and 0 strips trailing zeros: millisecond 450 under
     * "z" prints "45", while 0 stays "0".
     */
    private static final int[] AUTO_PATTERN_LENGTH =  {   -1,     2,      2,   -1,   2,    -1,    2,   -1,   2,   -1,   2,   -1,  3,  0};
    /**
     * Only the month tokens add 1.
     */
    private static final int[] AUTO_PATTERN_FIX    =  {   0,      0,      1,   1,     0,     0,    0,    0,   0,      0,  0,   0,  0,   0};
    /**
     * The two id tables differ only in the hour entries: HOUR_OF_DAY here, HOUR (0-11) in the
     * alternate.
     */
    private static final int[] AUTO_PATTERN_IDS    =  {   Calendar.YEAR, Calendar.YEAR, Calendar.MONTH, Calendar.MONTH
                                                            ,Calendar.DATE, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY
                                                            ,Calendar.MINUTE, Calendar.MINUTE, Calendar.SECOND, Calendar.SECOND,
                                                            Calendar.MILLISECOND, Calendar.MILLISECOND};
    private static final int[] ALTERNATE_AUTO_PATTERN_IDS = {Calendar.YEAR, Calendar.YEAR, Calendar.MONTH, Calendar.MONTH
                                                            ,Calendar.DATE, Calendar.DATE, Calendar.HOUR, Calendar.HOUR
                                                            ,Calendar.MINUTE, Calendar.MINUTE, Calendar.SECOND, Calendar.SECOND,
                                                            Calendar.MILLISECOND, Calendar.MILLISECOND};
    private static String[] AP_PATTERN = {"AP","ap"};
    /**
     * Two values per AP_PATTERN entry, AM first.
     */
    private static String[] AP_VALUE   = {"AM","PM","am","pm"};
    
}
