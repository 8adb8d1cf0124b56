/*
 * Shows exercises as cards in a RecyclerView, each with a title, its categories and a thumbnail
 * fetched asynchronously through the application's image loader. Each holder tags its card with
 * the bound Exercise and registers itself as the loading listener. The loading callbacks compare
 * the finished URI with the tagged exercise, so a recycled holder ignores results meant for an
 * earlier item. Finished images are scaled to the view and put in the loader's memory cache under
 * a separate key, so a later completion for the same URI reuses the scaled copy. Card clicks go to
 * an optional listener and cancel the pending display task on that card's image view.
 */
package bay.nea.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.Exercise;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ExerciseAdapter extends RecyclerView.Adapter<ExerciseAdapter.ExerciseView> implements View.OnClickListener {

    /**
     * Pixel size used as the target width or height when the image view has not been measured yet,
     * which is when its size is below 1.
     */
    private final int THUMBNAIL_SIZE;
    /**
     * The drawable is mutated before the color filter is applied, so the black MULTIPLY tint stays
     * off other drawables loaded from the same resource. It is shown when loading fails.
     */
    private final Drawable forbiddenDrawable;
    /**
     * Stays null until setExerciseListListener is called. Until then, clicks only cancel image
     * display.
     */
    private ExerciseListListener exerciseListListener;

    private final LayoutInflater layoutInflater;
    /**
     * Held by reference and read by position on every bind, so changes to the list need a matching
     * notify call on the adapter.
     */
    private List<Exercise> mExerciseList;

    public interface ExerciseListListener {
        /**
         * Receives the tagged exercise and the clicked card view.
         */
        public void OnExerciseClicked(Exercise pExercise, View pView);
    }

    public ExerciseAdapter(Context context, List<Exercise> exerciseList) {
        mExerciseList = exerciseList;
        THUMBNAIL_SIZE = context.getResources().getDimensionPixelSize(R.dimen.exercise_thumb_size);
        layoutInflater = LayoutInflater.from(context);
        forbiddenDrawable = context.getResources().getDrawable(R.drawable.ic_menu_forbidden).mutate();
        forbiddenDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public ExerciseView onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        View view = layoutInflater.inflate(R.layout.exercise_list_item, parent, false);
        return new ExerciseView(view);
    }

    @Override
    public void onBindViewHolder(ExerciseView h, int position) {
        final Exercise ex = mExerciseList.get(position);
        h.setItem(ex);
        // Every card shares the adapter as its click listener. The exercise is recovered in
        // onClick from the tag that setItem stored on the card.
        h.root.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mExerciseList.size();
    }

    public void setExerciseListListener(ExerciseListListener listener) {
        this.exerciseListListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The instanceof check also skips a card whose tag is null or not an Exercise.
        if (exerciseListListener != null && v.getTag() instanceof Exercise) {
            exerciseListListener.OnExerciseClicked((Exercise) v.getTag(), v);
        }
        // This runs whether or not a listener is set. findViewById searches the clicked card for
        // its picture view.
        HealthApplication.getImageLoader().cancelDisplayTask((ImageView) v.findViewById(R.id.exercise_picture));
    }

    /**
     * The holder is the ImageLoadingListener for its own loads. The callbacks may arrive after the
     * holder has been rebound to another exercise.
     */
    class ExerciseView extends RecyclerView.ViewHolder implements ImageLoadingListener {

        CardView root;
        TextView titleTextView;
        TextView categoryTextView;
        TextView timeTextView;
        ImageView imageView;

        public ExerciseView(View itemView) {
            super(itemView);

            Logg.m("ExerciseView " + itemView.getId());
            root = (CardView) itemView.findViewById(R.id.card_view);
            titleTextView = (TextView) itemView.findViewById(R.id.exercise_title);
            categoryTextView = (TextView) itemView.findViewById(R.id.exercise_category);
            timeTextView = (TextView) itemView.findViewById(R.id.exercise_time);
            imageView = (ImageView) itemView.findViewById(R.id.exercise_picture);
            // Lets the view resize to keep the aspect ratio of the drawable it shows.
            imageView.setAdjustViewBounds(true);
        }

        public void setItem(Exercise item) {
            // The tag must be set before loadImage runs, because the loading callbacks read it to
            // decide whether a result still belongs to this holder.
            root.setTag(item);
            titleTextView.setText(item.getTitle());
            categoryTextView.setText(item.getCategoriesString());
            timeTextView.setText("");

            // Transition names are built from the exercise id, so each card's views get distinct
            // names for shared-element transitions. These setters need API 21 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                root.setTransitionName(item.getId()+"_card");
                titleTextView.setTransitionName(item.getId()+"_title");
                imageView.setTransitionName(item.getId()+"_image");
                categoryTextView.setTransitionName(item.getId()+"_tip");
            }

            // An empty image resource means the exercise has no picture, so the placeholder is set
            // as the background instead of loading. A picture clears the placeholder a recycled
            // holder may still have.
            if (!item.getImageResource().equals("")) {
                imageView.setBackgroundResource(0);
                HealthApplication.getImageLoader().loadImage(item.getImageResource(), this);
            } else {
                imageView.setBackgroundResource(R.drawable.exercises);
                imageView.setImageDrawable(null);
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            Logg.m("Adapter Bitmap onLoadingStarted " + (view==null));
            // Shows the loading animation centered, without scaling. The cast below requires this
            // resource to inflate to an AnimationDrawable.
            imageView.setImageResource(R.drawable.loading_animation);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            ((AnimationDrawable)imageView.getDrawable()).start();
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Logg.m("Adapter Bitmap onLoadingFailed");
            // As on completion, a failure for an exercise the holder no longer shows is dropped.
            if (!((Exercise)root.getTag()).getImageResource().equals(imageUri))
                return;
            imageView.setImageDrawable(forbiddenDrawable);
        }

        @Override
        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
            // Drops the result when the holder was rebound to another exercise during the load, so
            // the image never lands on the wrong card.
            if (!((Exercise)root.getTag()).getImageResource().equals(imageUri)) {
                Logg.m("Complete skipped");
                return;
            }
            Logg.m("Adapter Bitmap onLoadingComplete " + loadedImage.getByteCount() + " (" + loadedImage.getWidth() + " x " + loadedImage.getHeight() + ")");
            imageView.setImageBitmap(getBitmapFromCache(imageUri, loadedImage));
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            Logg.m("Adapter Bitmap onLoadingCancelled");
        }

        // Scaled thumbnails are kept in the memory cache under the image URI with an "_s" suffix
        public Bitmap getBitmapFromCache(String imageUri, Bitmap loadedImage) {
            // The scaled copy is stored under the URI plus "_s", for example "img1" becomes
            // "img1_s", so it does not replace the full image the loader caches under the plain
            // URI.
            Bitmap smallBitmap = HealthApplication.getImageLoader().getMemoryCache().get(imageUri + "_s");
            if (smallBitmap == null) {
                // Before layout the view's width and height are 0, and getScaledBitmap then falls
                // back to THUMBNAIL_SIZE.
                smallBitmap = getScaledBitmap(loadedImage, imageView.getWidth(), imageView.getHeight(), THUMBNAIL_SIZE);
                HealthApplication.getImageLoader().getMemoryCache().put(imageUri + "_s", smallBitmap);
            }
            return smallBitmap;
        }
    }

    /**
     * Fits the longer side to the compare size and keeps the aspect ratio, using integer division.
     * For a 400x200 image with compareWidth 100, the result is 100x50. For 200x400 with
     * compareHeight 120, it is 60x120. Square images take the height branch. Being static
     * synchronized, concurrent calls lock on the class.
     */
    public synchronized static Bitmap getScaledBitmap(Bitmap bitmap, int compareWidth, int compareHeight, int pixels) {

        if (compareWidth < 1) compareWidth = pixels;
        if (compareHeight < 1) compareHeight = pixels;


        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();
        int resizedWidth;
        int resizedHeight;
        if (orgWidth > orgHeight) {
            resizedWidth = compareWidth;
            resizedHeight = (resizedWidth * orgHeight) / orgWidth;
        } else {
            resizedHeight = compareHeight;
            resizedWidth = (resizedHeight * orgWidth) / orgHeight;
        }
        // Marks the source as having alpha before scaling. The result is marked the same way after
        // scaling.
        bitmap.setHasAlpha(true);

        Logg.m("BITMAP scale: " + orgWidth + "x" + orgHeight + " resized:" + resizedWidth + "x" + resizedHeight + " hasAlpha:");
        bitmap.setHasAlpha(true);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
        scaledBitmap.setHasAlpha(true);

        return scaledBitmap;
    }

    /**
     * Draws an anti-aliased opaque rounded rectangle with corner radius pixels, then draws the
     * bitmap with SRC_IN. Only pixels inside the rounded shape survive, and the corners come out
     * transparent in a new ARGB_8888 bitmap of the same size.
     */
    private static Bitmap roundedBitmap(Bitmap bitmap, int pixels) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Logg.m("BITMAP canvas: " + canvas.getWidth() + "x" + canvas.getHeight());

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so everything outside the rounded rectangle
        // stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the destination, here the rounded rectangle, is
        // already opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
