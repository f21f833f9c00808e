// Stand-in under the name the code calls: turns the escaped unicode sequences back into text, handing on to commons-text.
package g.a.a.a;

import org.apache.commons.text.StringEscapeUtils;

public class b_2 {

    public static String a(String text) {
        try {
            return StringEscapeUtils.unescapeJava(text);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
