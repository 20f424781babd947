/*
 * Runnable that makes the image preview adapter of the fragment reached through its callback
 * rebind every item. It does nothing while that fragment returns no adapter.
 */
package app.adapter.refresh;

import androidx.recyclerview.widget.RecyclerView;

import com.quavorix.docscanner.sdk.ui.ImageFilterFragment;

public final class FilterRefresher implements Runnable {

    public final ImageFilterFragment.FilterCallback owner;

    public FilterRefresher(ImageFilterFragment.FilterCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RecyclerView.Adapter adapter = owner.fragment.getImagePreviewAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
