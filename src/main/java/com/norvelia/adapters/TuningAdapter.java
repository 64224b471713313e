/*
 * Shows a list of Tuning items in a RecyclerView, one inflated item_tuning row per entry, and
 * reports row clicks back through TuningCommunicator as the clicked position. The list is kept by
 * reference, so the caller must notify the adapter after changing it.
 */
package com.norvelia.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvelia.R;
import com.norvelia.logic.Tuning;

import java.util.List;

public class TuningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List <Tuning> mItems;
    private final TuningCommunicator tuningCommunicator;

    public TuningAdapter(List <Tuning > items, TuningCommunicator tuningCommunicator) {
        mItems = items;
        this.tuningCommunicator = tuningCommunicator;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tuning, parent, false);
        return new TuningViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TuningViewHolder, whatever
        // the view type.
        TuningViewHolder viewHolder = (TuningViewHolder) holder;
        viewHolder.bindData(mItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class TuningViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout root;
        TextView tuningName;
        TextView tuningChords;
        TextView tuningDescription;
        /**
         * Position from the latest bind, so a recycled holder reports the row it currently shows.
         */
        int mPosition;

        public TuningViewHolder(View view) {
            super(view);

            tuningName = view.findViewById(R.id.tuningName);
            tuningChords = view.findViewById(R.id.tuningChords);
            tuningDescription = view.findViewById(R.id.tuningDescription);
            root = view.findViewById(R.id.root);
        }

        public void bindData(final Tuning tuning, final int position) {
            // The lambda reads mPosition when the row is clicked, not now, so assigning it on the
            // next line is still in time.
            root.setOnClickListener(view -> tuningCommunicator.onTuningSelected(mPosition));
            mPosition = position;
            tuningName.setText(tuning.name);

            // The notation values are joined with single spaces, so three values become one line
            // with two spaces between them.
            final String notations = TextUtils.join(" ", tuning.getNotationFrequencies());
            tuningChords.setText(notations);
            tuningDescription.setText(tuning.tuning);
        }
    }

    /**
     * Implemented by the list's host to react to a chosen tuning.
     */
    public interface TuningCommunicator {
        void onTuningSelected(int position);
    }
}
