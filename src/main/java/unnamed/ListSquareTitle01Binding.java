package unnamed;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev241078.app227891.R;

/**
 * Binding of layout list_square_title_01: a square tile with its title.
 */
public class ListSquareTitle01Binding extends ViewDataBinding {
    public final TextView tileTitle;

    public ListSquareTitle01Binding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        this.tileTitle = root.findViewById(R.id.tile_title);
    }
}
