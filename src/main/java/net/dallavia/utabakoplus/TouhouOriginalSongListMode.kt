/*
 * Builds the list of original songs for one original game, limited to songs the configured model
 * type still offers and, if the favorites setting is on, to favorites. setFragment puts a
 * ListFragment into the main container, passing this mode's list type and data as arguments. It
 * also sets the action bar title from getTitle and hides the FAB, because getFabClickListener
 * returns null. getList chains Realm queries: model entries give song ids, arrange records turn
 * those into original song ids, and original song records of the chosen game become the rows.
 * Tapping a row hands its OriginalSongListData to the TOUHOU_SONG_ORIGINAL mode, which opens the
 * next screen.
 */
package net.dallavia.utabakoplus

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import io.realm.Realm
import io.realm.Sort
import java.util.Date

class TouhouOriginalSongListMode : IListMode{
    override fun getListType(): AppDefine.ListType {
        return AppDefine.ListType.TOUHOU_ORIGINAL_SONG
    }

    override fun setFragment(activity: FragmentActivity, data : ListData?){
        val listFragment = ListFragment()
        listFragment.arguments = Bundle()
        listFragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType())
        // A null data argument is replaced by an empty ListData, so the fragment always receives a
        // list-data argument.
        listFragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()
        fragmentTransaction?.replace(R.id.main_container, listFragment)
        // Adding the transaction to the back stack lets the back button return to the list that
        // was shown before.
        fragmentTransaction?.addToBackStack("")
        fragmentTransaction?.commit()

        if(activity is AppCompatActivity) {
            activity.supportActionBar?.title = getTitle(activity, data)
        }
        // The FAB is shown only when this mode supplies a click listener, and this mode supplies
        // none.
        if(getFabClickListener(activity, null) == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        }else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(getFabClickListener(activity, null))
        }
    }

    override fun getTitle(activity: FragmentActivity, data : ListData?) : String{
        // Only an OriginalGameListData gives a title, its game name; null or any other data gives
        // an empty title.
        return if(data is OriginalGameListData) data.originalGameName else ""
    }

    //FABタップ時のリスナー
    override fun getFabClickListener(activity: FragmentActivity, data : ListData?) : View.OnClickListener?{
        return null
    }

    //リストタップ時のリスナー
    override fun getListClickListener(activity: FragmentActivity) : ListFragment.OnListClickListener?{
        return object : ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData) {
                // Rows that are not OriginalSongListData are ignored; a matching row itself
                // becomes the data for the next mode's screen.
                if(data is OriginalSongListData) {
                    val listMode = MainActivity.getListMode(AppDefine.ListType.TOUHOU_SONG_ORIGINAL) //原曲別
                    listMode.setFragment(activity, data)
                }
            }
        }
    }

    //リスト長押し時のリスナー
    override fun getListLongClickListener(activity: FragmentActivity) : ListFragment.OnListLongClickListener?{
        return null
    }

    //リストアイテムスワイプ時のリスナー(ItemTouchHelper)
    override fun getListItemTouchHelper(activity: FragmentActivity, recyclerView : RecyclerView?): ItemTouchHelper? {
        return null
    }

    //リスト
    override fun getList(activity: FragmentActivity, data: ListData?): List<ListData> {
        val list = ArrayList<ListData>()
        // If data is null or not an OriginalGameListData, the method returns an empty list without
        // querying either database.
        if(data is OriginalGameListData) {
            val masterDatabase : Realm = MyApplication.masterDatabase
            val userDatabase : Realm = MyApplication.userDatabase

            //OriginalSongListDataのListを作る
            //最初にmasterDatabaseからModelIdListを取得する
            val modelSongIdList = ArrayList<Int>()
            // An entry counts only if its model_type equals the configured model type and its
            // expire_date is now or later, so expired entries drop out.
            val masterModelList = masterDatabase.where(MasterModelData::class.java).equalTo("model_type", SearchConfigUtility.readModelType(activity).toString()).greaterThanOrEqualTo("expire_date", Date()).findAll()
            masterModelList.forEach {
                modelSongIdList.add(it.song_id)
            }
            //取得したModelIdListからさらにお気に入りの検索条件をもとにSongIdListを取得する
            val songIdList = if(SearchConfigUtility.readIsFavorite(activity)){
                val songIdListFromFavorite = ArrayList<Int>()
                userDatabase.where(UserFavoriteData::class.java)
                        .equalTo("is_favorite", true)
                        .findAll()
                        .forEach {
                            if(modelSongIdList.contains(it.song_id))
                                songIdListFromFavorite.add(it.song_id)
                        }
                songIdListFromFavorite
            }else{
                modelSongIdList
            }
            songIdList.distinct()
            // When no song ids remain, both Realms are closed and the empty list is returned
            // before any in() query runs.
            if(songIdList.isEmpty()){
                masterDatabase.close()
                userDatabase.close()
                return list
            }else {
                //ここまででsongIdListが作成できた
                //次に作成したsongIdListからoriginal_song_idを取得する
                val originalSongIdList = ArrayList<Int>()
                // Each arrange record adds its original_song_id, so one song that arranges several
                // originals adds several ids.
                masterDatabase.where(MasterArrangeData::class.java)
                        .`in`("song_id", songIdList.toTypedArray())
                        .findAll()
                        .forEach { originalSongIdList.add(it.original_song_id) }
                originalSongIdList.distinct()
                if(originalSongIdList.isEmpty()){
                    masterDatabase.close()
                    userDatabase.close()
                    return list
                }else {
                    // Only originals of the chosen game are kept, sorted ascending by their order
                    // field, and each record becomes one OriginalSongListData row.
                    masterDatabase.where(MasterOriginalSongData::class.java)
                            .`in`("original_song_id", originalSongIdList.toTypedArray())
                            .equalTo("original_game_id", data.originalGameId)
                            .sort("order", Sort.ASCENDING)
                            .findAll()
                            .forEach {
                                list.add(OriginalSongListData(it.original_song_id, it.original_song_name, it.original_game_id))
                            }
                    masterDatabase.close()
                    userDatabase.close()
                }
            }
        }
        return list
    }
}
