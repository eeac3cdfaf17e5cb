/*
 * Builds the Touhou song list for one kana index and handles its interactions. getList reads songs
 * from the master database and can narrow them to favourites stored in the user database.
 * setFragment shows a ListFragment after emptying the back stack. The click listener opens the
 * song detail screen. The touch helper turns a sideways swipe into a favourite toggle and draws a
 * gold strip with a star under the moving row.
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
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import io.realm.Sort
import net.dallavia.kuriya.utabakoplus.ListAdapter
import java.util.Date

/**
 * List mode for the kana-ordered Touhou song list; the host calls it for the fragment, title,
 * listeners, swipe helper and row data.
 */
class TouhouSongKanaListMode : IListMode {
    override fun getListType(): AppDefine.ListType
        = AppDefine.ListType.TOUHOU_SONG_KANA

    /**
     * Shows the list fragment as the only back-stack entry, then sets the action bar title and the
     * floating button state.
     */
    override fun setFragment(activity: FragmentActivity, data: ListData?) {
        val fragment = ListFragment()

        // A null data is replaced by an empty ListData, so the fragment always gets both bundle
        // entries.
        fragment.arguments = Bundle().apply {
            putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, this@TouhouSongKanaListMode.getListType())
            putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())
        }

        //バックスタックを空にしてからフラグメントを開く
        activity.supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // The new fragment goes on the back stack again right after the stack is popped. Back from
        // here therefore undoes this replace and does not return to an earlier list.
        val transaction = activity.supportFragmentManager?.beginTransaction()
        transaction?.addToBackStack("")
        transaction?.replace(R.id.main_container, fragment)
        transaction?.commit()

        (activity as? AppCompatActivity)?.supportActionBar?.title = getTitle(activity, data)

        // This class's getFabClickListener always returns null, so this branch hides the button
        // for this mode.
        val fabClickListener = getFabClickListener(activity)

        if (fabClickListener == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        } else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(fabClickListener)
        }
    }

    override fun getTitle(activity: FragmentActivity, data: ListData?): String
            = activity.getString(R.string.title_touhou_song_kana)

    override fun getFabClickListener(activity: FragmentActivity, data: ListData?): View.OnClickListener? = null

    /**
     * Only rows whose data is SongListData open TouhouSongDetailActivity, and the whole row data
     * goes with the intent. Any other row type is ignored.
     */
    override fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener? {
        return object : ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData) {
                if (data is SongListData) {
                    val intent = Intent(activity, TouhouSongDetailActivity::class.java)
                    intent.putExtra(AppDefine.INTENT_KEY_LIST_DATA, data)
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun getListLongClickListener(activity: FragmentActivity): ListFragment.OnListLongClickListener? = null

    /**
     * Dragging is turned off (drag flags 0, onMove returns false). A swipe either way toggles the
     * favourite flag of a song row.
     */
    override fun getListItemTouchHelper(activity: FragmentActivity, listView: RecyclerView?): ItemTouchHelper? {
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
        ) {
            //Item を左右に動かしたときのイベント
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
                // The new flag is the opposite of the holder's isFavorite. insertOrUpdate writes
                // it in its own transaction, replacing any stored row with the same primary key.
                if (viewHolder is ListAdapter.ListViewHolder) {
                    val itemData = viewHolder.itemData
                    if (itemData is SongListData) {
                        val userDatabase = MyApplication.userDatabase
                        userDatabase.beginTransaction()

                        val favorite = UserFavoriteData()
                        favorite.song_id = itemData.songId
                        favorite.is_favorite = !viewHolder.isFavorite
                        userDatabase.insertOrUpdate(favorite)

                        userDatabase.commitTransaction()
                        userDatabase.close()

                        // The snackbar text is the song name followed by the added or removed
                        // string, chosen from the value just written.
                        val message = itemData.songName + activity.getString(if(favorite.is_favorite) R.string.add_favorite else R.string.remove_favorite)
                        Snackbar.make(viewHolder.itemView, message, Snackbar.LENGTH_LONG)
                            .show()
                    }
                }

                // This runs for every swipe, even when nothing was saved. It rebinds the rows, so
                // the swiped row comes back and shows the new favourite state.
                listView?.adapter?.notifyDataSetChanged()
            }

            override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean
                    = false

            //Item をスワイプしたときに背景色とアイコンを表示させるイベント
            override fun onChildDraw(
                c: Canvas?,
                recyclerView: RecyclerView?,
                viewHolder: RecyclerView.ViewHolder?,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // The custom drawing applies only to swipes on song rows. super.onChildDraw runs
                // last in every case, after the strip and icon are drawn, and moves the row by dX.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE
                    && viewHolder is ListAdapter.ListViewHolder) {
                    val itemData = viewHolder.itemData
                    if (itemData is SongListData) {
                        val itemView = viewHolder.itemView
                        val height = (itemView.bottom - itemView.top).toFloat()
                        // Worked example: a row 100 px tall gives a 50 px icon, inset 25 px from
                        // the top and the bottom. The icon can travel at most 75 px (1.5 × icon
                        // size).
                        val iconSize = height * 0.5f

                        //背景色の設定
                        val swipePaint = Paint()
                        swipePaint.color = Color.parseColor("#FFD700")

                        //アイコンは星マークにする
                        val icon =
                            BitmapFactory.decodeResource(activity.resources, if(viewHolder.isFavorite) R.drawable.star_swipe_off else R.drawable.star_swipe_on)

                        // A dX of zero takes the left branch. There the strip has zero width and
                        // the icon sits just past the right edge.
                        if (dX > 0) {
                            //右にスワイプ
                            val offset = if (dX < (iconSize * 1.5f) ) dX else iconSize * 1.5f

                            //背景をスワイプした部分だけ表示させる
                            val swipeBG =
                                RectF(
                                    itemView.left.toFloat(),
                                    itemView.top.toFloat(),
                                    itemView.left + dX,
                                    itemView.bottom.toFloat()
                                )
                            c?.drawRect(swipeBG, swipePaint)

                            //アイコンをスワイプの動きと同期させる
                            val iconDest =
                                RectF(
                                    itemView.left + offset - iconSize,
                                    itemView.top + (height - iconSize) * 0.5f,
                                    itemView.left + offset,
                                    itemView.bottom - (height - iconSize) * 0.5f
                                )
                            c?.drawBitmap(icon, null, iconDest, swipePaint)
                        } else {
                            // 左にスワイプ
                            val offset = if (dX > (-iconSize * 1.5f) ) dX else -iconSize * 1.5f

                            //背景をスワイプした部分だけ表示させる
                            val swipeBG =
                                RectF(
                                    itemView.right + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                )
                            c?.drawRect(swipeBG, swipePaint)

                            //アイコンをスワイプの動きと同期させる
                            val iconDest =
                                RectF(
                                    itemView.right + offset,
                                    itemView.top + (height - iconSize) * 0.5f,
                                    itemView.right + iconSize + offset,
                                    itemView.bottom - (height - iconSize) * 0.5f
                                )
                            c?.drawBitmap(icon, null, iconDest, swipePaint)
                        }
                    }
                }

                super.onChildDraw(
                    c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive
                )
            }
        })
    }

    /**
     * Returns an empty list unless data is a SongIndexListData. Each returned item is a
     * SongListData.
     */
    override fun getList(activity: FragmentActivity, data: ListData?): List<ListData> {
        val list = mutableListOf<ListData>()

        if (data is SongIndexListData) {
            val database = MyApplication.masterDatabase
            val userDatabase = MyApplication.userDatabase

            // Singers and circles are loaded once into maps keyed by id, so each song row needs no
            // further lookups. When ids repeat, the last record read wins.
            val masterSingerMap = mutableMapOf<Int?, MasterSingerData>()

            database.where(MasterSingerData::class.java)
                .findAll()
                .forEach {
                    masterSingerMap.put(it.singer_id, it)
                }

            val masterCircleMap = mutableMapOf<Int?, MasterCircleData>()
            database.where(MasterCircleData::class.java)
                .findAll()
                .forEach {
                    masterCircleMap.put(it.circle_id, it)
                }

            // The trailing * in like matches any characters, so this keeps Touhou songs whose
            // kana_order begins with the index, sorted by kana name.
            var query = database.where(MasterSongData::class.java)
                .equalTo("song_type", AppDefine.SongType.TOUHOU.toString())
                .like("kana_order", "${data.index}*")
                .sort("song_name_kana", Sort.ASCENDING)

            // With the favourites setting on, only song ids marked is_favorite in the user
            // database are kept.
            if (SearchConfigUtility.readIsFavorite(activity)) {
                val songIdList = mutableListOf<Int>()
                userDatabase.where(UserFavoriteData::class.java)
                    .equalTo("is_favorite", true)
                    .findAll()
                    .forEach {
                        songIdList.add(it.song_id)
                    }

                // If there are no favourites, the method returns early and closes both databases
                // here, because the close calls at the end are never reached.
                if (songIdList.size == 0) {
                    database.close()
                    userDatabase.close()
                    return list
                }

                query = query.`in`("song_id", songIdList.toTypedArray())
            }

            // A song is listed only if a MasterModelData exists for it with the configured model
            // type and an expire_date not yet passed. The model type setting is read again for
            // each song.
            query.findAll()
                .forEach {
                    // A missing singer gives an empty singer name. The circle name comes through
                    // the singer's circle_id and is empty when either the singer or the circle is
                    // missing.
                    database.where(MasterModelData::class.java)
                        .equalTo("song_id", it.song_id)
                        .equalTo("model_type", SearchConfigUtility.readModelType(activity).toString())
                        .greaterThanOrEqualTo("expire_date", Date())
                        .findFirst()
                        ?.let { _ ->
                            list.add(
                                SongListData(
                                    it.song_id,
                                    it.song_name,
                                    masterSingerMap[it.singer_id]?.singer_name ?: "",
                                    masterSingerMap[it.singer_id]?.circle_id?.let { id ->
                                        masterCircleMap[id]?.circle_name ?: ""
                                    } ?: ""
                                )
                            )
                        }
                }

            database.close()
            userDatabase.close()
        }

        return list
    }
}
