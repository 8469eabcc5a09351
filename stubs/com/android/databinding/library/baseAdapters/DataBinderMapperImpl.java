// Stand-in for the mapper of the data-binding base adapters library (not served as a library):
// that library has no layouts of its own, so it binds none and depends on no other mapper.
package com.android.databinding.library.baseAdapters;

import android.databinding.ViewDataBinding;
import android.view.View;

import java.util.Collections;
import java.util.List;

import unnamed.DataBinderMapper;
import unnamed.DataBindingComponent;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId) {
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
            int layoutId) {
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
