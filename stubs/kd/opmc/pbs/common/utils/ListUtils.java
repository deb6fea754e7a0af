// Stand-in for the sibling module's list helper: hands the list on in chunks.
package kd.opmc.pbs.common.utils;

import java.util.List;
import java.util.function.Consumer;

public final class ListUtils {

    private ListUtils() {
    }

    public static <T> void excute(List<T> list, int size, Consumer<List<T>> consumer) {
        for (int from = 0; from < list.size(); from += size) {
            consumer.accept(list.subList(from, Math.min(list.size(), from + size)));
        }
    }
}
