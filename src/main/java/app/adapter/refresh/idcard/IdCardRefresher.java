/*
 * Runnable that makes the preview adapter of the IdCardEditorActivity held by its callback redraw
 * every item. It skips the refresh while the activity's previewAdapter field is still null.
 */
package app.adapter.refresh.idcard;

import androidx.recyclerview.widget.RecyclerView;

import com.quavorix.docscanner.sdk.ui.activity.IdCardEditorActivity;

public final class IdCardRefresher implements Runnable {

    public final IdCardEditorActivity.EditorCallback owner;

    public IdCardRefresher(IdCardEditorActivity.EditorCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RecyclerView.Adapter adapter = owner.activity.previewAdapter;
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
