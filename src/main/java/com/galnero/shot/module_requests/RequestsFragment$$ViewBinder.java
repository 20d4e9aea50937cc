/*
 * Fills the target fragment's recyclerView field with the view whose id is R.id.recyclerView,
 * looked up as required through the finder and cast to the field's type; unbind sets that field
 * back to null.
 */
package com.galnero.shot.module_requests;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.galnero.shot.R;

public class RequestsFragment$$ViewBinder<T extends RequestsFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
        target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
    }

    @Override
    public void unbind(final T target) {
        target.recyclerView = null;
    }
}
