/*
 * Shows the host activity's current orders in a one-column list and keeps that list in step with
 * later data changes. onCreateView only inflates the layout. onActivityCreated gets the
 * activity-scoped PlotActivity.ViewModel, builds a PlotActivity.RecyclerAdapter from the current
 * orders, and attaches it to a RecyclerView found in the activity. It then observes the
 * ViewModel's data for the lifetime of the fragment's view.
 */
package com.torvirex.taximan.oldplot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.torvirex.taximan.R
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.pojo.Order

class OverviewFragment : Fragment(), AdapterView.OnItemSelectedListener  {

    private lateinit var viewAdapter: PlotActivity.RecyclerAdapter
    private lateinit var viewManager        : RecyclerView.LayoutManager
    private var recyclerView : RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_plot_overview, container, false)


        return rootView
    }

    /**
     * Both item-selection callbacks have empty bodies, so a selection causes no change.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

    }
    override fun onNothingSelected(parent: AdapterView<*>) {
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)



        // Scoping to requireActivity() shares one ViewModel instance with the activity and its
        // other fragments.
        val vm = ViewModelProviders.of(requireActivity(), ViewModelProvider.Factory.newFromActivity(requireActivity())).get(PlotActivity.ViewModel::class.java)

        // One span in vertical orientation lays the items out as a single column.
        viewManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)


        // With no LiveData value yet, the adapter starts from an empty array instead of null.
        val orders =vm.getCurrentData().value?: arrayOf<Order>()

        viewAdapter = PlotActivity.RecyclerAdapter(orders,requireActivity())

        // The list is looked up in the activity, not in rootView, so recyclerViewPlot must already
        // be in the activity's view hierarchy.
        val view = requireActivity().findViewById<RecyclerView>(R.id.recyclerViewPlot).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
        recyclerView = view

        val txtTitle = requireActivity().findViewById<TextView>(R.id.txtTitle)

        val dataObserver=object: Observer<Array<Order>?> {
            override fun onChanged(data: Array<Order>?) {

                // A null update becomes an empty array and clears the list; notifyDataSetChanged
                // redraws every row because nothing is diffed.
                viewAdapter.setDataSet(data ?: arrayOf<Order>())
                viewAdapter.notifyDataSetChanged()


            }

        }


        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed and resume if it
        // is recreated.
        vm.getCurrentData().observe(viewLifecycleOwner,dataObserver)

    }



}
