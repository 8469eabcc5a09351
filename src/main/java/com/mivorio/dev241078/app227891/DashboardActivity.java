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
 * station's screen. Every station screen names this class as its parent (array 2130903128).
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * The station screens in the build, in number order, one line each: the screen's class and its
     * index i among the 22 stations (14491 = 0 … 90136 = 21), whose title is string 2131558401 + i.
     * For example {@code {Radio14678.class, 1},}.
     */
    static final Object[][] STATIONS = {
            {Radio14491.class, 0},
            {Radio14678.class, 1},
            {Radio14679.class, 2},
            {Radio14680.class, 3},
            {Radio14681.class, 4},
            {Radio14682.class, 5},
            {Radio14683.class, 6},
            {Radio14684.class, 7},
            {Radio14685.class, 8},
            {Radio18778.class, 9},
            {Radio18779.class, 10},
            {Radio33500.class, 11},
            {Radio33503.class, 12},
            {Radio45424.class, 13},
            {Radio53345.class, 14},
            {Radio53350.class, 15},
            {Radio59600.class, 16},
            {Radio83683.class, 17},
            {Radio83684.class, 18},
            {Radio88668.class, 19},
            {Radio89922.class, 20},
            {Radio90136.class, 21},
    };

    private final DataBinderMapperImpl binderMapper = new DataBinderMapperImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MaterialDashboardVerticalMainBinding binding = (MaterialDashboardVerticalMainBinding)
                binderMapper.getDataBinder(null,
                        getLayoutInflater().inflate(2131427406, null), 2131427406);
        binding.dashboardList.setLayoutManager(new LinearLayoutManager(this));
        binding.dashboardList.setAdapter(new TileAdapter());
        setContentView(binding.getRoot());
    }

    private class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TileHolder((ListSquareTitle01Binding) binderMapper.getDataBinder(null,
                    getLayoutInflater().inflate(2131427405, parent, false), 2131427405));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            final Class<?> station = (Class<?>) STATIONS[position][0];
            holder.binding.tileTitle.setText(2131558401 + (Integer) STATIONS[position][1]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(DashboardActivity.this, station));
                }
            });
        }

        @Override
        public int getItemCount() {
            return STATIONS.length;
        }
    }

    private static class TileHolder extends RecyclerView.ViewHolder {
        final ListSquareTitle01Binding binding;

        TileHolder(ListSquareTitle01Binding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
