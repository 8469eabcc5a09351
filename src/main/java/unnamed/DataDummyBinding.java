package unnamed;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding of layout data_dummy, which has no views of its own.
 */
public class DataDummyBinding extends ViewDataBinding {
    public DataDummyBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
