/*
 * Inflates the dashboard layout through the binding mapper, gives its list a vertical layout
 * manager and an adapter, then shows it. The adapter uses each row position twice: as an index
 * into STATIONS and as an offset from the first station title string, so the two match only while
 * their orders agree. A tap on a row starts the station class stored at that row's position.
 */
package com.mivorio.dev241078.app227891;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import unnamed.ListSquareTitle01Binding;
import unnamed.MaterialDashboardVerticalMainBinding;

/**
 * The launcher: a vertical dashboard with one square tile per station; a tap on a tile opens that
 * station's screen. Every station screen names this class as its parent (array R.array.parent_class_names).
 */
public class DashboardActivity extends AppCompatActivity {

    /** The 22 station screens in number order; the title of the i-th is string R.string.title_radio_14491 + i. */
    static final Class<?>[] STATIONS = {
            Radio14491.class,
            Radio14678.class,
            Radio14679.class,
            Radio14680.class,
            Radio14681.class,
            Radio14682.class,
            Radio14683.class,
            Radio14684.class,
            Radio14685.class,
            Radio18778.class,
            Radio18779.class,
            Radio33500.class,
            Radio33503.class,
            Radio45424.class,
            Radio53345.class,
            Radio53350.class,
            Radio59600.class,
            Radio83683.class,
            Radio83684.class,
            Radio88668.class,
            Radio89922.class,
            Radio90136.class,
    };

    /**
     * One mapper serves both the screen layout and every tile; each call casts its result to the
     * binding type of the layout id passed.
     */
    private final DataBinderMapperImpl binderMapper = new DataBinderMapperImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MaterialDashboardVerticalMainBinding binding = (MaterialDashboardVerticalMainBinding)
                binderMapper.getDataBinder(null,
                        getLayoutInflater().inflate(R.layout.material_dashboard_vertical_main, null), R.layout.material_dashboard_vertical_main);
        binding.dashboardList.setLayoutManager(new LinearLayoutManager(this));
        binding.dashboardList.setAdapter(new TileAdapter());
        setContentView(binding.getRoot());
    }

    private class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false keeps the tile's layout params while
            // leaving the attach step to RecyclerView.
            return new TileHolder((ListSquareTitle01Binding) binderMapper.getDataBinder(null,
                    getLayoutInflater().inflate(R.layout.list_square_title_01, parent, false), R.layout.list_square_title_01));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            // Held in a final local so the listener can capture it; each bind sets a new listener,
            // so a recycled tile opens the station of its current row.
            final Class<?> station = STATIONS[position];
            // For example, position 3 shows the string title_radio_14491 + 3, the title given for
            // Radio14681.
            holder.binding.tileTitle.setText(R.string.title_radio_14491 + position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(DashboardActivity.this, station));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from STATIONS, so positions 0 to 21 never index past the array.
            return STATIONS.length;
        }
    }

    private static class TileHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so binding a tile can reach tileTitle without looking the view up again.
         */
        final ListSquareTitle01Binding binding;

        TileHolder(ListSquareTitle01Binding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
