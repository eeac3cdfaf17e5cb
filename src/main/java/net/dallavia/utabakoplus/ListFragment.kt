/*
 * Shows one list in a RecyclerView, driven by an IListMode chosen from the list type in its
 * arguments. onAttach resolves the mode and the parent data. onViewCreated sets up the view and
 * the optional touch helper. onResume sets the action bar title and the shared fab, then rebuilds
 * the adapter and scrolls back to the row saved in onPause. onListUpdated rebuilds the adapter
 * when search settings report a change.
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

open class ListFragment : Fragment(), SearchConfigUtility.OnListUpdateListener {

    /**
     * Set only in onAttach when the host is MainActivity; with any other host, later use throws
     * because the lateinit is unset.
     */
    private lateinit var listMode: IListMode
    private lateinit var listData: ListData
    private var listView: RecyclerView? = null
    private var listAdapter: ListAdapter? = null
    /**
     * Starts at 0, so the first display opens at the top.
     */
    private var position: Int = 0

    interface OnListClickListener {
        fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData)
    }

    interface OnListLongClickListener {
        fun onListLongClick(position: Int, listType: AppDefine.ListType, data: ListData)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        context?.let {
            if (it is MainActivity) {
                listMode = MainActivity.getListMode(arguments.getSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE) as AppDefine.ListType)
                listData = arguments.getSerializable(AppDefine.BUNDLE_KEY_LIST_DATA) as ListData
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater?.inflate(R.layout.item_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view?.findViewById(R.id.song_list_view)
        listView?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        listView?.layoutManager = LinearLayoutManager(activity)
        // A null helper from the mode means no swipe or drag, and the safe call skips attaching.
        listMode.getListItemTouchHelper(activity!!, listView)?.attachToRecyclerView(listView)
    }

    override fun onPause() {
        super.onPause()
        // Remember the scroll position so it can be restored in onResume
        position = (listView?.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
    }

    override fun onResume() {
        super.onResume()
        if (context is AppCompatActivity) {
            val data = arguments.getSerializable(AppDefine.BUNDLE_KEY_LIST_DATA) as ListData
            (context as AppCompatActivity).supportActionBar?.title = listMode.getTitle(activity!!, data)
            // The fab belongs to the activity and is shared by every list, so each resume must
            // reset its visibility and listener, or the previous list's action would remain.
            val fabClickListener = listMode.getFabClickListener(activity!!)
            if (fabClickListener == null) {
                activity!!.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
            } else {
                activity!!.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
                activity!!.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(fabClickListener)
            }
        }
        // The adapter is rebuilt before scrolling, so the saved position refers to the fresh rows.
        setSongList()
        listView?.layoutManager?.scrollToPosition(position)
    }

    override fun onListUpdated() {
        setSongList()
    }

    private fun setSongList() {
        // A new adapter on every call, rather than a notify, makes the rows come again from the
        // mode each time.
        listAdapter = ListAdapter(activity!!, listMode, listData)
        listView?.adapter = listAdapter
    }
}
