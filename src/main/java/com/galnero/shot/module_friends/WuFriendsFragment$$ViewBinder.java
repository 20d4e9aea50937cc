/*
 * Butter Knife view binder: bind finds the required view with id recyclerView in the source and
 * assigns it to the fragment's recyclerView field, and unbind sets that field back to null.
 */
package com.galnero.shot.module_friends;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.galnero.shot.R;

// Generated code from Butter Knife. Do not modify!
public class WuFriendsFragment$$ViewBinder<T extends com.galnero.shot.module_friends.WuFriendsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
  }
}
