/*
 * Provides the list mode for the kana index of songs: a fixed list of ten kana rows in a
 * ListFragment, with no fab, long-click or swipe handling. setFragment clears the back stack,
 * places a new ListFragment in the main container with this mode's list type and data, sets the
 * title and hides the fab. Tapping a row passes its SongIndexListData to the TOUHOU_SONG_KANA
 * mode, which makes the next fragment swap.
 */
package net.dallavia.utabakoplus

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import net.dallavia.utabakoplus.AppDefine.ListType

class TouhouSongKanaIndexListMode: IListMode {
    override fun getListType() : ListType {
        return ListType.TOUHOU_SONG_KANA_INDEX
    }

    override fun setFragment(activity: FragmentActivity, data: ListData?) {
        val listFragment = ListFragment()
        listFragment.arguments = Bundle().apply {
            putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType())
            // A null data argument is stored as an empty ListData, so the fragment always receives
            // a value.
            putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())
        }
        // A null name combined with the inclusive flag pops every back-stack entry, so the new
        // list starts a fresh history.
        activity.supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        activity.supportFragmentManager?.beginTransaction()?.replace(R.id.main_container, listFragment)?.commit()

        (activity as? AppCompatActivity)?.supportActionBar?.title = getTitle(activity, data)
        // INVISIBLE hides the fab but keeps its layout space.
        activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
    }

    override fun getTitle(activity: FragmentActivity, data: ListData?): String {
        return activity.getString(R.string.title_touhou_song_kana)
    }

    override fun getFabClickListener(activity: FragmentActivity, data: ListData?): View.OnClickListener? {
        return null
    }

    override fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener? {
        return object: ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: ListType, data: ListData) {
                // Only SongIndexListData rows lead onward; taps on any other data are ignored.
                if (data is SongIndexListData) {
                    val nextMode = MainActivity.getListMode(ListType.TOUHOU_SONG_KANA)
                    nextMode.setFragment(activity, data)
                }
            }
        }
    }

    override fun getListLongClickListener(activity: FragmentActivity): ListFragment.OnListLongClickListener? {
        return null
    }

    override fun getListItemTouchHelper(activity: FragmentActivity, listView: RecyclerView?): ItemTouchHelper? {
        return null
    }

    override fun getList(activity: FragmentActivity, data: ListData?): MutableList<ListData> {
        // The rows are built anew on each call and ignore data; each one pairs a row label with
        // the first kana of that row.
        return mutableListOf(
                SongIndexListData("あ行", "あ"),
                SongIndexListData("か行", "か"),
                SongIndexListData("さ行", "さ"),
                SongIndexListData("た行", "た"),
                SongIndexListData("な行", "な"),
                SongIndexListData("は行", "は"),
                SongIndexListData("ま行", "ま"),
                SongIndexListData("や行", "や"),
                SongIndexListData("ら行", "ら"),
                SongIndexListData("わ行", "わ"))
    }
}
