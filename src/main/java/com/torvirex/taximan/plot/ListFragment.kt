/*
 * Shows the plot orders from the activity-scoped PlotActivity view model as a single vertical
 * column, and trims the application-wide set of new plot order ids as the user scrolls. init runs
 * from onActivityCreated. It builds the adapter from the current data and observes currentData to
 * swap in each new array. It then waits, by polling, for recyclerViewPlot to exist before
 * attaching the layout manager, the adapter and a scroll listener. When scrolling settles, ids of
 * completely visible orders leave the set, and reaching the bottom empties it.
 */
package com.torvirex.taximan.plot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.torvirex.taximan.Application
import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.orderui.OrderInitialFragmentPlot
import com.torvirex.taximan.orderui.Util

class ListFragment : Fragment(), AdapterView.OnItemSelectedListener {

    /**
     * Stays null until the polling callback finds the RecyclerView and stores it.
     */
    private var recyclerView: RecyclerView? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Assigned in init, so reading it before onActivityCreated throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var viewAdapter: PlotActivity.RecyclerAdapter


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_plot_overview, container, false)


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)


    }

    private fun init() {
        activity?.also {
            // Both view models are requested with the activity as owner, so other fragments of the
            // same activity get the same instances.
            val vm = ViewModelProviders.of(
                    it,
                    ViewModelProvider.Factory.newFromActivity(
                            it
                    )
            ).get(PlotActivity.ViewModel::class.java)
            val vmOrderInitialPlotFragment = ViewModelProviders.of(
                    it,
                    ViewModelProvider.Factory.newFromActivity(
                            it
                    )
            ).get(OrderInitialFragmentPlot.ViewModel::class.java)

            // A span count of 1 gives one vertical column; the scroll listener also uses this span
            // count to size its array of visible positions.
            viewManager = StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL)
            // Falls back to an empty array so the adapter starts with a non-null data set even
            // before the LiveData has a value.
            viewAdapter = PlotActivity.RecyclerAdapter(
                    vm.currentData.value ?: arrayOf(),
                    it
            )
            // Each update replaces the whole data set. The observer is bound to the fragment's
            // view, not the activity's lifecycle.
            vm.currentData.observe(viewLifecycleOwner, Observer { orders ->
                viewAdapter.dataSet = orders ?: arrayOf()
                viewAdapter.notifyDataSetChanged()
            })
            // The view is looked up by polling rather than directly, and all RecyclerView setup
            // happens in the callback once it is found.
            Util.findViewByIdWithPolling(this@ListFragment,
                    R.id.recyclerViewPlot, object : Util.SimpleResultCallback<View, Fragment> {
                override fun onResult(v: View, f: Fragment) {
                    (v as RecyclerView).apply {
                        // use a staggered grid layout manager
                        layoutManager = viewManager

                        // specify an viewAdapter
                        adapter = viewAdapter
                        recyclerView = this

                        this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                super.onScrollStateChanged(recyclerView, newState)
                                // Acting only at SCROLL_STATE_IDLE updates the set once per scroll
                                // gesture instead of on every intermediate state.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    // canScrollVertically(1) is false when there is no more
                                    // content below, meaning the end of the list is on screen.
                                    if (!recyclerView.canScrollVertically(1)) {
                                        // at the bottom: all plot orders count as seen
                                        Application.getInstance().ldNumNewPlotOrders.value = LinkedHashSet()
                                        // Redraws every row after the set has been replaced.
                                        viewAdapter.notifyDataSetChanged()
                                    }else{
                                        val layoutManager=this@apply.layoutManager as StaggeredGridLayoutManager
                                        // With one span this is 1, so the array has one slot.
                                        val optimumNumVisibleOrders = layoutManager.spanCount

                                        // Every slot starts at -1, and -1 slots are skipped below
                                        // as "no item".
                                        val visibleItemPoss = IntArray(optimumNumVisibleOrders)
                                        for(pos in 0 until  optimumNumVisibleOrders) {
                                            visibleItemPoss[pos] = -1
                                        }

                                        layoutManager.findFirstCompletelyVisibleItemPositions(
                                                visibleItemPoss
                                        )

                                        val newPlotOrderIds=Application.getInstance().ldNumNewPlotOrders.value
                                        visibleItemPoss.forEach { pos ->
                                            if (pos != -1) {
                                                vm.currentData.value?.also {
                                                   newPlotOrderIds?.apply {
                                                           try {
                                                               // Removes the id of the order at that position from
                                                               // the current set in place; a NullPointerException
                                                               // here is swallowed so the other positions are still
                                                               // handled.
                                                               this.remove(it[pos].remoteId)
                                                           } catch (e: NullPointerException) {
                                                           }
                                                   }
                                                }
                                            }
                                        }
                                        // Publishes a new LinkedHashSet holding the remaining ids
                                        // through the LiveData, which notifies its observers.
                                        Application.getInstance().ldNumNewPlotOrders.value = LinkedHashSet(
                                                newPlotOrderIds!!
                                        )

                                        viewAdapter.notifyDataSetChanged()

                                    }
                                }
                            }
                        })
                    }
                }

                // Nothing to do when polling ends.
                override fun onFinished() {
                    // no op
                }
            })


        }
    }

    /**
     * init needs the activity and viewLifecycleOwner, both of which are available here, after
     * onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        init()
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Selection events are accepted but have no effect.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }




}
