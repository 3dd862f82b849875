// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
