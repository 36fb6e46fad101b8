/*
 * What data binding's compiler generates for the app (stubs/lib, as the app's build has no such
 * compiler): the component that would hand the bindings the instances of binding adapters; the
 * app's bindings use none.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
