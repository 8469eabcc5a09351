package unnamed;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding of layout audio_main (the station screen). The screens look their views up themselves,
 * so the binding holds only the root.
 */
public class AudioMainBinding extends ViewDataBinding {
    public AudioMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
