/*
 * RecyclerView that drops its adapter when it is detached from its window. swapAdapter(null, true)
 * removes and recycles the current item views and lets go of the adapter, so after reattaching it
 * shows nothing until an adapter is set again.
 */
package com.mivorio.dev241078.app227891;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.swapAdapter(null, true);
    }
}
