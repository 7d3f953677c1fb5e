// Stand-in for commons-lang's math.NumberUtils (ProGuard name b.b.a.a.a.a_2); hands on to commons-lang3.
package b.b.a.a.a;

import org.apache.commons.lang3.math.NumberUtils;

public class a_2 {

    /** isNumber (isCreatable in commons-lang3) */
    public static boolean a(String text) {
        return NumberUtils.isCreatable(text);
    }
}
