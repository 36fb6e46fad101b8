/*
 * Concrete binding for a destination list row. It maps the root LinearLayout and the description
 * TextView, stores the item and destination variables, and forwards clicks on the container to
 * destination.onDestinationClick(item). Dirty flag bits are 0x1 for destination, 0x2 for item and
 * 0x4 for full invalidation, and executeBindings acts only on 0x4, by installing the click
 * listener. The click handler reads the current fields when a click happens, so a changed item
 * takes effect without any rebinding.
 */
package com.obtafen.epda2.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtafen.epda2.R;
import com.obtafen.epda2.click.ClickForwarder;
import com.obtafen.epda2.database.DestinationEntry;
import com.obtafen.epda2.destinations.DestinationClickListener;

public class DestinationListItemBindingImpl extends DestinationListItemBinding implements ClickForwarder.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Puts the description view in slot 1 of the bindings array; slot 0 is the root container.
     */
    private static final SparseIntArray sparseIds = new SparseIntArray();

    static {
        sparseIds.put(R.id.textDescription, 1);
    }
    // views
    private final LinearLayout container;
    private final View.OnClickListener clickListener;

    public DestinationListItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Two is the size of the bindings array mapBindings fills from the view tree.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, includes, sparseIds));
    }
    private DestinationListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of zero means no observable fields are tracked.
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            );
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        setRootTag(root);
        // listeners
        clickListener = new ClickForwarder(this, 1);
        // Runs last so the first executeBindings sees bit 0x4 and installs the click listener.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any dirty bit remains set.
            return dirtyFlags != 0;
        }
    }

    /**
     * Marks all binding expressions as dirty. Attempts to {@link #hasPendingBindings()} will report <code>true</code>
     */
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so pending 0x1 and 0x2 bits are replaced; only 0x4
                // causes work in executeBindings.
                dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 1 is destination and 2 is item, the ids their setters notify.
        if (variableId == 1) {
            // A variable of the wrong type throws ClassCastException here.
            setDestination((DestinationClickListener) variable);
        } else if (variableId == 2) {
            setItem((DestinationEntry) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is bound.
        return false;
    }

    @Override
    public void setDestination(DestinationClickListener destination) {
        this.destination = destination;
        synchronized(this) {
            // Bit 0x1 alone causes no work in executeBindings, because handleClick reads the field
            // directly.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setItem(DestinationEntry item) {
        this.item = item;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * Called by the ClickForwarder created with id 1; viewID and target are not consulted.
     */
    @Override
    public final void handleClick(int viewID, android.view.View target) {
        // DestinationClickListener
        DestinationClickListener destination = this.destination;
        DestinationEntry item = this.item;
        boolean destinationJavaLangObjectNull = false;



        // A null destination makes the click do nothing, while a null item is passed on as it is.
        destinationJavaLangObjectNull = (destination) != (null);
        if (destinationJavaLangObjectNull) {




            destination.onDestinationClick(item);
        }
    }

    @Override
    protected void executeBindings() {
        // Reads and clears the flags under the lock, so a setter running during binding marks new
        // work instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Set by invalidateAll and by the all-ones initial value, so the listener is attached once
        // for each full invalidation.
        if ((dirtyFlags & 0x4L) != 0) {

            this.container.setOnClickListener(clickListener);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
