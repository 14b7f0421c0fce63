/*
 * Wraps one inflated cover item and looks up its SimpleDraweeView once, by the simpleDraweeView
 * id, so binding can reuse it; that view must be a SimpleDraweeView for the cast.
 */
package io.landaria.player.Activities;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.dropp.player.R;

public final class CoverViewHolder extends RecyclerView.ViewHolder {

    private final SimpleDraweeView image;

    public CoverViewHolder(View view) {
        super(view);
        this.image = (SimpleDraweeView) view.findViewById(R.id.simpleDraweeView);
    }

    public final SimpleDraweeView getImage() {
        return this.image;
    }
}
