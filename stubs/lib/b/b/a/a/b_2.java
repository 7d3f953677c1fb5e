// Stand-in for commons-lang's StringUtils (ProGuard name b.b.a.a.b_2); hands on to commons-lang3.
package b.b.a.a;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class b_2 {

    /** stripAccents */
    public static String a(String text) {
        return StringUtils.stripAccents(text);
    }

    /** isNumeric */
    public static boolean b(CharSequence text) {
        return StringUtils.isNumeric(text);
    }

    /** equalsIgnoreCase */
    public static boolean a(CharSequence first, CharSequence second) {
        return Strings.CI.equals(first, second);
    }

    /** containsIgnoreCase */
    public static boolean b(CharSequence text, CharSequence search) {
        return Strings.CI.contains(text, search);
    }
}
