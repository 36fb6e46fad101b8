/*
 * Abstract base binding for the tour layout; its constructor takes the two buttons and the info
 * TextView but passes only the component, root and field count upward, keeping no references.
 */
package com.obtafen.epda2.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class TourBaseBinding extends ViewDataBinding {

    protected TourBaseBinding(Object _bindingComponent, View _root,
            int _localFieldCount
            , Button buttonCancelTour, Button buttonStartTour, TextView textViewTourInfo) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
