/*
 * Orders String objects by compareTo; a non-String argument throws ClassCastException and a null
 * throws NullPointerException.
 */
package contacts;

import java.util.Comparator;

public class StringComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        String s1 = (String) obj1;
        String s2 = (String) obj2;
        return compareStrings(s1, s2);
    }

    public int compareStrings(String s1, String s2) {
        return s1.compareTo(s2);
    }
}
