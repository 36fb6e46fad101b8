/*
 * Abstract data binding for the destination_list_item layout. It exposes the description TextView
 * and holds item and destination variables that subclasses store through the abstract setters. The
 * static bind helpers attach a binding to an already inflated view.
 */
package com.obtafen.epda2.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtafen.epda2.R;
import com.obtafen.epda2.database.DestinationEntry;
import com.obtafen.epda2.destinations.DestinationClickListener;

public abstract class DestinationListItemBinding extends ViewDataBinding {

    protected DestinationEntry item;

    protected DestinationClickListener destination;

    public abstract void setDestination(DestinationClickListener destination);


    public abstract void setItem(DestinationEntry item);


    public final TextView description;


    protected DestinationListItemBinding(Object _bindingComponent, View _root,
            int _localFieldCount
            , TextView description
            ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.description = description;
    }


    /**
     * Delegates to bindWith with the default binding component from DataBindingUtil.
     */
    public static DestinationListItemBinding bind(View view) {
        return bindWith(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DestinationListItemBinding bindWith(View view,
    Object _bindingComponent) {
        // The layout id tells the data binding framework which binding to create for the view; the
        // result is cast to this type.
        return (DestinationListItemBinding) ViewDataBinding.bind(_bindingComponent, view, R.layout.destination_list_item);
    }

}
