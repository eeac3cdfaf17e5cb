/*
 * Shows a list in a RecyclerView, driven by an IListMode chosen from the list type in the fragment
 * arguments and by the ListData stored there. onAttach must run first, because it fills the
 * lateinit mode and data that every later callback reads. onViewCreated sets up the list view, and
 * onResume sets the toolbar title and FAB from the mode and then fills the list. onListUpdated
 * lets other code force a refill after the data changes.
 */
package net.dallavia.utabakoplus

import android.content.Context
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import net.dallavia.kuriya.utabakoplus.ListAdapter

class UserListFragment : Fragment(), SearchConfigUtility.OnListUpdateListener {
    private var listAdapter: ListAdapter? = null
    private var listView: RecyclerView? = null
    private lateinit var listMode: IListMode
    private lateinit var listData: ListData

    /**
     * Mode and data are set only when the host is a MainActivity; under any other host they stay
     * unset, and the first read in a later callback throws.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is MainActivity) {
            listMode = MainActivity.getListMode(arguments!!.getSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE) as AppDefine.ListType)
            listData = arguments!!.getSerializable(AppDefine.BUNDLE_KEY_LIST_DATA) as ListData
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater?.inflate(R.layout.user_item_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listView = view?.findViewById<RecyclerView>(R.id.song_list_view)
        listView?.addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
        listView?.layoutManager = LinearLayoutManager(this.activity)
        // A mode may return no touch helper, in which case nothing is attached and rows get no
        // swipe or drag handling.
        listMode.getListItemTouchHelper(this.activity!!, listView)?.attachToRecyclerView(listView)
    }

    override fun onResume() {
        super.onResume()

        val activity = getContext()
        if (activity is AppCompatActivity) {
            // Reads the list data again from the arguments for the title and the FAB; the listData
            // field set in onAttach is what the adapter uses.
            val listData = arguments!!.getSerializable(AppDefine.BUNDLE_KEY_LIST_DATA) as ListData

            val actionBar = activity.supportActionBar
            actionBar?.setTitle(listMode.getTitle(this.activity!!, listData))

            val fabClickListener = listMode.getFabClickListener(this.activity!!, listData)
            val fab = this.activity!!.findViewById<FloatingActionButton>(R.id.fab)
            // A mode with no FAB action hides the button as INVISIBLE, so it keeps its layout
            // space; otherwise the activity's shared FAB gets this mode's listener, replacing any
            // earlier one.
            if (fabClickListener == null) {
                fab.visibility = View.INVISIBLE
            } else {
                fab.visibility = View.VISIBLE
                fab.setOnClickListener(fabClickListener)
            }
        }

        setSongList()
    }

    interface OnListClickListener {
        fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData)
    }

    interface OnListLongClickListener {
        fun onListLongClick(position: Int, listType: AppDefine.ListType, data: ListData)
    }

    override fun onListUpdated() {
        setSongList()
    }

    /**
     * Builds a new adapter from the current mode and data on every call, so each resume or update
     * notice shows the list anew; before onViewCreated, listView is null and the adapter is only
     * kept.
     */
    private fun setSongList() {
        listAdapter = ListAdapter(this.activity!!, listMode, listData)
        listView?.adapter = listAdapter
    }
}
