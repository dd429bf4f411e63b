/*
 * Binds SceneListActivity's grid, title and two image buttons from a view tree, and routes clicks
 * on both buttons to the activity's single onClick, which switches on view id. unbind reverses
 * every binding and may run only once.
 */
package com.gartalin.smartcur.scene.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class SceneListActivity_ViewBinding implements Unbinder {
  private SceneListActivity target;

  private View quiteView;
  private View editView;

  @UiThread
  public SceneListActivity_ViewBinding(SceneListActivity target) {
    // Without an explicit root, views are looked up from the window's decor view, so the content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SceneListActivity_ViewBinding(final SceneListActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field when the id is absent from the
    // layout.
    target.sceneDeviceList = Utils.findRequiredViewAsType(source, R.id.scene_device_list, "field 'sceneDeviceList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
    target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
    quiteView = view;
    // The debouncing listener drops a second click that arrives before the first has been handled,
    // then forwards the click to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.nametx = Utils.findRequiredViewAsType(source, R.id.nametx, "field 'nametx'", TextView.class);
    view = Utils.findRequiredView(source, R.id.edit, "field 'edit' and method 'onClick'");
    target.edit = Utils.castView(view, R.id.edit, "field 'edit'", ImageView.class);
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SceneListActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sceneDeviceList = null;
    target.quite = null;
    target.nametx = null;
    target.edit = null;

    // Listeners are cleared as well as fields so the views no longer reference the activity.
    quiteView.setOnClickListener(null);
    quiteView = null;
    editView.setOnClickListener(null);
    editView = null;
  }
}
