// Stand-in for the data-binding runtime's DataBinderMapper (not served as a library): maps a
// layout id and its inflated root view to the generated binding of that layout.
package unnamed;

import android.databinding.ViewDataBinding;
import android.view.View;

import java.util.List;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
            View[] views, int layoutId);

    public abstract List<DataBinderMapper> collectDependencies();
}
