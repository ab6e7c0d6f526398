/*
 * Binds a list of StatusItems to rows showing title, favourite flag and small thumbnail, with an
 * optional spinner row after the last item. The footer is on from construction and counted in
 * getItemCount until hideLoadingFooter turns it off. A tap hands the row's current position, the
 * adapter's tag and the item's fields to the ItemOpenListener.
 */
package app.video.status.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.video.status.item.StatusItem;
import app.video.status.listener.ItemOpenListener;

import com.bumptech.glide.Glide;
import com.doratv.video.R;

import java.util.List;

/** View type 0 is a full-row (landscape) status, 1 a half-row one, 2 the loading footer. */
public class FavoriteItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final List<StatusItem> list;
    private final ItemOpenListener listener;
    private final String tag;
    /**
     * True adds one row at index list.size(). Example: 5 items plus the footer give a count of 6,
     * and the sixth row is the spinner.
     */
    private boolean footer = true;

    public FavoriteItemAdapter(Activity activity, List<StatusItem> list, ItemOpenListener listener, String tag) {
        this.activity = activity;
        this.list = list;
        this.listener = listener;
        this.tag = tag;
    }

    public void hideLoadingFooter() {
        footer = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size() + (footer ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the footer can sit at list.size(), since the items fill 0 to size-1.
        if (position == list.size()) {
            return 2;
        }
        // Any layout other than exactly "Landscape", null included, counts as half-row.
        return "Landscape".equals(list.get(position).getTypeLayout()) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 0 and 1 inflate the same row layout; only the footer gets a bare ProgressBar.
        View view = viewType == 2 ? new ProgressBar(activity)
                : LayoutInflater.from(activity).inflate(R.layout.status_item, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer row has no views to fill.
        if (position == list.size()) {
            return;
        }
        StatusItem item = list.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.textView_title_item)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.textView_favourite_item)).setText(
                "true".equals(item.getIsFavourite()) ? R.string.favourite : R.string.not_favourite);
        Glide.with(activity).load(item.getImageSmall()).placeholder(R.drawable.placeholder_portable)
                .into((ImageView) view.findViewById(R.id.imageView_item));
        // The position is read at tap time, so it stays right after rows move; the item is the one
        // captured when the row was bound.
        view.setOnClickListener(v -> listener.openItem(holder.getAdapterPosition(), tag, item.getType(),
                item.getStatusType(), item.getId(), item.getTypeLayout()));
    }
}
