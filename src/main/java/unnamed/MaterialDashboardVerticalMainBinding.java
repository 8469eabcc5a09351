/*
 * Finds the dashboard list once, when the binding is built, and keeps it in a final field.
 */
package unnamed;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev241078.app227891.DetachingRecyclerView;
import com.mivorio.dev241078.app227891.R;

/**
 * Binding of layout material_dashboard_vertical_main: the vertical list of the dashboard's tiles.
 */
public class MaterialDashboardVerticalMainBinding extends ViewDataBinding {
    public final DetachingRecyclerView dashboardList;

    public MaterialDashboardVerticalMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // Null when the root holds no view with id dashboard_list; the view is not looked up
        // again.
        this.dashboardList = root.findViewById(R.id.dashboard_list);
    }
}
