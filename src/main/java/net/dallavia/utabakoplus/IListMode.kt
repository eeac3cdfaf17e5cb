/*
 * Contract each list kind implements so one fragment can show any list. ListFragment picks an
 * implementation by ListType and asks it for the title, rows and handlers, passing the host
 * activity. The optional data is the parent row the list was opened from. A null listener or
 * helper means the list lacks that feature.
 */
package net.dallavia.utabakoplus

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View

interface IListMode {
    fun getListType(): AppDefine.ListType

    /**
     * ListFragment hides the shared fab when this returns null and shows it otherwise.
     */
    fun getFabClickListener(activity: FragmentActivity, data: ListData? = null): View.OnClickListener?
    fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener?
    fun getListLongClickListener(activity: FragmentActivity): ListFragment.OnListLongClickListener?
    fun getListItemTouchHelper(activity: FragmentActivity, listView: RecyclerView?): ItemTouchHelper?

    fun getTitle(activity: FragmentActivity, data: ListData? = null): String
    /**
     * The rows returned here may be any ListData subtype; the mode decides which.
     */
    fun getList(activity: FragmentActivity, data: ListData? = null): List<ListData>
    fun setFragment(activity: FragmentActivity, data: ListData? = null)
}
