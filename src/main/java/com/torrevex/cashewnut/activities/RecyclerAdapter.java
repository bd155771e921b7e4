/*
 * Inflates one recycler_adapter_item per row and fills it from the TipsModel at that position.
 * TipHolder looks up its three views once when it is created, so binding a recycled row only sets
 * values.
 */
package com.torrevex.cashewnut.activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.model.TipsModel;

import java.util.ArrayList;

/**
 * Shows the tips list: icon, title and description per row. Bound to the caller's list, so items
 * added later appear after notifyDataSetChanged or on first layout.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.TipHolder> {

	/**
	 * The caller's list itself, not a copy; the count and rows read it live.
	 */
	private ArrayList<TipsModel> mTips;

	public RecyclerAdapter(ArrayList<TipsModel> tips) {
		mTips = tips;
	}

	@Override
	public TipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row view itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_item, parent, false);
		return new TipHolder(view);
	}

	@Override
	public void onBindViewHolder(TipHolder holder, int position) {
		TipsModel tip = mTips.get(position);
		holder.icon.setImageDrawable(tip.getIcon());
		holder.title.setText(tip.getTitle());
		holder.description.setText(tip.getDescription());
	}

	@Override
	public int getItemCount() {
		// The count follows the list, so an empty list shows no rows.
		return mTips.size();
	}

	static class TipHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView title;
		TextView description;

		TipHolder(View v) {
			super(v);
			icon = (ImageView) v.findViewById(R.id.tip_icon);
			title = (TextView) v.findViewById(R.id.tip_title);
			description = (TextView) v.findViewById(R.id.tip_description);
		}
	}
}
