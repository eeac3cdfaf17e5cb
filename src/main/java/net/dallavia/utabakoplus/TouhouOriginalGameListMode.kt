/*
 * Builds the list of Touhou original games that have arrangements available to the current model
 * and shows it in the main container. getList chains Realm queries on the master database: songs
 * valid for the model (optionally narrowed to favourites from the user database), then arrangement
 * records to original songs, original songs to games, and finally game rows sorted by their order
 * field. setFragment installs a fresh ListFragment with this list type as the only back-stack
 * entry and titles the action bar. Tapping a game row passes it to the TOUHOU_ORIGINAL_SONG mode's
 * setFragment.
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
import io.realm.Sort
import java.util.Date

/**********************************************************
*  東方原作別モード
**********************************************************/
class TouhouOriginalGameListMode : IListMode {

    override fun getListType(): AppDefine.ListType
        = AppDefine.ListType.TOUHOU_ORIGINAL_GAME

    override fun setFragment(activity: FragmentActivity, data: ListData?) {

        val fragment = ListFragment()
        fragment.arguments = Bundle()
        fragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType());
        // A null data is stored as a new ListData, so the data key never holds null.
        fragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, if (data != null) data else ListData());

        // Clearing the back stack before replacing makes this list the root screen.
        activity.supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        activity.supportFragmentManager?.beginTransaction()?.let { transaction ->
            transaction.replace(R.id.main_container, fragment)
            transaction.commit()
        }
        if (activity is AppCompatActivity) activity.supportActionBar?.title = getTitle(activity, data)

        // getFabClickListener returns null here, so the floating action button is hidden and no
        // listener is attached.
        if (getFabClickListener(activity) == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        } else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(getFabClickListener(activity))
        }
    }

    override fun getTitle(activity: FragmentActivity, data: ListData?): String {

        return activity.getString(R.string.title_touhou_original_game)
    }

    override fun getFabClickListener(activity: FragmentActivity, data: ListData?): View.OnClickListener? {

        return null
    }

    override fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener? {

        return object : ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData) {
                // Only OriginalGameListData rows are handled; the tapped game becomes the data
                // handed to the original-song mode.
                if (data is OriginalGameListData) {
                    val mTouhouOriginalSongMode = MainActivity.getListMode(AppDefine.ListType.TOUHOU_ORIGINAL_SONG)
                    mTouhouOriginalSongMode.setFragment(activity, data)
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

    override fun getList(activity: FragmentActivity, data: ListData?): List<ListData> {

        val list: MutableList<ListData> = mutableListOf<ListData>()

        val masterRealm = MyApplication.masterDatabase
        val userRealm = MyApplication.userDatabase

        var model_song_id_list: MutableList<Int> = mutableListOf<Int>()
        var song_id_list: MutableList<Int> = mutableListOf<Int>()
        // Model entries count only while expire_date is not before the current time.
        val model_results = masterRealm
                .where(MasterModelData::class.java)
                .equalTo("model_type", SearchConfigUtility.readModelType(activity).toString())
                .greaterThanOrEqualTo("expire_date", Date())
                .findAll()
        for (model_data in model_results) {
            model_song_id_list.add(model_data.song_id)
        }
        // With the favourite filter on, only favourites the model also offers remain: model {4,7}
        // and favourites {7,9} give {7}.
        if (SearchConfigUtility.readIsFavorite(activity)) {
            val results = userRealm
                    .where(UserFavoriteData::class.java)
                    .equalTo("is_favorite", true)
                    .findAll()
            for (user_data in results) {
                if (model_song_id_list.contains(user_data.song_id)) {
                    song_id_list.add(user_data.song_id)
                }
            }
        } else {
            // Without the filter, the model's own list is reused as song_id_list.
            song_id_list = model_song_id_list
        }
        song_id_list.distinct()
        // Every early return closes both Realm handles and returns the still-empty list.
        if (song_id_list.isEmpty()) {
            masterRealm.close()
            userRealm.close()
            return list
        }

        val original_song_id_list: MutableList<Int> = mutableListOf<Int>()
        // Each arrangement record links a song to an original song; no song_type filter is applied
        // at this step, and several arrangements of one tune add the same original_song_id
        // repeatedly.
        val arrange_results = masterRealm
                .where(MasterArrangeData::class.java)
                .`in`("song_id", song_id_list.toTypedArray())
                .findAll()
        for (arrange_data in arrange_results) {
            original_song_id_list.add(arrange_data.original_song_id)
        }
        original_song_id_list.distinct()
        if (original_song_id_list.isEmpty()) {
            masterRealm.close()
            userRealm.close()
            return list
        }

        val original_game_id_list: MutableList<Int> = mutableListOf<Int>()
        // Each original song adds the id of the game it comes from.
        val original_song_results = masterRealm
                .where(MasterOriginalSongData::class.java)
                .`in`("original_song_id", original_song_id_list.toTypedArray())
                .findAll()
        for (original_song_data in original_song_results) {
            original_game_id_list.add(original_song_data.original_game_id)
        }
        original_game_id_list.distinct()
        if (original_game_id_list.isEmpty()) {
            masterRealm.close()
            userRealm.close()
            return list
        }

        // Games are ordered by the order field ascending rather than by name, and each row carries
        // the game's id and name.
        val original_game_results = masterRealm
                .where(MasterOriginalGameData::class.java)
                .`in`("original_game_id", original_game_id_list.toTypedArray())
                .sort("order", Sort.ASCENDING)
                .findAll()
        for (original_game_data in original_game_results) {
            list.add(OriginalGameListData(original_game_data.original_game_id, original_game_data.original_game_name))
        }

        masterRealm.close()
        userRealm.close()
        return list
    }

}
