// Stand-in for BaseRecyclerViewAdapterHelper's IExpandable (not served by any registry):
// a row that owns sub-rows, which BaseMultiItemQuickAdapter.expand/collapse show and hide.
package com.chad.library.adapter.base.entity;

import java.util.List;

public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();
}
