/*
 * Turns the root view of an inflated layout into its generated data-binding class. A static table
 * maps each of four layout resource ids to a case number from 1 to 4. getDataBinder looks the id
 * up, checks that the root view's tag names the expected layout, and then constructs the matching
 * binding. Layouts missing from the table give null. collectDependencies lists one further mapper,
 * from the library's baseAdapters package.
 */
package com.mivorio.dev241078.app227891;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.AudioMainBinding;
import unnamed.DataBinderMapper;
import unnamed.DataBindingComponent;
import unnamed.DataDummyBinding;
import unnamed.ListSquareTitle01Binding;
import unnamed.MaterialDashboardVerticalMainBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Values start at 1 because SparseIntArray.get returns 0 for a missing key, and the lookups
   * below read 0 as not mapped.
   */
  private static final SparseIntArray layoutIdMap = new SparseIntArray(4);

  static {
    layoutIdMap.put(R.layout.audio_main, 1);

    layoutIdMap.put(R.layout.data_dummy, 2);

    layoutIdMap.put(R.layout.list_square_title_01, 3);

    layoutIdMap.put(R.layout.material_dashboard_vertical_main, 4);

  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // For example, R.layout.data_dummy yields 2, while any unregistered id yields 0 and falls
    // through to the final return null.
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      case  1:
        // The tag must match exactly, so a view whose tag names another layout throws here instead
        // of being bound with the wrong class.
        if ("layout/audio_main_0".equals(tag)) {
          return new AudioMainBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for audio_main is invalid. Received: " + tag);
      case  2:
        if ("layout/data_dummy_0".equals(tag)) {
          return new DataDummyBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for data_dummy is invalid. Received: " + tag);
      case  3:
        if ("layout/list_square_title_01_0".equals(tag)) {
          return new ListSquareTitle01Binding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for list_square_title_01 is invalid. Received: " + tag);
      case  4:
        if ("layout/material_dashboard_vertical_main_0".equals(tag)) {
          return new MaterialDashboardVerticalMainBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for material_dashboard_vertical_main is invalid. Received: " + tag);
      }
    }
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array gives null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
