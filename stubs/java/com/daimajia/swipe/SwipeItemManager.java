// Stand-in for the item manager of daimajia's swipe library RecyclerSwipeAdapter (not served by
// any registry): remembers which row positions are swiped open, so that a recycled SwipeLayout
// shows the state of the row it is bound to; one row is open at a time.
package com.daimajia.swipe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SwipeItemManager {
    private final Set<Integer> openPositions = new HashSet<>();
    private final Map<SwipeLayout, Integer> boundLayouts = new WeakHashMap<>();

    /** Ties the row's SwipeLayout to position and shows that position's open state. */
    public void bindView(SwipeLayout swipeLayout, int position) {
        boundLayouts.put(swipeLayout, position);
        swipeLayout.addStateListener(listener);
        swipeLayout.setOpen(openPositions.contains(position));
    }

    public void closeItem(int position) {
        openPositions.remove(position);
        for (SwipeLayout layout : new ArrayList<>(boundLayouts.keySet())) {
            Integer bound = boundLayouts.get(layout);
            if (bound != null && bound == position) {
                layout.setOpen(false);
            }
        }
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : new ArrayList<>(boundLayouts.keySet())) {
            layout.setOpen(false);
        }
    }

    private final SwipeLayout.StateListener listener = new SwipeLayout.StateListener() {
        @Override
        public void onStateChanged(SwipeLayout layout, boolean open) {
            Integer position = boundLayouts.get(layout);
            if (position == null) {
                return;
            }
            if (open) {
                openPositions.clear();
                openPositions.add(position);
                for (SwipeLayout other : new ArrayList<>(boundLayouts.keySet())) {
                    if (other != layout) {
                        other.setOpen(false);
                    }
                }
            } else {
                openPositions.remove(position);
            }
        }
    };
}
