/*
 * Checks when the scroll listener fires, through a subclass that records every page it is asked to
 * load. It should fire once the last visible row comes within ten rows of the total, once for each
 * growth of the list, and from page 1 again after the list shrinks.
 */
package com.dorbedex.amumu;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EndlessScrollListenerTest {
    private final List<Integer> pages = new ArrayList<>();
    private final EndlessScrollListener listener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page, int totalItemCount) {
            pages.add(page);
        }
    };

    @Test
    public void firesOncePerGrowthWhenTenRowsRemain() {
        // An empty list asks for nothing, although 0 + 0 already reaches 0 - 10.
        listener.onScroll(null, 0, 0, 0);
        listener.onScroll(null, 0, 6, 20);
        listener.onScroll(null, 3, 6, 20);
        assertEquals(List.of(), pages);

        // 4 + 6 = 10 reaches 20 - 10, so this is the first position that fires.
        listener.onScroll(null, 4, 6, 20);
        listener.onScroll(null, 5, 6, 20);
        assertEquals(List.of(1), pages);

        // Growth to 40 rearms the listener: 5 + 6 is far from 30, but 24 + 6 = 30 reaches it and
        // asks for page 2.
        listener.onScroll(null, 5, 6, 40);
        listener.onScroll(null, 24, 6, 40);
        assertEquals(List.of(1, 2), pages);

        // A page past the end adds nothing, and nothing is asked again.
        listener.onScroll(null, 34, 6, 40);
        assertEquals(List.of(1, 2), pages);
    }

    @Test
    public void aListThatShrinksStartsOverFromItsFirstPage() {
        listener.onScroll(null, 0, 6, 20);
        listener.onScroll(null, 4, 6, 20);
        listener.onScroll(null, 4, 6, 40);

        listener.onScroll(null, 0, 6, 20);
        listener.onScroll(null, 4, 6, 20);
        assertEquals(List.of(1, 1), pages);

        listener.onScroll(null, 4, 6, 40);
        listener.onScroll(null, 24, 6, 40);
        assertEquals(List.of(1, 1, 2), pages);
    }
}
