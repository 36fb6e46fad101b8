/*
 * Shows DestinationEntry rows in a RecyclerView and lets ListAdapter use DestinationDiffCallback
 * to work out changes when a new list is submitted. Each row is inflated and bound through
 * DestinationListItemBinding by the holder's FACTORY, which also gives the row the shared
 * DestinationClickListener so that clicks return the entry. Binding a row fills in its description
 * and item, and marks the row selected when its id matches selectedId.
 */
package com.obtafen.epda2.destinations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.obtafen.epda2.R;
import com.obtafen.epda2.binding.DestinationListItemBinding;
import com.obtafen.epda2.database.DestinationEntry;

import kotlin.jvm.internal.Intrinsics;

public final class DestinationsAdapter extends ListAdapter<DestinationEntry, DestinationsAdapter.DestinationViewHolder>
{
    public DestinationsAdapter(DestinationClickListener clickListener)
    {
        super(new DestinationsAdapter.DestinationDiffCallback());
        selectedId = "";
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(DestinationsAdapter.DestinationViewHolder holder, int position)
    {

        DestinationEntry destination = this.getItem(position);
        TextView textDescription = holder.getBinding().description;
        textDescription.setText(destination.getDescription());
        holder.getBinding().setItem(destination);
        // The text is set directly as well as through setItem. executePendingBindings then applies
        // the binding at once, so the row is complete before RecyclerView draws it.
        holder.getBinding().executePendingBindings();
        View itemView = holder.itemView;
        // Selection is set on every bind because holders are reused; without this, a recycled row
        // would keep the highlight of the row it showed before.
        itemView.setSelected(Intrinsics.areEqual(this.selectedId, destination.getId()));
    }

    @Override
    public DestinationsAdapter.DestinationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        DestinationsAdapter.DestinationViewHolder.DestinationViewHolderFactory factory = DestinationsAdapter.DestinationViewHolder.FACTORY;
        return factory.create(parent, this.clickListener);
    }

    private final DestinationClickListener clickListener;
    private String selectedId;

    public static final class DestinationDiffCallback extends DiffUtil.ItemCallback<DestinationEntry>
    {
        @Override
        public boolean areContentsTheSame(DestinationEntry oldItem, DestinationEntry newItem)
        {
            // Contents match only when both id and description match, so a renamed destination
            // with the same id is rebound in place instead of being removed and re-added.
            return Intrinsics.areEqual(oldItem.getId(), newItem.getId()) && Intrinsics.areEqual(oldItem.getDescription(), newItem.getDescription());
        }

        @Override
        public boolean areItemsTheSame(DestinationEntry oldItem, DestinationEntry newItem)
        {
            // Identity is the id alone, which lets RecyclerView keep the same row for an entry
            // whose description changed.
            return Intrinsics.areEqual(oldItem.getId(), newItem.getId());
        }
    }

    public static final class DestinationViewHolder extends RecyclerView.ViewHolder
    {
        private DestinationViewHolder(DestinationListItemBinding binding)
        {
            super(binding.getRoot());
            this.binding = binding;
            View root = this.binding.getRoot();
            root.getContext().getResources();
        }

        public final DestinationListItemBinding getBinding()
        {
            return this.binding;
        }

        public static final class DestinationViewHolderFactory
        {
            private DestinationViewHolderFactory()
            {

            }

            public final DestinationsAdapter.DestinationViewHolder create(ViewGroup parent, DestinationClickListener clickListener)
            {
                Context context = parent.getContext();
                // attachToRoot is false because RecyclerView attaches the view itself; the parent
                // is still passed so that the item layout's layout params are applied.
                View view = LayoutInflater.from(context).inflate(R.layout.destination_list_item, parent, false);
                DestinationListItemBinding binding = DestinationListItemBinding.bind(view);
                binding.setDestination(clickListener);
                return new DestinationsAdapter.DestinationViewHolder(binding);
            }
        }

        private final DestinationListItemBinding binding;
        /**
         * A single stateless factory serves every adapter, and going through it is the only way to
         * reach the private holder constructor.
         */
        public static final DestinationsAdapter.DestinationViewHolder.DestinationViewHolderFactory FACTORY = new DestinationsAdapter.DestinationViewHolder.DestinationViewHolderFactory();
    }
}
