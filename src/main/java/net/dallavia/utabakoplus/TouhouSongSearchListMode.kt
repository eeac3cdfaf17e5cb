/*
 * Runs the keyword search screen for Touhou songs. setFragment places a ListFragment carrying this
 * list type and the search data in the main container, titles the action bar with the keyword, and
 * hides the floating button because this mode supplies no click listener for it. getList builds
 * the rows from the master database, filtered by keyword, by the configured model type with an
 * unexpired model record and, when the setting is on, by the user's favorites. Tapping a song row
 * opens its detail screen, and swiping a row rewrites its favorite flag in the user database while
 * drawing a gold strip with a star.
 */
package net.dallavia.utabakoplus

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import io.realm.Sort
import java.util.Date
import net.dallavia.kuriya.utabakoplus.ListAdapter

class TouhouSongSearchListMode : IListMode {

    override fun getListType() = AppDefine.ListType.TOUHOU_SONG_SEARCH


    override fun setFragment(activity: FragmentActivity, data: ListData?) {
        val fragment = ListFragment().apply {
            arguments = Bundle().apply {
                putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, this@TouhouSongSearchListMode.getListType())
                // The fragment always receives list data; a null argument is replaced by a new
                // empty ListData.
                putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())
            }
        }

        val transaction = activity.supportFragmentManager?.beginTransaction()
        // Adding to the back stack makes Back return to the previous screen instead of leaving the
        // activity.
        transaction?.addToBackStack("")

        transaction?.replace(
                R.id.main_container,
                fragment
        )
        transaction?.commit()

        if (activity is AppCompatActivity) {
            activity.supportActionBar?.title = this@TouhouSongSearchListMode.getTitle(activity, data)
        }

        val fabClickListener = getFabClickListener(activity)

        // In this mode getFabClickListener always returns null, so this branch always hides the
        // button.
        if (fabClickListener == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        } else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE

            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(
                    fabClickListener
            )
        }
    }

    override fun getTitle(activity: FragmentActivity, data: ListData?): String {
        // Null or non-search data yields an empty title.
        return (data as? SearchSongListData)?.keyword ?: ""
    }

    override fun getFabClickListener(activity: FragmentActivity, data: ListData?): View.OnClickListener? {
        return null
    }

    override fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener? {
        return object : ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData) {

                // Only song rows react to a tap; the tapped row's own data object is passed to the
                // detail activity.
                if (data is SongListData) {
                    val intent = Intent(activity, TouhouSongDetailActivity::class.java).apply {
                        putExtra(AppDefine.INTENT_KEY_LIST_DATA, data)
                    }
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun getListLongClickListener(activity: FragmentActivity): ListFragment.OnListLongClickListener? {
        return null
    }

    // Swiping a song in either direction toggles its favorite state
    override fun getListItemTouchHelper(activity: FragmentActivity, listView: RecyclerView?): ItemTouchHelper? {
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
                // Non-song rows are not written, but the adapter is still refreshed below, which
                // brings the swiped row back into place.
                if (viewHolder is ListAdapter.ListViewHolder && viewHolder.itemData is SongListData) {
                    val itemData = viewHolder.itemData as SongListData

                    val database = MyApplication.userDatabase
                    database.beginTransaction()

                    val data = UserFavoriteData().apply {
                        song_id = itemData.songId
                        // The new state is the opposite of what the row currently shows, so each
                        // swipe flips it.
                        is_favorite = !viewHolder.isFavorite
                    }
                    database.insertOrUpdate(data)
                    database.commitTransaction()
                    // The whole write runs in one transaction and is committed before the Snackbar
                    // reports the new state.
                    database.close()

                    Snackbar.make(
                            viewHolder.itemView,
                            "${itemData.songName}${activity.getString(if (data.is_favorite) R.string.add_favorite else R.string.remove_favorite)}",
                            Snackbar.LENGTH_LONG
                    ).show()
                }
                // A full refresh redraws the swiped row in its resting position and shows its
                // updated favorite state.
                listView?.adapter?.notifyDataSetChanged()
            }

            override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                // Drag flags are zero and onMove returns false, so rows can only be swiped, never
                // reordered.
                return false
            }

            override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder is ListAdapter.ListViewHolder && viewHolder.itemData is SongListData) {
                    val viewLeft = viewHolder.itemView?.left?.toFloat() ?: 0F
                    val viewTop = viewHolder.itemView?.top?.toFloat() ?: 0F
                    val viewRight = viewHolder.itemView?.right?.toFloat() ?: 0F
                    val viewBottom = viewHolder.itemView?.bottom?.toFloat() ?: 0F
                    val viewHeight = (viewHolder.itemView?.bottom?.toFloat() ?: 0F) - (viewHolder.itemView?.top?.toFloat() ?: 0F)
                    // The icon is half the row height and centred vertically; for a 200px row it
                    // is 100px, inset 50px from the top and bottom.
                    val iconSize = viewHeight * 0.5F

                    val paint = Paint()
                    paint.color = Color.parseColor("#FFD700")
                    // The star shows the state the swipe will produce: the "off" star for a
                    // current favorite, the "on" star otherwise.
                    val bitmap = BitmapFactory.decodeResource(
                            activity.resources,
                            if (viewHolder.isFavorite) {
                                R.drawable.star_swipe_off
                            } else {
                                R.drawable.star_swipe_on
                            }
                    )

                    if (dX > 0) {
                        // The icon trails the finger until the swipe reaches 1.5 icon widths, then
                        // stops. With iconSize 100 and dX 60, the icon spans left-40 to left+60,
                        // partly off the edge; with dX 300 it is clamped to left+50 to left+150.
                        val swipeWidth = Math.min(dX, 1.5F * iconSize)

                        val swipeBG = RectF(viewLeft, viewTop, viewLeft + dX, viewBottom)
                        c?.drawRect(swipeBG, paint)

                        val destRect = RectF(
                                viewLeft + swipeWidth - iconSize,
                                viewTop + ((viewHeight - iconSize) * 0.5F),
                                viewLeft + swipeWidth,
                                viewBottom - ((viewHeight - iconSize) * 0.5F))
                        c?.drawBitmap(bitmap, null, destRect, paint)

                    } else {
                        // This mirrors the right swipe for negative dX. At dX -300 the width is
                        // clamped to -150 and the icon spans right-150 to right-50. dX of exactly
                        // 0 also lands here, drawing an empty strip with the icon just past the
                        // right edge.
                        val swipeWidth = Math.max(dX, -iconSize * 1.5F)

                        val swipeBG = RectF(viewRight + dX, viewTop, viewRight, viewBottom)
                        c?.drawRect(swipeBG, paint)

                        val destRect = RectF(
                                viewRight + swipeWidth,
                                viewTop + ((viewHeight - iconSize) * 0.5F),
                                viewRight + iconSize + swipeWidth,
                                viewBottom - ((viewHeight - iconSize) * 0.5F))
                        c?.drawBitmap(bitmap, null, destRect, paint)
                    }
                }
                // The superclass moves the row by dX after the background is drawn, so the row
                // covers everything except the uncovered strip.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })
    }

    override fun getList(activity: FragmentActivity, data: ListData?): List<ListData> {
        val listData = mutableListOf<ListData>()

        if (data is SearchSongListData) {
            val database = MyApplication.masterDatabase
            val userDatabase = MyApplication.userDatabase
            // Lookups by a song's singer id or a singer's circle id use these maps instead of
            // running a query per song.
            val masterSingerData = LinkedHashMap<Int?, MasterSingerData>()
            // Singers are indexed by singer id; a song's circle is found through its singer.
            database.where(MasterSingerData::class.java).findAll().forEach {
                masterSingerData[it.singer_id] = it
            }
            val masterCircleData = LinkedHashMap<Int?, MasterCircleData>()
            database.where(MasterCircleData::class.java).findAll().forEach {
                masterCircleData[it.circle_id] = it
            }

            // The asterisks make the keyword match anywhere in the song name, and results are
            // ordered by the kana reading.
            var songQuery = database.where(MasterSongData::class.java).equalTo("song_type", AppDefine.SongType.TOUHOU.toString())
                    .like("song_name", "*${data.keyword}*")
                    .sort("song_name_kana", Sort.ASCENDING)

            if (SearchConfigUtility.readIsFavorite(activity)) {
                val idList = ArrayList<Int>()
                userDatabase.where(UserFavoriteData::class.java).equalTo("is_favorite", true).findAll().forEach {
                    idList.add(it.song_id)
                }
                // With the favorites filter on and no favorites saved, the result is empty, so
                // both databases are closed and an empty list is returned early.
                if (idList.size > 0) {
                    songQuery = songQuery.`in`("song_id", idList.toTypedArray())
                } else {
                    database.close()
                    userDatabase.close()
                    return listData
                }
            }

            // Each song needs a model record of the configured type whose expire date is now or
            // later; songs without one are left out.
            songQuery.findAll().forEach { song ->
                database.where(MasterModelData::class.java)
                        .equalTo("song_id", song.song_id)
                        .equalTo("model_type", SearchConfigUtility.readModelType(activity).toString())
                        .greaterThanOrEqualTo("expire_date", Date())
                        .findFirst()?.let {
                            listData.add(
                                    SongListData(
                                            song.song_id,
                                            song.song_name,
                                            masterSingerData[song.singer_id]?.singer_name ?: "",
                                            masterSingerData[song.singer_id]?.circle_id?.let {
                                                masterCircleData[it]?.circle_name ?: ""
                                            } ?: ""
                                    )
                            )
                        }
            }

            // Both databases are opened and closed only for search data; any other input returns
            // the empty list without opening them.
            database.close()
            userDatabase.close()
        }

        return listData
    }
}
