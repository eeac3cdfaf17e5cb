/*
 * Builds the list of singers in one circle who sing Touhou songs the configured model type still
 * offers, optionally limited to favorite songs. setFragment shows a ListFragment holding this
 * mode's list type and data, sets the action bar title from the circle name, and hides the FAB,
 * since this mode has no FAB listener. getList narrows in steps: valid model entries give song
 * ids, the favorites filter may cut them down, Touhou song records give singer ids, and singer
 * records of the circle become the rows. When more than one singer is found, an "all" row is put
 * first. Tapping a SingerListData row opens the TOUHOU_SONG_SINGER mode with that row.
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
import java.util.Date

class TouhouSingerCircleListMode : IListMode{
    override fun getListType(): AppDefine.ListType {
        return AppDefine.ListType.TOUHOU_SINGER_CIRCLE
    }

    override fun setFragment(activity: FragmentActivity, data : ListData?){
        val listFragment = ListFragment()
        listFragment.arguments = Bundle()
        listFragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType())
        // A null data argument is replaced by an empty ListData, so the fragment never receives a
        // null list-data argument.
        listFragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()
        fragmentTransaction?.replace(R.id.main_container, listFragment)
        fragmentTransaction?.addToBackStack("")
        fragmentTransaction?.commit()

        if(activity is AppCompatActivity) {
            activity.supportActionBar?.title = getTitle(activity, data)
        }
        // The FAB's visibility depends on whether this mode returns a click listener; here it
        // returns null, so the button is made invisible.
        if(getFabClickListener(activity, null) == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        }else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(getFabClickListener(activity, null))
        }
    }

    override fun getTitle(activity: FragmentActivity, data : ListData?) : String{
        // Only a CircleListData gives a title, its circle name; any other data or null gives an
        // empty title.
        return if(data is CircleListData) data.circleName else ""
    }

    //FABタップ時のリスナー
    override fun getFabClickListener(activity: FragmentActivity, data : ListData?) : View.OnClickListener?{
        return null
    }

    //リストタップ時のリスナー
    override fun getListClickListener(activity: FragmentActivity) : ListFragment.OnListClickListener?{
        return object : ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData) {
                // Only SingerListData rows navigate, including the prepended all row, and the
                // tapped row is passed as the next screen's data.
                if(data is SingerListData) {
                    val listMode = MainActivity.getListMode(AppDefine.ListType.TOUHOU_SONG_SINGER) //歌手別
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
        // If data is null or not a CircleListData, the method returns an empty list without
        // opening any query.
        if(data is CircleListData) {
            val masterDatabase : Realm = MyApplication.masterDatabase
            val userDatabase : Realm = MyApplication.userDatabase

            //まず先にmasterDatabaseからModelIdListを取得する
            val modelSongIdList = ArrayList<Int>()
            // Model entries must match the configured model type and must not have expired,
            // meaning expire_date is at or after the current time.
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
            // If no song ids remain, both Realms are closed and the empty list is returned right
            // away.
            if(songIdList.isEmpty()){
                masterDatabase.close()
                userDatabase.close()
                return list
            }else {
                //ここまででsongIdListが作成できた
                //次に作成したsongIdListから歌っているsinger_idを抽出する
                val singerIdList = ArrayList<Int>()
                // Only song records whose song_type is TOUHOU supply singer ids, so other song
                // types among the ids add no singer.
                masterDatabase.where(MasterSongData::class.java)
                        .equalTo("song_type", AppDefine.SongType.TOUHOU.toString())
                        .`in`("song_id", songIdList.toTypedArray())
                        .findAll()
                        .forEach { singerIdList.add(it.singer_id) }
                singerIdList.distinct()
                if(singerIdList.isEmpty()){
                    masterDatabase.close()
                    userDatabase.close()
                    return list
                }else {
                    // Only singers who belong to the requested circle become rows; singers found
                    // in other circles are left out.
                    masterDatabase.where(MasterSingerData::class.java)
                            .`in`("singer_id", singerIdList.toTypedArray())
                            .equalTo("circle_id", data.circleId)
                            .findAll()
                            .forEach {
                                list.add(SingerListData(it.singer_id, it.singer_name, it.circle_id))
                            }
                    //複数件ある場合は先頭に「全て」を追加する
                    if(list.size > 1)
                        // Two matching singers give three rows, with the all row at index 0, while
                        // a single singer gets no all row; the all row carries only a name and the
                        // circle id.
                        list.add(0, SingerListData(singerName = activity.getString(R.string.all), circleId = data.circleId))
                    masterDatabase.close()
                    userDatabase.close()
                }
            }
        }
        return list
    }
}
