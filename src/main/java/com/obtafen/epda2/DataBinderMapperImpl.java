/*
 * Maps layout resources to their data-binding classes for two bound layouts, destination_list_item
 * and tour_fragment. layoutIds turns a layout resource id into a local index of 1 or 2.
 * getDataBinder checks the root view's tag against the expected "layout/..._0" string and builds
 * the matching binding. getLayoutId does the reverse lookup from a tag, and collectDependencies
 * adds the base-adapters mapper alongside this one.
 */
package com.obtafen.epda2;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtafen.epda2.binding.DestinationListItemBindingImpl;
import com.obtafen.epda2.binding.TourBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * SparseIntArray.get returns 0 for a missing key, so 0 means the layout is not one of these,
     * and the indices start at 1.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(2);

    static {
        layoutIds.put(R.layout.destination_list_item, 1);
        layoutIds.put(R.layout.tour_fragment, 2);

    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId)
    {
        int id = layoutIds.get(layoutId);
        if (id > 0)
        {
            Object tag = view.getTag();
            if (tag == null)
            {
                // A known layout whose root view has no tag cannot be matched, so this throws
                // rather than returning null.
                throw new RuntimeException("view must have a tag");
            }
            switch(id)
            {
                case 1:
                {
                    // The tag must match exactly. A view whose tag names something else raises
                    // IllegalArgumentException instead of getting a binding of the wrong type.
                    if ("layout/destination_list_item_0".equals(tag)) {
                        return new DestinationListItemBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for destination_list_item is invalid. Received: " + tag);
                }
                case 2:
                {
                    if ("layout/tour_fragment_0".equals(tag)) {
                        return new TourBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for tour_fragment is invalid. Received: " + tag);
                }
            } // switch
        } // if (id > 0)
        // Reached only for layout ids absent from layoutIds.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The root tags that getDataBinder accepts; 0 for any other.
        if ("layout/destination_list_item_0".equals(tag)) {
            return R.layout.destination_list_item;
        }
        if ("layout/tour_fragment_0".equals(tag)) {
            return R.layout.tour_fragment;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // The binding variables' ids, as the bindings' setters notify them.
        switch (localId) {
            case 0: return "_all";
            case 1: return "destination";
            case 2: return "item";
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId)
    {
        // Every path here ends in null or in the missing-tag exception; no binding is built from a
        // views array.
        if(views == null || views.length == 0)
        {
            return null;
        }
        int id = layoutIds.get(layoutId);
        if(id > 0)
        {
            Object tagObj = views[0].getTag();
            if(tagObj == null)
            {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

}
