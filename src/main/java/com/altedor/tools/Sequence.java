/*
 * Static list helper; size is reread each round, so items appended by action are visited too.
 */
package com.altedor.tools;

import java.util.List;

public final class Sequence {

    /**
     * Calls action with each item of list and its index, in list order.
     */
    public static <T> void doOn(List<T> list, TwinConsumer<T, Integer> action) {
        for (int i = 0; i < list.size(); i++) {
            action.accept(list.get(i), i);
        }
    }
}
