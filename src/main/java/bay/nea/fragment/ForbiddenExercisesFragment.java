/*
 * Lists the exercises forbidden for the current user. The prohibited movement IDs of every disease
 * level the user has are gathered first. The global exercise list is then filtered by those IDs,
 * and the matches are sorted once in onCreate. onCreateView shows them in a RecyclerView, with an
 * empty-state view in its place when there are none. Each row's holder acts as its own
 * image-loading listener and uses the view tag to drop results that arrive after the row was
 * rebound. GIFs are decoded from the loader's disk cache so they animate, and failures show a
 * black-tinted forbidden icon.
 */
package bay.nea.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.User;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ForbiddenExercisesFragment extends PageFragment{

    RecyclerView recyclerView;
    View emptyView;
    private Drawable forbiddenDrawable;
    private List<Exercise> mExerciseList;
    ForbiddenAdapter forbiddenAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(forbiddenAdapter == null) {
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // users of the same icon resource. The null-adapter guard limits this to attaches
            // before the first onCreateView, since the adapter is only created there.
            forbiddenDrawable = activity.getResources().getDrawable(R.drawable.ic_menu_forbidden).mutate();
            forbiddenDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Merges the prohibited IDs of all the user's disease levels into one set. Levels with no
        // array are skipped, and duplicates collapse: levels with [3,5] and [5,7] give {3,5,7}.
        Collection<Disease.UserLevel> collection = User.getInstance().getDiseaseMap().values();
        Set<Integer> prohibitedIDs = new HashSet<>();
        for(Disease.Level l : collection) {
            Logg.m("User level:"+l.getLevel());
            int ids[] = l.getProhibitedMovementsId();
            if(ids!=null) {
                for (int id : ids) {
                    prohibitedIDs.add(id);
                }
            }
        }

        // The set holds each matching exercise once under Exercise's own equality. The result is
        // sorted by Exercise's natural ordering.
        Set<Exercise> exercises = new HashSet<Exercise>();
        List<Exercise> exerciseList = Exercise.getExerciseList();
        for(Exercise e : exerciseList) {
            if(prohibitedIDs.contains(e.getId())) {
                exercises.add(e);
            }
        }

        // Built only here, and the adapter keeps this same list. The displayed items therefore do
        // not follow later disease changes unless onCreate runs again.
        mExerciseList = new ArrayList<>();
        mExerciseList.addAll(exercises);
        Collections.sort(mExerciseList);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The FrameLayout stacks the empty view and the list in the same space, and updateView
        // decides which one is visible.
        final ViewGroup rootView = new FrameLayout(activity);
        final ViewGroup rootLayout = new RelativeLayout(activity);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        final ViewGroup subView = (ViewGroup) inflater.inflate(R.layout.fragment_forbidden, container, false);
        recyclerView = (RecyclerView) subView.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        forbiddenAdapter = new ForbiddenAdapter(activity, mExerciseList);
        recyclerView.setAdapter(forbiddenAdapter);

        emptyView = inflater.inflate(R.layout.view_exercise_empty, container, false);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyText.setText(activity.getString(R.string.empty_forbidden_exercises));

        rootView.addView(emptyView);
        rootView.addView(subView);

        // Must run after both the adapter and emptyView exist, because it reads the adapter's
        // count and toggles both views.
        updateView();
        return rootView;
    }

    private void updateView() {
        // The empty message shows only when the list has zero items, and the list is hidden in
        // that case.
        boolean hasItems = this.forbiddenAdapter.getItemCount() > 0;
            emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
            recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
    }

    class ForbiddenAdapter extends RecyclerView.Adapter<ForbiddenAdapter.ExerciseHolder> {
        private final LayoutInflater layoutInflater;
        private final List<Exercise> mExercises;

        public ForbiddenAdapter(Context context, List<Exercise> items) {
            // Keeps the caller's list reference rather than a copy, so it shares the fragment's
            // sorted list.
            mExercises = items;
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public ExerciseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.prohibited_exercise_list_item, parent, false);
            return new ExerciseHolder(view);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onBindViewHolder(ExerciseHolder holder, int position) {
            holder.descriptionTextView.setText(mExercises.get(position).getDescription());

            // A row gets an image only when the resource string is neither null nor empty;
            // otherwise the picture view is removed from the row layout.
            if(mExercises.get(position).getImageResource() != null && !mExercises.get(position).getImageResource().equals("")) {
                holder.imageView.setVisibility(mExercises.get(position).getImageResource() == null ? View.GONE : View.VISIBLE);
                holder.setImageView(mExercises.get(position).getImageResource());
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mExercises.size();
        }

        class ExerciseHolder extends RecyclerView.ViewHolder implements ImageLoadingListener{
            TextView descriptionTextView;
            GifImageView imageView;

            public ExerciseHolder(View itemView) {
                super(itemView);
                descriptionTextView = (TextView)itemView.findViewById(R.id.exercise_description);
                imageView = (GifImageView)itemView.findViewById(R.id.exercise_picture);
            }

            /**
             * The tag records which URI this holder currently wants, so late callbacks for an
             * older URI can be ignored. The drawable is cleared first so a recycled row does not
             * show its previous image while loading.
             */
            public void setImageView(String uri) {
                imageView.setTag(uri);
                imageView.setImageDrawable(null);
                HealthApplication.getImageLoader().loadImage(uri, this);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Shows the loading animation unscaled while the real image loads. The cast
                // requires that this resource inflates to an AnimationDrawable.
                imageView.setImageResource(R.drawable.loading_animation);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                ((AnimationDrawable)imageView.getDrawable()).start();

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The holder may have been rebound to another image meanwhile
                if(!imageUri.equals(imageView.getTag()))
                    return;
                // Falls back to the black-tinted forbidden icon that onAttach prepared.
                imageView.setImageDrawable(forbiddenDrawable);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                String setImageUri = (String)imageView.getTag();
                // The holder may have been rebound to another image meanwhile
                if(!setImageUri.equals(imageUri)) {
                    Logg.m("Complete skipped");
                    return;
                }

                Drawable drawable = null;
                // A URI ending in "gif" is read again as a file from the loader's disk cache, so
                // GifDrawable can play every frame rather than the single decoded bitmap. If
                // reading fails, the forbidden icon is shown instead.
                if(imageUri.endsWith("gif")) {
                    try {
                        drawable = new GifDrawable(HealthApplication.getImageLoader().getDiskCache().get(imageUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        drawable = forbiddenDrawable;
                    }
                } else {
                    // The view's resources, as the fragment may be detached by now
                    drawable = new BitmapDrawable(imageView.getResources(), loadedImage);
                }
                imageView.setImageDrawable(drawable);
                // Replaces the CENTER scale type set for the loading animation, so the real image
                // is fitted to the view.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            /**
             * Cancellation leaves whatever drawable is currently set, which may still be the
             * loading animation.
             */
            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }
    }
}
