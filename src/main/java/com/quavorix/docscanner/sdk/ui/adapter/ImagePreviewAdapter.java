/*
 * Shows one item per filter preview, with its cached thumbnail and name, and keeps one index as
 * the selection. Binding reads each thumbnail from ImagesCache by the preview's FilterType and
 * paints the selected item's background. A tap moves the selection, rebinds every item and only
 * then reports the filter and index to the listener, so the listener already gets the new choice
 * from getSelectedPreviewFilter.
 */
package com.quavorix.docscanner.sdk.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavorix.docscanner.sdk.R;
import com.quavorix.docscanner.sdk.enums.FilterType;
import com.quavorix.docscanner.sdk.helpers.ImagesCache;
import com.quavorix.docscanner.sdk.interfaces.IPreviewTemplateClickListener;
import com.quavorix.docscanner.sdk.model.FilterPreview;

import java.util.List;

/**
 * The horizontal filter list: one item per preview with its cached thumbnail and name; the
 * selected one is marked, and a tap selects it and tells the listener.
 */
public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.PreviewHolder> {

    private final IPreviewTemplateClickListener listener;
    private final List<FilterPreview> previews;
    /**
     * Stored as given, with no range check; getSelectedPreviewFilter and the highlight in
     * onBindViewHolder both read it.
     */
    private int selectedIndex;

    public ImagePreviewAdapter(IPreviewTemplateClickListener listener, List<FilterPreview> previews, int selectedIndex) {
        this.listener = listener;
        this.previews = previews;
        this.selectedIndex = selectedIndex;
    }

    public FilterType getSelectedPreviewFilter() {
        return previews.get(selectedIndex).getFilterType();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Rebinds every item, since both the old and the new selected item must repaint their
        // background.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_preview, parent, false);
        return new PreviewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewHolder holder, int position) {
        FilterPreview preview = previews.get(position);
        Bitmap thumbnail = ImagesCache.getInstance().getImageFromWarehouse(preview.getFilterType());
        // A holder is reused across positions, so a missing cache entry clears the image rather
        // than leaving the previous filter's thumbnail.
        if (thumbnail != null) {
            holder.thumbnail.setImageBitmap(thumbnail);
        } else {
            holder.thumbnail.setImageDrawable(null);
        }
        holder.name.setText(preview.getName());
        // Set on every bind, transparent included, so a recycled holder does not keep the
        // highlight of the item it showed before.
        holder.itemView.setBackgroundColor(position == selectedIndex ? Color.rgb(255, 111, 0) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time rather than taken from the bind, since the item may have moved
            // since; NO_POSITION means the holder has no current item, and the tap is dropped.
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            setSelectedIndex(index);
            listener.onPreviewTemplateClicked(previews.get(index).getFilterType(), index);
        });
    }

    @Override
    public int getItemCount() {
        return previews.size();
    }

    static class PreviewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;

        PreviewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            name = itemView.findViewById(R.id.name);
        }
    }
}
