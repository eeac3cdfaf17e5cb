/*
 * Provides the song list mode that filters by singer or by a whole circle. setFragment puts the
 * list type and data into a new ListFragment's arguments, swaps it into the main container, sets
 * the toolbar title from getTitle and shows or hides the FAB. getList builds the rows in stages:
 * song ids from the model table for the saved model type, optionally narrowed to favorites, then
 * Touhou songs among those ids that belong to the chosen singers. Tapping a song row opens its
 * detail screen, and swiping a song row flips its favorite flag in the user database while a star
 * strip is drawn under the row.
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
import net.dallavia.kuriya.utabakoplus.ListAdapter
import java.util.Date

class TouhouSongSingerListMode: IListMode {
    override fun getListType(): AppDefine.ListType {
        return AppDefine.ListType.TOUHOU_SONG_SINGER
    }

    override fun setFragment(activity: FragmentActivity, data: ListData?) {
        // 歌手別
        // リストFragment準備
        val listFragment = ListFragment()
        // The arguments are filled before the transaction is built, and a null data is stored as a
        // fresh ListData, so the fragment always receives both keys.
        listFragment.arguments = Bundle()
        listFragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType())
        listFragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())
        val transaction = activity.supportFragmentManager?.beginTransaction()
        // Adding the transaction to the back stack before replace lets the back button return to
        // the previous list.
        transaction?.addToBackStack("")
        transaction?.replace(R.id.main_container, listFragment)
        transaction?.commit()

        // ツールバー更新
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.title = getTitle(activity, data)
        }

        // FABのイベント更新
        val fabClickListener = getFabClickListener(activity)
        // With no listener the FAB is hidden rather than left visible with a handler set by
        // another screen.
        if (fabClickListener == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        } else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(fabClickListener)
        }
    }

    /**
     * The title is the circle name when the whole circle is shown and the singer name otherwise.
     * It is empty when data is not a SingerListData or no circle row has the id.
     */
    override fun getTitle(activity: FragmentActivity, data: ListData?): String {
        var title = ""
        if (data is SingerListData) {
            if (data.isAllSinger()) {
                // 歌手未選択=サークル全員
                val masterDatabase = MyApplication.masterDatabase
                val circleData = masterDatabase.where(MasterCircleData::class.java).equalTo(MasterCircleData::circle_id.name, data.circleId).findFirst()
                title = circleData?.circle_name ?: ""
            }
            else {
                // 歌手選択時は選択した歌手
                title = data.singerName
            }
        }
        return title
    }

    override fun getFabClickListener(activity: FragmentActivity, data: ListData?): View.OnClickListener? {
        // この画面では特に動作なし
        return null
    }

    override fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener? {
        // Only SongListData rows open the detail screen, and taps on other row types do nothing.
        return object: ListFragment.OnListClickListener {
            override fun onListClick(position:Int, listType: AppDefine.ListType, data: ListData) {
                // 曲詳細画面を開く
                if (data is SongListData) {
                    val detailIntent = Intent(activity, TouhouSongDetailActivity::class.java)
                    detailIntent.putExtra(AppDefine.INTENT_KEY_LIST_DATA, data)
                    activity.startActivity(detailIntent)
                }
            }
        }
    }

    override fun getListLongClickListener(activity: FragmentActivity): ListFragment.OnListLongClickListener? {
        // このリストでは実装しない
        return null
    }

    override fun getListItemTouchHelper(activity: FragmentActivity, listView: RecyclerView?): ItemTouchHelper? {
        // Passing 0 for drag directions and LEFT or RIGHT for swipe directions means rows can be
        // swiped either way but never dragged.
        return ItemTouchHelper(object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
                if (viewHolder is ListAdapter.ListViewHolder) {
                    if (viewHolder.itemData is SongListData) {
                        val itemData = viewHolder.itemData as SongListData

                        // スワイプされたらお気に入り状態を変更
                        val userDatabase = MyApplication.userDatabase
                        // The write runs inside a transaction. insertOrUpdate is keyed on the
                        // song_id primary key, so the first swipe creates the row and later swipes
                        // overwrite its flag.
                        userDatabase.beginTransaction()
                        val userFavoriteData = UserFavoriteData()
                        userFavoriteData.song_id = itemData.songId
                        // The new state is the inverse of what the holder shows, so a row shown as
                        // favorite is stored as false.
                        userFavoriteData.is_favorite = !viewHolder.isFavorite
                        userDatabase.insertOrUpdate(userFavoriteData)
                        userDatabase.commitTransaction()
                        userDatabase.close()

                        // スナックバー
                        val message = "${itemData.songName}${if (userFavoriteData.is_favorite) activity.getString(R.string.add_favorite) else activity.getString(R.string.remove_favorite)}"
                        Snackbar.make(
                                viewHolder.itemView,
                                message,
                                Snackbar.LENGTH_LONG
                        ).show()
                    }
                }

                // リストビューを更新
                listView?.adapter?.notifyDataSetChanged()
            }

            override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                // ドラッグ移動不可
                return false
            }

            override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // The background is drawn only while swiping and only for song rows. The call to
                // super at the end still runs in every case.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (viewHolder is ListAdapter.ListViewHolder) {
                        if (viewHolder.itemData is SongListData) {
                            // deltaY is the row height and the icon is half of it. For example, a
                            // 120px row gives a 60px icon with (120-60)/2 = 30px margins above and
                            // below.
                            val deltaY = (viewHolder.itemView?.bottom?.toFloat() ?: 0f) - (viewHolder.itemView?.top?.toFloat() ?: 0f)
                            val iconSize = deltaY * 0.5f
                            val paint = Paint()
                            paint.color = Color.parseColor("#FFD700")

                            // The icon follows the current state: star_swipe_off when the song is
                            // already a favorite, so the swipe will remove it, and star_swipe_on
                            // otherwise.
                            if (viewHolder.isFavorite) {
                                val iconBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.star_swipe_off)
                                if (dX > 0) {
                                    // 右にスワイプ(お気に入り解除)
                                    val viewClip = Math.min(dX, iconSize * 1.5f)
                                    // The filled strip covers exactly the area exposed by the
                                    // swipe, from the left edge to left+dX.
                                    val clipRectangle = RectF((viewHolder.itemView?.left?.toFloat() ?: 0f), (viewHolder.itemView?.top?.toFloat() ?: 0f), (viewHolder.itemView?.left?.toFloat() ?: 0f) + dX, (viewHolder.itemView?.bottom?.toFloat() ?: 0f))
                                    c?.drawRect(clipRectangle, paint)
                                    val boundary = RectF((viewHolder.itemView?.left?.toFloat() ?: 0f) + viewClip - iconSize, (viewHolder.itemView?.top?.toFloat() ?: 0f) + (deltaY - iconSize) * 0.5f, (viewHolder.itemView?.left?.toFloat() ?: 0f) + viewClip, (viewHolder.itemView?.bottom?.toFloat() ?: 0f) - (deltaY - iconSize) * 0.5f)
                                    c?.drawBitmap(iconBitmap, null, boundary, paint)
                                }
                                else {
                                    // 左にスワイプ(お気に入り解除)
                                    val viewClip = Math.max(dX, -iconSize * 1.5f)
                                    // The strip runs from right+dX to the right edge, which is the
                                    // gap the row leaves as it moves left.
                                    val clipRectangle = RectF((viewHolder.itemView?.right?.toFloat() ?: 0f) + dX, (viewHolder.itemView?.top?.toFloat() ?: 0f), (viewHolder.itemView?.right?.toFloat() ?: 0f), (viewHolder.itemView?.bottom?.toFloat() ?: 0f))
                                    c?.drawRect(clipRectangle, paint)
                                    val boundary = RectF((viewHolder.itemView?.right?.toFloat() ?: 0f) + viewClip, (viewHolder.itemView?.top?.toFloat() ?: 0f) + (deltaY - iconSize) * 0.5f, (viewHolder.itemView?.right?.toFloat() ?: 0f) + iconSize + viewClip, (viewHolder.itemView?.bottom?.toFloat() ?: 0f) - (deltaY - iconSize) * 0.5f)
                                    c?.drawBitmap(iconBitmap, null, boundary, paint)
                                }
                            } else {
                                val iconBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.star_swipe_on)
                                if (dX > 0) {
                                    // 右にスワイプ(お気に入り追加)
                                    val viewClip = Math.min(dX, iconSize * 1.5f)
                                    val clipRectangle = RectF((viewHolder.itemView?.left?.toFloat() ?: 0f), (viewHolder.itemView?.top?.toFloat() ?: 0f), (viewHolder.itemView?.left?.toFloat() ?: 0f) + dX, (viewHolder.itemView?.bottom?.toFloat() ?: 0f))
                                    c?.drawRect(clipRectangle, paint)
                                    // The icon bounds and clamping are the same as in the removal
                                    // branch, and only the bitmap differs.
                                    val boundary = RectF((viewHolder.itemView?.left?.toFloat() ?: 0f) + viewClip - iconSize, (viewHolder.itemView?.top?.toFloat() ?: 0f) + (deltaY - iconSize) * 0.5f, (viewHolder.itemView?.left?.toFloat() ?: 0f) + viewClip, (viewHolder.itemView?.bottom?.toFloat() ?: 0f) - (deltaY - iconSize) * 0.5f)
                                    c?.drawBitmap(iconBitmap, null, boundary, paint)
                                }
                                else {
                                    // 左にスワイプ(お気に入り追加)
                                    val viewClip = Math.max(dX, -iconSize * 1.5f)
                                    val clipRectangle = RectF((viewHolder.itemView?.right?.toFloat() ?: 0f) + dX, (viewHolder.itemView?.top?.toFloat() ?: 0f), (viewHolder.itemView?.right?.toFloat() ?: 0f), (viewHolder.itemView?.bottom?.toFloat() ?: 0f))
                                    c?.drawRect(clipRectangle, paint)
                                    val boundary = RectF((viewHolder.itemView?.right?.toFloat() ?: 0f) + viewClip, (viewHolder.itemView?.top?.toFloat() ?: 0f) + (deltaY - iconSize) * 0.5f, (viewHolder.itemView?.right?.toFloat() ?: 0f) + iconSize + viewClip, (viewHolder.itemView?.bottom?.toFloat() ?: 0f) - (deltaY - iconSize) * 0.5f)
                                    c?.drawBitmap(iconBitmap, null, boundary, paint)
                                }
                            }
                        }
                    }
                }
                // super moves the item view by dX, so it is drawn over the strip painted above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })
    }

    /**
     * Input that is not a SingerListData returns an empty list without touching either database.
     */
    override fun getList(activity: FragmentActivity, data: ListData?): List<ListData> {
        val listData = mutableListOf<ListData>()

        if (data is SingerListData) {
            val masterDatabase = MyApplication.masterDatabase
            val userDatabase = MyApplication.userDatabase

            // 現在の型番でのsong_idを取得
            var modelSongIdList = mutableListOf<Int>()
            // This keeps model entries that match the saved model type and whose expire_date is
            // not earlier than now, then collects their song ids.
            val results = masterDatabase
                    .where(MasterModelData::class.java)
                    .equalTo(MasterModelData::model_type.name, SearchConfigUtility.readModelType(activity).toString())
                    .greaterThanOrEqualTo(MasterModelData::expire_date.name, Date())
                    .findAll()
            for (item in results) {
                modelSongIdList.add(item.song_id)
            }

            // お気に入りの場合はユーザーデータと絞り込み
            var songIdList = mutableListOf<Int>()
            // In favorites mode, an id is kept only if it is marked favorite and also appears in
            // the model list, so favorites outside the current model are dropped.
            if (SearchConfigUtility.readIsFavorite(activity)) {
                val userFavoriteDataList = userDatabase.where(UserFavoriteData::class.java).equalTo("is_favorite", true).findAll()
                for (item in userFavoriteDataList) {
                    if (modelSongIdList.contains(item.song_id)) {
                        songIdList.add(item.song_id)
                    }
                }
            }
            else {
                // Otherwise the model id list itself is used, not a copy.
                songIdList = modelSongIdList
            }

            songIdList.distinct()
            // With no candidate ids, both databases are closed before the early return, just as
            // they are at the normal end.
            if (songIdList.isEmpty()) {
                masterDatabase.close()
                userDatabase.close()
                return listData
            }

            // サークル
            // 歌手->参加している曲(重複無)
            val songResults: MutableList<MasterSongData>
            val singerList = mutableListOf<MasterSingerData>()
            // The whole-circle mode loads every singer with the circle id, while single mode loads
            // only the one singer_id. The song query is the same in both: Touhou type, id in
            // songIdList, sorted by song_name_kana ascending.
            if (data.isAllSinger()) {
                // 歌手未選択=サークル全員
                singerList.addAll(masterDatabase.where(MasterSingerData::class.java).equalTo(MasterSingerData::circle_id.name, data.circleId).findAll())
                songResults = masterDatabase.where(MasterSongData::class.java).equalTo(MasterSongData::song_type.name, AppDefine.SongType.TOUHOU.toString()).`in`(MasterSongData::song_id.name, songIdList.toTypedArray()).sort(MasterSongData::song_name_kana.name, Sort.ASCENDING).findAll()
            }
            else {
                // 歌手選択時は選択した歌手
                singerList.addAll(masterDatabase.where(MasterSingerData::class.java).equalTo(MasterSingerData::singer_id.name, data.singerId).findAll())
                // 関係する曲の歌手名を設定することはないので曲のみ
                songResults = masterDatabase.where(MasterSongData::class.java).equalTo(MasterSongData::song_type.name, AppDefine.SongType.TOUHOU.toString()).`in`(MasterSongData::song_id.name, songIdList.toTypedArray()).sort(MasterSongData::song_name_kana.name, Sort.ASCENDING).findAll()
            }
            // マルチインデクステーブル
            val singerMultiMap = mutableMapOf<Int?, MasterSingerData>()
            for (item in singerList) {
                singerMultiMap[item.singer_id] = item
            }

            // マして別々のマスターの値を絡めて必要な情報のみをリストデータに格納
            for (item in songResults) {
                if (singerMultiMap.containsKey(item.singer_id)) {
                    val songId = item.song_id
                    val songName = item.song_name
                    var singerName = ""
                    if (data.isAllSinger()) {
                        singerName = singerMultiMap[item.singer_id]?.singer_name ?: ""
                    }
                    listData.add(SongListData(songId, songName, singerName))
                }
            }

            // Both databases are closed only after the loop has finished reading the query
            // results.
            masterDatabase.close()
            userDatabase.close()
        }

        return listData
    }
}
