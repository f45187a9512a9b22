/*
 * Static helpers that format numbers as fixed-width or trimmed strings for aligned text output,
 * split comma lists, break compact option strings into name-and-argument arrays, and test
 * characters and URL-like strings. The class shares only two DecimalFormat instances: numberFormat
 * feeds the significant-digit formatter, and myFormatter is created on first use by the
 * seven-column formatter. The option tokenizer uses the character tests at the end of the class
 * and can write HTML tables to a debug printout.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class TextUtils {
    private static DecimalFormat myFormatter=null;
    /**
     * Has no grouping separator and many optional fraction digits, so formatNumber(double,int)
     * receives a long expansion and trims it itself.
     */
    static DecimalFormat numberFormat=new DecimalFormat("0.###################");

    /**
     * Formats the elapsed time in seconds.
     * @param time time in milliseconds
     * @return time formatted as seconds expressed with three decimal place accuracy
     */
    public static String formatTimeSMMM(long time){
        // Writes the whole seconds, then the millisecond remainder left-padded with zeros to three
        // digits, so 5007 gives 5.007 and 12345 gives 12.345.
        StringBuffer s=new StringBuffer(10);
        s.append (time/1000L);
        s.append(".");
        String tmp=String.valueOf(time%1000L);
        for (int i=3; i>tmp.length(); --i)
            s.append('0');

        s.append(tmp);
        return s.toString();
    }

    public static String formatNumber (int number, int width) {
        return formatNumber (number, width, ' ');
    }

    public static String formatNumber (int number, int width, char fill) {
        return formatNumber (number, width, fill,(String)null);
    }

    /**
     * Appends as much of post as fits within width after the digits, then left-pads with fill. A
     * number already wider than width comes back whole, not cut. Example: 42 with width 6, fill '
     * ' and post "abc" gives " 42abc".
     */
    public static String formatNumber (int number, int width, char fill,String post) {
        StringBuffer sb=new StringBuffer(width);
        String ret;
        int len;
        ret=Integer.toString (number);
        if (ret.length()<width&&post!=null)
            ret+=post.substring (0, Math.min (post.length(), width-ret.length()));
        len=ret.length();
        for (int i=len; i<width; ++i)
            sb.append (fill);
        sb.append (ret);
        return sb.toString();
    }

    public static String formatNumberCenter(int number, int width, char fill){
        StringBuffer sb=new StringBuffer(width);
        String ret;
        int right;
        int left;
        ret=Integer.toString(number);
        // Any odd leftover space goes to the right, so 7 in width 4 gets one fill on the left and
        // two on the right. When the number is wider than width, both counts are zero or negative
        // and no fill is added.
        left=(width-ret.length())/2;
        right=width-ret.length()-left;
        for(int i=0; i<left; ++i)
            sb.append (fill);

        sb.append(ret);
        for(int i=0; i<right; ++i)
            sb.append (fill);

        return sb.toString();
    }

    /**
     * Pads the trimmed text from formatNumber(double,int) so numbers line up in columns. Trailing
     * spaces are added only while the text is shorter than width-1, then leading spaces bring it
     * up to width. Text already longer than width is returned unchanged.
     */
    public static String formatNumber (double number, int width, int digits, int pointpos) {
        StringBuffer sb=new StringBuffer(width);
        sb.append (formatNumber(number, digits));
        int point=sb.indexOf (".");
        // With no point, up to pointpos+1 spaces are appended. With a point, the loop starts at
        // pointpos plus the number of characters after the point and runs only while that index
        // stays at or below pointpos.
        if (point==-1)
            for (int i=0; i<=pointpos&&sb.length()<width-1; ++i)
                sb.append(' ');
        else
            for (int i=pointpos-point+sb.length()-1; i<=pointpos&&sb.length()<width-1; ++i)
                sb.append(' ');
        while (sb.length()<width)
            sb.insert (0,' ');

        return sb.toString();
    }

    /**
     * Cuts the DecimalFormat expansion down to digits significant figures by truncation, not
     * rounding.
     */
    public static String formatNumber (double number, int digits){
        String tmp=numberFormat.format (number);
        // For magnitudes below one, keeps digits characters counted from the first non-zero digit,
        // so 0.0012345 with digits 3 gives 0.00123. Zero formats as "0" and does not enter this
        // branch.
        if (tmp.startsWith("0.")||tmp.startsWith("-0.")){
            for (int i=0; i<tmp.length(); ++i){
                char j=tmp.charAt(i);
                if (Character.isDigit (j)&&j!='0'){
                    return tmp.substring(0, Math.min(tmp.length(), i+digits));
                }
            }
            // Reached only when no non-zero digit follows the leading zeros; the text is returned
            // as is.
            return tmp;
        }
        else{
            // lenOfTxt counts integer digits, and lenOfRet counts characters before the point,
            // including any minus sign.
            int lenOfRet=0;
            int lenOfTxt=0;
            for (int i=0; i<tmp.length(); ++i){
                char j=tmp.charAt(i);
                if (Character.isDigit (j))
                    ++lenOfTxt;

                // At the point, any digits still owed are taken from the fraction: 123.4567 with
                // digits 5 has i=3 and three integer digits, so the length is 6 and the result is
                // 123.45. If the integer part already has digits or more, lenOfRet stays at i and
                // the point is dropped, so 123456.7 with digits 3 becomes 123456.
                if (j=='.'){
                    if (lenOfTxt<digits)
                        lenOfRet=Math.min(tmp.length(), 1+digits-lenOfTxt+i);
                    break;
                }
                ++lenOfRet;
            }
            // When the text has no point, the loop counts every character and the whole string is
            // returned.
            return tmp.substring(0, lenOfRet);
        }
    }

    /**
     * Produces a seven-character layout for values below 100 in magnitude: a sign column, two
     * integer places, the point and three decimals, with the leading zero and trailing zeros
     * blanked.
     */
    public static String formatNumber(double d) {
        if (Double.isNaN(d)) {
            return "NaN";
        }
        if (Double.isInfinite(d)) {
            return "Inf";
        }
        if (myFormatter == null){
            myFormatter = new DecimalFormat("00.000");
        }

        // The leading space takes the place of a minus sign, so positive and negative values share
        // the same columns.
        String res = (d < 0? "": " ") + myFormatter.format(d);
        char[] cha = res.toCharArray();
        // Trailing zeros are blanked from the right. If all three decimals are zero the point is
        // blanked too, so 2.0 becomes "  2    ".
        if (cha.length >= 7) {
            cha[1] = (cha[1]=='0'? ' ': cha[1]);
            if (cha[6]=='0') {
                cha[6] = ' ';
                if (cha[5]=='0') {
                    cha[5] = ' ';
                    if (cha[4]=='0') {
                        cha[4] = ' ';
                        cha[3] = ' ';
                    }
                }
            }
            // Once the leading zero is blanked, the sign moves next to the digit: -3.5 becomes "
            // -3.5  " and 3.5 becomes "  3.5  ".
            if (cha[1]==' ') {
                cha[1] = cha[0];
                cha[0] = ' ';
            }
            res = String.valueOf(cha);
        }
        return res;
    }

    /**
     * A null input returns null. StringTokenizer skips empty fields, so "a, b,,c" gives the three
     * trimmed parts a, b and c, and an empty string gives an empty array.
     */
    public static String[] split(String str){
        if(str==null)
            return null;

        StringTokenizer st=new StringTokenizer(str, ",");
        int count=st.countTokens();
        String[] ret=new String[count];
        for(int i=0; i<count; ++i){
            String s=st.nextToken();
            ret[i]=s.trim();
        }
        return ret;
    }

    /**
     * Tokenizes an option string to single options.
     *  - Option names are given inside brackets (e.g. [test]) or as single letters.
     *  - Arguments follow the name as digits or quoted inside braces (e.g. [test] {arg1} 4).
     *  - Braced arguments and digits before the first name are ignored.
     * @param optString the option string
     * @param debug debug output, may be null
     * @return Array of string arrays. The first element of each array is the option name, the rest are its arguments.
     */
    public static String[][] tokenizeOptions(String optString,debugPrintout debug){
        if(optString==null)
            return new String[0][0];

        boolean inName=false;
        // There is one slot per input character. tag marks the character as ignored (0), name (1)
        // or argument (2). count holds the option index for name characters and the argument
        // position for argument characters.
        int   count[]=new int[optString.length()];
        int   tag[]=new int[optString.length()];
        int maxNum=0;
        int posNum=0;
        for(int i=0; i<optString.length();){
            char currentChar=optString.charAt(i);
            // For a bracketed name, every character up to ']' is tagged with the same option
            // index. "[]" advances maxNum without tagging anything, which later leaves that option
            // unfilled.
            if(currentChar=='['){
                inName=true;
                posNum=0;
                for(++i; i<optString.length();++i){
                    if(optString.charAt(i)==']'){
                        break;
                    }
                    tag [i]=1;
                    count[i]=maxNum;
                }
                ++i;
                ++maxNum;
                continue;
            }
            //option name
            if(isAlphabeticCharacter(currentChar)){
                // A single letter is a complete option name by itself and resets the argument
                // position.
                inName=true;
                posNum=0;
                tag [i]=1;
                count[i]=maxNum;
                ++maxNum;
                ++i;
                continue;
            }
            // The brace contents form one argument, tagged only once a name has been seen. posNum
            // advances even for empty braces, so "a{}5" gives the arguments "" and "5".
            if(currentChar=='{'){
                for(++i; i<optString.length();++i){
                    char c=optString.charAt(i);
                    if(c=='}')
                        break;

                    if(inName){
                        tag [i]=2;
                        count[i]=posNum;
                    }
                }
                ++i;
                posNum++;
                continue;
            }
            //digit argument
            if(isDigit(currentChar)){
                // Each digit is a separate argument, so "a12" yields the arguments 1 and 2.
                if(inName){
                    tag[i]=2;
                    count[i]=posNum;
                    ++posNum;
                }
                ++i;
                continue;
            }
            // '?' is skipped silently; any other unrecognised character is reported on stderr and
            // skipped.
            if(currentChar!='?')
                System.err.println("Non recognized option character: "+currentChar);

            ++i;
        }
        String[][] ret=new String[maxNum][];
        int optNum=0;
        int end;
        // This second pass handles one option per step. It skips to the option's first name
        // character, then takes characters until a name character with a higher option index
        // begins.
        for(int start=0; start<optString.length()&&optNum<ret.length; start=end, ++optNum){
            for(; start<optString.length()&&tag[start]!=1; ++start){ } //find begin of next name

            int maxCount=1;
            // Sizes the option's array from the last argument position seen, since positions only
            // grow within an option.
            for(int j=start; j<optString.length()&&(tag[j]!=1||count[j]<=count[start]); ++j){
                if(tag[j]==2){
                    maxCount=count[j]+2;
                }
            }
            ret[optNum]=new String[maxCount];
            for(int j=0; j<ret[optNum].length; ++j){
                // Slots start as "" so that skipped positions, such as an empty brace, still hold
                // a string.
                ret[optNum][j]="";
            }
            for(end=start; end<optString.length()&&(tag[end]!=1||count[end]<=count[start]); ++end){
                if(tag[end]==1){
                    ret[optNum][0] += optString.charAt(end);
                } else
                if(tag[end]==2){
                    // Argument position p is stored at index p+1, after the name. Example:
                    // "[test]{ab}4x" gives {"test","ab","4"} and {"x"}.
                    int pos=count[end]+1;
                    if(pos<ret[optNum].length)
                        ret[optNum][pos] += optString.charAt(end);
                }
            }
        }

        // Options counted in the first pass but never found in the second, such as those from
        // "[]", get a lone empty name and an error report.
        for(; optNum<ret.length; ++optNum){
            ret[optNum]=new String[1];
            ret[optNum][0]="";
            if(debug!=null)
                debug.reportError("Option string tokenization error");
        }

        // Writes one HTML table of tag and count per character, then one table of the resulting
        // options, all inside a separate debug level.
        if(debug!=null){
            debug.incLevel("Tokenized options");
            debug.println("Option string: "+optString);
            debug.print("<TABLE BORDER=1><TR><TD><B>Option string:</B></TD>");
            for(int i=0; i<optString.length();++i){
                debug.print("<TD>"+optString.charAt(i)+"</TD>");
            }
            debug.print("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
            for(int i=0; i<optString.length(); ++i){
                debug.print("<TD>"+tag[i]+"</TD>");
            }
            debug.print("</TR><TR><TD><B>Number</B>");
            for(int i=0; i<optString.length(); ++i){
                debug.print("<TD>"+count[i]+"</TD>");
            }
            debug.println("</TR></TABLE>");

            int max=0;
            for(int i=0; i<ret.length; ++i){
                if(ret[i].length>max) max=ret[i].length;
            }

            debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Option name:</B></TD><TD COLSPAN="+max+"><B>Option arguments:</B></TD>");
            for(int i=0; i<ret.length; ++i){
                debug.print("<TR><TD>"+i+"</TD><TD>"+ret[i][0]+"</TD>");
                for(int j=1; j<ret[i].length; ++j){
                    debug.print("<TD>"+ret[i][j]+"</TD>");
                }
                debug.print("</TR>");
            }
            debug.println("</TABLE>");

            debug.decLevel();
        }
        return ret;
    }

    public static boolean isAlphabeticCharacter(char a){
        // Accepts ASCII letters only; accented and other non-ASCII letters return false.
        return (a>='a' && a<='z') || (a>='A' && a<='Z');
    }

    public static boolean isAlphaNumericCharacter(char a){
        return (a>='a' && a<='z') || (a>='A' && a<='Z') || (a>='0' && a<='9');
    }

    public static boolean isDigit(char a){
        return (a>='0' && a<='9');
    }

    /**
     * @param url url to check
     * @return true if url is a valid URL or a single word starting with "www" that contains at least two dots.
     */
    public static boolean isURL(String url){
        // Anything the java.net.URL constructor accepts counts as a URL; that constructor needs a
        // protocol it knows.
        try{
            new URL(url);
            return true;
        } catch(MalformedURLException e){ }

        if(url.trim().startsWith("www") && url.lastIndexOf(".")!= url.indexOf(".") //wwwx.y
        && url.trim().split(" ").length==1)
            return true;

        return false;
    }
}
