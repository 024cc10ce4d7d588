package app.collections;

import java.util.List;

public class CollectionUtils {
    public static List emptyList() { return null; }
}
