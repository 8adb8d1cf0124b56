/*
 * Builds a mixed list: a header, one row per walking test result, a second header, then one row
 * per risk-factor level. getItemViewType maps each position to one of these three row kinds, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder chooses what to fill by the
 * holder's class and turns the position back into an index into testItemList or levels. Walking
 * rows rate the fitness index against threshold resources. Factor rows show the week count and the
 * level, and have a button that opens a recommendation dialog.
 */
package bay.nea.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bay.nea.R;
import bay.nea.data.Disease;
import bay.nea.data.json.WalkingTestItem;
import bay.nea.ui.SummaryDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view types also decide which holder class onCreateViewHolder builds, and
     * onBindViewHolder branches on that class.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_WALKING = 1;
    private static final int TYPE_FACTOR = 2;

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<WalkingTestItem> testItemList;
    /**
     * levels and types are parallel arrays, and factor rows read both with the same index.
     */
    private final Disease.UserLevel[] levels;
    private final Disease.Type[] types;

    /**
     * One Date instance is reused on every bind instead of allocating a new one per row.
     */
    private Date date = new Date();
    static final SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy. MMMM dd. EEEE HH:mm");
    static final NumberFormat DECIMALFORMAT = new DecimalFormat("#.00");
    /**
     * FI_SUMMARY supplies the labels and FI_SUMMARY_POINTS the lower bounds. Binding reads labels
     * 0 to 4 and bounds 0 to 3, so the bounds must be in descending order for the chain to pick
     * the right label.
     */
    private final String[] FI_SUMMARY;
    private final int[] FI_SUMMARY_POINTS;

    public StatisticsAdapter(Context context, List<WalkingTestItem> testItemList, Disease.Type[] types, Disease.UserLevel[] levels) {
        this.context = context;
        this.testItemList = testItemList;
        this.types = types;
        this.levels = levels;
        layoutInflater = LayoutInflater.from(context);
        FI_SUMMARY = context.getResources().getStringArray(R.array.fitness_array);
        FI_SUMMARY_POINTS = context.getResources().getIntArray(R.array.fitness_array_points);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_WALKING) {
            View view = layoutInflater.inflate(R.layout.item_walking_summary, parent, false);
            vh = new StatisticsView(view);
        } else if (viewType == TYPE_HEADER) {
            View view = layoutInflater.inflate(R.layout.header_statistics, parent, false);
            vh = new HeaderView(view);
        } else {
            View view = layoutInflater.inflate(R.layout.item_factor_summary, parent, false);
            vh = new FactorView(view);
        }
        return vh;
    }

    // Layout: header, walking results, header, risk factors
    @Override
    public int getItemViewType(int position) {
        // With 3 tests, position 0 is a header, 1 to 3 are walking rows, 4 is the second header,
        // and 5 onward are factors. With no tests, positions 0 and 1 are both headers and factors
        // start at 2.
        if (position < 1 || position == testItemList.size() + 1) {
            return TYPE_HEADER;
        } else if (position >= testItemList.size() + 1) {
            return TYPE_FACTOR;
        } else {
            return TYPE_WALKING;
        }
    }

    @Override
    public int getItemCount() {
        // The 2 accounts for the two headers, which are counted even when both lists are empty.
        return testItemList.size() + levels.length + 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        if (vh instanceof StatisticsView) {

            StatisticsView h = (StatisticsView) vh;
            // Subtracting 1 skips the first header, so position 1 maps to the first test.
            final WalkingTestItem item = testItemList.get(position - 1);

            final float fi = item.getFi();
            final String fiSummary;
            // Each test is strictly greater, so the first bound the index exceeds picks the label.
            // An index equal to FI_SUMMARY_POINTS[0] falls through to FI_SUMMARY[1]. Anything at
            // or below FI_SUMMARY_POINTS[3] gets FI_SUMMARY[4].
            if (fi > FI_SUMMARY_POINTS[0])
                fiSummary = FI_SUMMARY[0];
            else if (fi > FI_SUMMARY_POINTS[1])
                fiSummary = FI_SUMMARY[1];
            else if (fi > FI_SUMMARY_POINTS[2])
                fiSummary = FI_SUMMARY[2];
            else if (fi > FI_SUMMARY_POINTS[3])
                fiSummary = FI_SUMMARY[3];
            else
                fiSummary = FI_SUMMARY[4];

            h.tvBmi.setText(String.format(context.getResources().getString(R.string.bmi), DECIMALFORMAT.format(item.getBmi())));
            h.tvFiPoint.setText(DECIMALFORMAT.format(fi));
            h.tvFiSummary.setText(fiSummary);
            int time = item.getTime();
            // The time is in seconds and is split into minutes and seconds, so 135 becomes 2 and
            // 15.
            h.tvDuration.setText(String.format(context.getResources().getString(R.string.duration), time / 60, time % 60));
            // getDate is in seconds since the epoch. The date field is reused on every bind.
            date.setTime(item.getDate() * 1000);
            h.tvDate.setText(String.format(context.getResources().getString(R.string.timestamp), dateFormater.format(date)));
            h.tvDistance.setText(String.format(context.getResources().getString(R.string.distance), item.getDistance()));

        } else if (vh instanceof HeaderView) {

            HeaderView h = (HeaderView) vh;
            if (position == 0) {
                // Position 0 is the results header. Its text changes when there are no tests.
                h.headerText.setText(testItemList.size() > 0 ? context.getString(R.string.header_fit_results) : context.getString(R.string.header_fit_no_result));
            } else {
                h.headerText.setText(levels.length == 0 ? context.getString(R.string.header_no_factors) : context.getString(R.string.header_factors));
            }

        } else if (vh instanceof FactorView) {

            final FactorView h = (FactorView) vh;
            // Subtracts the walking rows and both headers. With 3 tests, position 5 gives index 0.
            // types is read with the same index, so it must be at least as long as levels.
            final int levelIndex = position - testItemList.size() - 2;
            final Disease.UserLevel level = levels[levelIndex];
            h.tvCategoryName.setText(types[levelIndex].toReadableName());
            int weekNumber = level.getWeekNumber();
            // A week number of 0 or less shows the "less than a week" text instead of a week
            // count.
            h.tvDate.setText(context.getString(R.string.measure_date_begin) + (weekNumber > 0 ? String.format(context.getString(R.string.measure_date_week), weekNumber) : context.getString(R.string.measure_date_less_than_a_week)));
            // The level is zero-based and is shown plus 1, so level 0 appears as category 1.
            h.tvCategory.setText(String.format(context.getString(R.string.category), level.getLevel() + 1));

            // Each bind sets a new listener that replaces the recycled row's old one, so the
            // dialog shows this row's level.
            h.btnRecommendation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SummaryDialog.showLevelRecommendation(context, level);
                }
            });
        }
    }

    /**
     * Holder for both section headers, which onBindViewHolder tells apart by position.
     */
    class HeaderView extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderView(View itemView) {
            super(itemView);
            this.headerText = (TextView) itemView.findViewById(R.id.header_text);
        }
    }

    /**
     * Holder for one risk-factor row: its name, its category, the date text and the recommendation
     * button.
     */
    class FactorView extends RecyclerView.ViewHolder {
        TextView tvCategoryName;
        TextView tvCategory;
        TextView tvDate;
        Button btnRecommendation;

        public FactorView(View itemView) {
            super(itemView);
            this.tvCategoryName = (TextView) itemView.findViewById(R.id.category_name);
            this.tvCategory = (TextView) itemView.findViewById(R.id.category);
            this.tvDate = (TextView) itemView.findViewById(R.id.date);
            this.btnRecommendation = (Button) itemView.findViewById(R.id.btn_show);
        }
    }

    /**
     * Holder for one walking test result row.
     */
    class StatisticsView extends RecyclerView.ViewHolder {

        TextView tvBmi;
        TextView tvFiPoint;
        TextView tvFiSummary;
        TextView tvDate;
        TextView tvDuration;
        TextView tvDistance;

        public StatisticsView(View itemView) {
            super(itemView);

            this.tvBmi = (TextView) itemView.findViewById(R.id.bmi);
            this.tvFiPoint = (TextView) itemView.findViewById(R.id.point);
            this.tvFiSummary = (TextView) itemView.findViewById(R.id.point_summary);
            this.tvDate = (TextView) itemView.findViewById(R.id.date);
            this.tvDuration = (TextView) itemView.findViewById(R.id.duration);
            this.tvDistance = (TextView) itemView.findViewById(R.id.distance);
        }
    }
}
