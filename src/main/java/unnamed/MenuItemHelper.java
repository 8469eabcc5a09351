package unnamed;

import android.view.MenuItem;

import com.mivorio.dev241078.app227891.R;

/** A spinner in place of a menu item's icon, shown while the work the item started runs. */
public final class MenuItemHelper {
    public static void showProgress(MenuItem item) {
        item.setActionView(R.layout.menu_item_progress);
    }

    public static void hideProgress(MenuItem item) {
        item.setActionView(null);
    }
}
