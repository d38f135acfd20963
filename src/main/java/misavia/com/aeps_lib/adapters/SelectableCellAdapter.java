/*
 * Backs a RecyclerView grid of single-line text cells where only one cell is chosen at a time.
 * Subclasses supply each item's label and react to a pick, while the adapter keeps the chosen
 * position and redraws the selection state. A tap goes through the listener set in
 * onBindViewHolder, which calls choose and then onChosen; both are skipped while isViewClickable
 * is false.
 */
package misavia.com.aeps_lib.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import misavia.com.aeps_lib.R;

/**
 * One text cell per entry in the form's grids. A tap marks the cell as chosen and hands the entry
 * on, unless isViewClickable is false (the form is locked after a capture).
 */
abstract class SelectableCellAdapter<T> extends RecyclerView.Adapter<SelectableCellAdapter.CellHolder> {
    public boolean isViewClickable = true;
    final ArrayList<T> items;
    /**
     * Adapter position of the highlighted cell. It stays NO_POSITION until the first tap or choose
     * call, so no cell starts highlighted.
     */
    int chosen = RecyclerView.NO_POSITION;

    SelectableCellAdapter(ArrayList<T> items) {
        this.items = items;
    }

    abstract String label(T item);

    abstract void onChosen(T item);

    void choose(int position) {
        chosen = position;
        // Rebinds every cell so the old highlight is cleared and the new one is set, since each
        // bind only compares its own position with chosen.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CellHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.aeps_grid_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CellHolder holder, int position) {
        holder.cell.setText(label(items.get(position)));
        holder.cell.setSelected(position == chosen);
        holder.cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at tap time rather than the bound position, which
                // can be stale after list changes. NO_POSITION means the holder is no longer
                // bound, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (isViewClickable && position != RecyclerView.NO_POSITION) {
                    choose(position);
                    onChosen(items.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        final TextView cell;

        CellHolder(View view) {
            super(view);
            // The inflated layout's root is cast straight to TextView, so aeps_grid_cell must have
            // a TextView as its root.
            cell = (TextView) view;
        }
    }
}
