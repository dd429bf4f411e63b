/*
 * Binds the icon, name and value views of one grid tile into a SceneListAdapter.MyViewHolder,
 * failing as soon as an id is missing from the item layout; unbind clears them once and throws if
 * repeated.
 */
package com.gartalin.smartcur.scene.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class SceneListAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private SceneListAdapter.MyViewHolder target;

  @UiThread
  public SceneListAdapter$MyViewHolder_ViewBinding(SceneListAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // Lookups run against the tile's own item view, not the window.
    target.sceneIcon = Utils.findRequiredViewAsType(source, R.id.scene_icon, "field 'sceneIcon'", ImageView.class);
    target.sceneTx = Utils.findRequiredViewAsType(source, R.id.scene_tx, "field 'sceneTx'", TextView.class);
    target.sceneData = Utils.findRequiredViewAsType(source, R.id.scene_data, "field 'sceneData'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SceneListAdapter.MyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sceneIcon = null;
    target.sceneTx = null;
    target.sceneData = null;
  }
}
