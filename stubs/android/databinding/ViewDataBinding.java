// Stand-in for android.databinding.ViewDataBinding of the data-binding runtime (not served as a
// library): the base of the generated bindings, holding the root view of the bound layout.
package android.databinding;

import android.view.View;

import unnamed.DataBindingComponent;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
