/*
 * Builds the statistics page from the user's walking test list and disease level map. It shows an
 * empty-result placeholder when both are empty; otherwise it fills a RecyclerView with a
 * StatisticsAdapter given both data sets.
 */
package bay.nea.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bay.nea.R;
import bay.nea.adapter.StatisticsAdapter;
import bay.nea.data.Disease;
import bay.nea.data.User;
import bay.nea.data.json.WalkingTestItem;

import java.util.HashMap;
import java.util.List;

public class StatisticsFragment extends PageFragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//get data
		List<WalkingTestItem> walkingList = User.getInstance().getWalkingList();
		HashMap<Disease.Type, Disease.UserLevel> diseaseMap = User.getInstance().getDiseaseMap();

		View view;

		// The placeholder is used only when both are empty; if either has data, the list is shown.
		if (walkingList.size() == 0 && diseaseMap.size() == 0) {
            /*no results (both empty)*/
			view = inflater.inflate(R.layout.view_exercise_empty, container, false);
			((TextView) view.findViewById(R.id.empty_text)).setText(R.string.no_results_available);
		} else {
			view = inflater.inflate(R.layout.fragment_statistics, container, false);

			RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.statList);

			StatisticsAdapter adapter;

			// Keys and values are copied into separate arrays the size of the map, and the adapter
			// receives them as parallel arrays.
			Disease.UserLevel[] levels = new Disease.UserLevel[diseaseMap.size()];
			Disease.Type[] types = new Disease.Type[diseaseMap.size()];

			diseaseMap.keySet().toArray(types);
			diseaseMap.values().toArray(levels);

			adapter = new StatisticsAdapter(getActivity(), walkingList, types, levels);
			recyclerView.setAdapter(adapter);
		}

		return view;
	}
}
