/*
 * Concrete binding for the tour layout. It maps the root FrameLayout, the info TextView and the
 * start and cancel buttons from the inflated view and passes them to the base constructor. The
 * layout declares no variables, so dirty flags are tracked but executeBindings only clears them.
 * invalidateAll sets 0x2 and requests a rebind.
 */
package com.obtafen.epda2.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtafen.epda2.R;

public class TourBinding extends TourBaseBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray sparseIds = new SparseIntArray();

    static {
        // Slots 1 to 3 of the bindings array; slot 0 holds the root layout.
        sparseIds.put(R.id.TextViewTourInfo, 1);
        sparseIds.put(R.id.ButtonStartTour, 2);
        sparseIds.put(R.id.ButtonCancelTour, 3);
    }
    // views
    private final FrameLayout rootLayout;

    public TourBinding(DataBindingComponent bindingComponent, View root) {
        // Four is the array size: the root plus three mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, sparseIds));
    }
    private TourBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Array order is reversed against the mapping so that cancel, start and info match the
        // base constructor's parameter order.
        super(bindingComponent, root, 0
            , (Button) bindings[3]
            , (Button) bindings[2]
            , (TextView) bindings[1]
            );
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from construction until the first executeBindings clears the flags.
            return dirtyFlags != 0;
        }
    }

    /**
     * Marks all binding expressions as dirty. Attempts to {@link #hasPendingBindings()} will report <code>true</code>
     */
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing under the lock is the only effect and makes hasPendingBindings report false
        // afterwards.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
