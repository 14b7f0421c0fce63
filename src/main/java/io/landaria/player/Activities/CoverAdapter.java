/*
 * Binds a RecyclerView of cover images, one item per entry of images, inflating each item from the
 * layout id given at construction. On bind, each item loads the cover at its position through
 * CoverUtils with the shared resize options. A tap on an item opens a Fresco image viewer over the
 * whole images list, starting at that item. Covers are read by the same positions, so covers must
 * hold at least as many entries as images.
 */
package io.landaria.player.Activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.imagepipeline.common.ResizeOptions;

import io.landaria.player.Utils.CoverUtils;

import java.util.List;

public final class CoverAdapter extends RecyclerView.Adapter<CoverViewHolder> {

    private final List<String> images;

    private final int layoutId;

    private final List<String> covers;

    private final ResizeOptions decodeOptions;

    private final int firstItemPadding;

    public CoverAdapter(List<String> images, int layoutId, List<String> covers,
            ResizeOptions decodeOptions, int firstItemPadding) {
        this.images = images;
        this.layoutId = layoutId;
        this.covers = covers;
        this.decodeOptions = decodeOptions;
        this.firstItemPadding = firstItemPadding;
    }

    @Override
    public int getItemCount() {
        return this.images.size();
    }

    @Override
    public void onBindViewHolder(final CoverViewHolder holder, final int position) {
        // Holders are recycled, so the left padding is set on every bind. Only the first item gets
        // firstItemPadding, and every other item is reset to 0, so a reused first-item view does
        // not keep its extra inset.
        if (position == 0) {
            holder.getImage().setPadding(firstItemPadding, holder.getImage().getPaddingTop(), holder.getImage().getPaddingRight(),
                    holder.getImage().getPaddingBottom());
        } else {
            holder.getImage().setPadding(0, holder.getImage().getPaddingTop(), holder.getImage().getPaddingRight(),
                    holder.getImage().getPaddingBottom());
        }


        CoverUtils.INSTANCE.loadImage(this.covers.get(position), holder.getImage(), this.decodeOptions);
        holder.getImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                com.stfalcon.frescoimageviewer.ImageViewer.Builder viewer = new com.stfalcon.frescoimageviewer.ImageViewer.Builder<>(holder.itemView.getContext(),
                        getImages());
                viewer.setStartPosition(position);
                viewer.show();
            }
        });
    }

    @Override
    public CoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        return new CoverViewHolder(view);
    }

    public final List<String> getImages() {
        return this.images;
    }
}
