/*
 * Wraps a row view for RecyclerView and keeps it in its own itemView field, which hides the
 * inherited field and stays null for a null view.
 */
package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public View itemView;

    public ItemViewHolder(View itemView) {
        super(itemView);
        if (itemView != null) {
            this.itemView = itemView;
        }
    }
}
