// Stand-in for com.baoyz.swipemenulistview: fills the menu a swiped row shows.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
