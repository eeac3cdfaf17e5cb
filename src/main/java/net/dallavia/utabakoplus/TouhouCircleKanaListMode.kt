/*
 * Builds the Touhou circle list in kana order and shows it in the main container. getList narrows
 * ids step by step through Realm queries on the master database: songs valid for the current model
 * (optionally only favourites from the user database), then Touhou songs to singers, singers to
 * circles, and finally circle rows sorted by kana reading. setFragment installs a fresh
 * ListFragment tagged with this list type as the only entry on the back stack. Tapping a circle
 * row passes it to the TOUHOU_SINGER_CIRCLE mode's setFragment.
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
*  東方サークル（かな順）モード
**********************************************************/
class TouhouCircleKanaListMode : IListMode {

    override fun getListType(): AppDefine.ListType
        = AppDefine.ListType.TOUHOU_CIRCLE_KANA

    override fun setFragment(activity: FragmentActivity, data: ListData?) {

        // A null data is replaced by a new ListData, so the bundle always holds a non-null value
        // under the data key.
        val fragment = ListFragment()
        fragment.arguments = Bundle()
        fragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType());
        fragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, if (data != null) data else ListData());

        // Popping the whole back stack inclusively before the replace leaves this list as the root
        // screen, so Back does not return to a previously opened list.
        activity.supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        activity.supportFragmentManager?.beginTransaction()?.let { transaction ->
            transaction.replace(R.id.main_container, fragment)
            transaction.commit()
        }
        if (activity is AppCompatActivity) activity.supportActionBar?.title = getTitle(activity, data)

        // getFabClickListener returns null in this class, so the floating action button is made
        // invisible and the branch that shows it and attaches a listener is not taken.
        if (getFabClickListener(activity) == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        } else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(getFabClickListener(activity))
        }
    }

    override fun getTitle(activity: FragmentActivity, data: ListData?): String {

        return activity.getString(R.string.title_touhou_circle_kana)
    }

    override fun getFabClickListener(activity: FragmentActivity, data: ListData?): View.OnClickListener? {

        return null
    }

    override fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener? {

        return object : ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData) {
                // Only CircleListData rows react to a tap; the tapped row itself becomes the data
                // for the singer-circle mode.
                if (data is CircleListData) {
                    val mTouhouSingerCircleMode = MainActivity.getListMode(AppDefine.ListType.TOUHOU_SINGER_CIRCLE)
                    mTouhouSingerCircleMode.setFragment(activity, data)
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

        // model_song_id_list collects songs the selected model offers; song_id_list is the set the
        // later queries actually use.
        var model_song_id_list: MutableList<Int> = mutableListOf<Int>()
        var song_id_list: MutableList<Int> = mutableListOf<Int>()
        // Only model entries whose expire_date is now or later are read, so an entry that expired
        // yesterday is left out.
        val model_results = masterRealm
                .where(MasterModelData::class.java)
                .equalTo("model_type", SearchConfigUtility.readModelType(activity).toString())
                .greaterThanOrEqualTo("expire_date", Date())
                .findAll()
        for (model_data in model_results) {
            model_song_id_list.add(model_data.song_id)
        }
        // With the favourite filter on, the song set is the favourites that the model also offers:
        // model ids {1,2,3} and favourites {2,5} give {2}.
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
            // Without the filter, song_id_list becomes the same list object as model_song_id_list
            // rather than a copy.
            song_id_list = model_song_id_list
        }
        song_id_list.distinct()
        // Each stage returns the empty list as soon as it finds nothing, closing both Realm
        // handles first, just as the final return does.
        if (song_id_list.isEmpty()) {
            masterRealm.close()
            userRealm.close()
            return list
        }

        val singer_id_list: MutableList<Int> = mutableListOf<Int>()
        // Only songs typed TOUHOU are kept here; each one contributes its singer_id.
        val song_results = masterRealm
                .where(MasterSongData::class.java)
                .equalTo("song_type", AppDefine.SongType.TOUHOU.toString())
                .`in`("song_id", song_id_list.toTypedArray())
                .findAll()
        for (song_data in song_results) {
            singer_id_list.add(song_data.singer_id)
        }
        singer_id_list.distinct()
        if (singer_id_list.isEmpty()) {
            masterRealm.close()
            userRealm.close()
            return list
        }

        val circle_id_list: MutableList<Int> = mutableListOf<Int>()
        val singer_results = masterRealm
                .where(MasterSingerData::class.java)
                .`in`("singer_id", singer_id_list.toTypedArray())
                .findAll()
        // Several singers can belong to one circle, so the same circle_id can be added more than
        // once.
        for (singer_data in singer_results) {
            circle_id_list.add(singer_data.circle_id)
        }
        circle_id_list.distinct()
        if (circle_id_list.isEmpty()) {
            masterRealm.close()
            userRealm.close()
            return list
        }

        // Rows are ordered by circle_name_kana ascending, while each row shows circle_name
        // together with circle_id.
        val circle_results = masterRealm
                .where(MasterCircleData::class.java)
                .`in`("circle_id", circle_id_list.toTypedArray())
                .sort("circle_name_kana", Sort.ASCENDING)
                .findAll()
        for (circle_data in circle_results) {
            list.add(CircleListData(circle_data.circle_id, circle_data.circle_name))
        }

        masterRealm.close()
        userRealm.close()
        return list
    }

}
