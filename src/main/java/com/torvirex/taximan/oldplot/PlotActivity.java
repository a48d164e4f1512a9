/*
 * A RecyclerView adapter and a view model share one selected index into the current Order array,
 * where -1 means nothing is selected. Clicking a row's details button writes that row's position
 * into the index. currentOrder then reads the order at that position.
 */
package com.torvirex.taximan.oldplot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.taximan.R;
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider;
import com.torvirex.taximan.pojo.Order;

/**
 * The earlier plot board, superseded by the plot package and started by nothing: its shared state
 * and its list adapter.
 */
public class PlotActivity {

    public static class ViewModel extends androidx.lifecycle.ViewModel {
        /**
         * Starts at -1, and NextButtonClickListener puts it back to -1.
         */
        private final MutableLiveData<Integer> mSelectedIndex = new MutableLiveData<>(-1);
        private final MutableLiveData<String> mStatusMessage = new MutableLiveData<>();
        private final MutableLiveData<Order[]> mCurrentData = new MutableLiveData<>();

        public MutableLiveData<Integer> getSelectedIndex() {
            return mSelectedIndex;
        }

        public MutableLiveData<String> getStatusMessage() {
            return mStatusMessage;
        }

        public MutableLiveData<Order[]> getCurrentData() {
            return mCurrentData;
        }

        public Order currentOrder() {
            // Indexes directly, so it needs a data array and an index within it. With -1 or a null
            // array it throws. For example, index 2 over three orders gives the third.
            return mCurrentData.getValue()[mSelectedIndex.getValue()];
        }
    }

    /**
     * One row per order; a click selects it.
     */
    public static class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
        /**
         * setDataSet only replaces this array and calls no notify method, so redrawing is left to
         * the caller.
         */
        private Order[] mDataSet;
        private final FragmentActivity mActivity;

        static class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View v) {
                super(v);
            }
        }

        public RecyclerAdapter(Order[] dataSet, FragmentActivity activity) {
            mDataSet = dataSet;
            mActivity = activity;
        }

        public void setDataSet(Order[] dataSet) {
            mDataSet = dataSet;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.plot_overview_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Order o = mDataSet[position];
            ((TextView) holder.itemView.findViewById(R.id.txtOrderId)).setText(mActivity.getString(R.string.order) + ": " + o.remoteId);
            ((TextView) holder.itemView.findViewById(R.id.txtOrder)).setText(o.districtName);
            ((TextView) holder.itemView.findViewById(R.id.txtStartAddress)).setText(o.startAddress == null ? null : o.startAddress.text);
            // The view model is looked up on each click in the activity's scope, so the click
            // reaches the same instance the activity observes. The position is the one captured
            // when the row was bound.
            holder.itemView.findViewById(R.id.btnDetails).setOnClickListener(v ->
                    ViewModelProviders.of(mActivity, ViewModelProvider.Factory.newFromActivity(mActivity))
                            .get(ViewModel.class).getSelectedIndex().setValue(position));
        }

        @Override
        public int getItemCount() {
            // The array must be non-null.
            return mDataSet.length;
        }
    }
}
