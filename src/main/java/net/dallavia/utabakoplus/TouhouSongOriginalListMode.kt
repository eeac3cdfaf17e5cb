/*
 * Provides the list mode that shows the Touhou songs arranged from one original song. setFragment
 * puts a ListFragment into main_container, passing this list type and the given data as arguments,
 * and sets the action bar title from the original song name. getList builds the rows by narrowing
 * song IDs through the model, favourite and arrangement tables, then joins singer and circle
 * names. Tapping a song row opens its detail screen. Swiping a row left or right flips its
 * favourite flag in the user database and paints a gold background with a star while the row
 * moves.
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

/**
 * 東方曲の原曲一覧モード
 */
class TouhouSongOriginalListMode : IListMode {
    /**
     * setFragment stores this value in the fragment arguments under BUNDLE_KEY_LIST_TYPE.
     */
    override fun getListType(): AppDefine.ListType {
        return AppDefine.ListType.TOUHOU_SONG_ORIGINAL
    }

    override fun setFragment(activity: FragmentActivity, data: ListData?) {
        val fragment = ListFragment()
        fragment.arguments = Bundle()
        fragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType())
        // A null data argument is replaced by an empty ListData, so the fragment always receives
        // list data.
        fragment.arguments.putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())

        val transaction = activity.supportFragmentManager?.beginTransaction()
        // Adding the replace to the back stack lets Back return to the list that was shown before.
        transaction?.addToBackStack("")
        transaction?.replace(R.id.main_container, fragment)
        transaction?.commit()

        // Only an AppCompatActivity has a support action bar, so other activities keep their
        // current title.
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.title = getTitle(activity, data)
        }

        // FABはクリック時の処理がある場合のみ表示
        val fabClickListener = getFabClickListener(activity)
        // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
        if (fabClickListener == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        } else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(fabClickListener)
        }
    }

    /**
     * The title is the original song name only when data is OriginalSongListData. Null or any
     * other data gives an empty string.
     */
    override fun getTitle(activity: FragmentActivity, data: ListData?): String {
        var title = ""

        if (data is OriginalSongListData) {
            title = data.originalSongName
        }

        return title
    }

    override fun getFabClickListener(activity: FragmentActivity, data: ListData?): View.OnClickListener? {
        return null
    }

    override fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener? {
        return object : ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData) {
                // Only SongListData rows react to a tap. The row data is passed to the detail
                // activity under INTENT_KEY_LIST_DATA.
                if (data is SongListData) {
                    // 詳細画面に遷移
                    val intent = Intent(activity, TouhouSongDetailActivity::class.java)
                    intent.putExtra(AppDefine.INTENT_KEY_LIST_DATA, data)
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun getListLongClickListener(activity: FragmentActivity): ListFragment.OnListLongClickListener? {
        return null
    }

    override fun getListItemTouchHelper(activity: FragmentActivity, listView: RecyclerView?): ItemTouchHelper? {
        // A drag flag of 0 turns off reordering, so only left and right swipes are handled.
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                return false
            }

            // お気に入り追加/削除
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
                // The new flag is the inverse of the holder's isFavorite, so swiping a favourite
                // removes it and swiping any other song adds it. The record written holds only
                // song_id and that flag.
                if (viewHolder is ListAdapter.ListViewHolder && viewHolder.itemData is SongListData) {
                    // 楽曲データ取得
                    val songData = viewHolder.itemData as SongListData

                    // ユーザーデータベースを取得
                    val userDatabase = MyApplication.userDatabase
                    // Realm accepts writes only between beginTransaction and commitTransaction.
                    userDatabase.beginTransaction()

                    // お気に入りデータの追加/更新
                    val favoriteData = UserFavoriteData()
                    favoriteData.song_id = songData.songId
                    favoriteData.is_favorite = !viewHolder.isFavorite
                    userDatabase.insertOrUpdate(favoriteData)

                    userDatabase.commitTransaction()
                    userDatabase.close()

                    // ユーザーへの通知表示
                    val message = songData.songName + if (favoriteData.is_favorite) {
                        activity.getString(R.string.add_favorite)
                    } else {
                        activity.getString(R.string.remove_favorite)
                    }
                    Snackbar.make(viewHolder.itemView, message, Snackbar.LENGTH_LONG).show()
                }

                // リストを再描画
                listView?.adapter?.notifyDataSetChanged()
            }

            override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // スワイプ中の描画
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE
                        && viewHolder is ListAdapter.ListViewHolder
                        && viewHolder.itemData is SongListData) {
                    // The star is half the row height and centred vertically. For example, a 200px
                    // row gets a 100px star with 50px above and below it.
                    val itemHeight = (viewHolder.itemView?.bottom?.toFloat() ?: 0f) - (viewHolder.itemView?.top?.toFloat() ?: 0f)
                    val starSize = itemHeight * 0.5f

                    val paint = Paint()

                    // 背景を描画する
                    paint.color = Color.parseColor("#FFD700")
                    // The bitmap shows what the swipe will do: the "off" star for a current
                    // favourite, the "on" star otherwise. It is decoded again on every draw call.
                    val starBitmap = BitmapFactory.decodeResource(activity.resources, if (viewHolder.isFavorite) R.drawable.star_swipe_off else R.drawable.star_swipe_on)

                    if (dX > 0) {
                        // スワイプ方向によって動き方を変える
                        val starX = Math.min(dX, starSize * 1.5f)
                        val backgroundRect = RectF(viewHolder.itemView?.left?.toFloat() ?: 0f, viewHolder.itemView?.top?.toFloat() ?: 0f, (viewHolder.itemView?.left?.toFloat() ?: 0f) + dX, viewHolder.itemView?.bottom?.toFloat() ?: 0f)
                        c?.drawRect(backgroundRect, paint)
                        val starRect = RectF((viewHolder.itemView?.left?.toFloat() ?: 0f) + starX - starSize, (viewHolder.itemView?.top?.toFloat() ?: 0f) + (itemHeight - starSize) * 0.5f, (viewHolder.itemView?.left?.toFloat() ?: 0f) + starX, (viewHolder.itemView?.bottom?.toFloat() ?: 0f) - (itemHeight - starSize) * 0.5f)
                        c?.drawBitmap(starBitmap, null, starRect, paint)
                    } else {
                        // A left swipe mirrors this: dX is negative, and max caps starX at -1.5
                        // star sizes measured back from the right edge.
                        val starX = Math.max(dX, -starSize * 1.5f)
                        val backgroundRect = RectF((viewHolder.itemView?.right?.toFloat() ?: 0f) + dX, viewHolder.itemView?.top?.toFloat() ?: 0f, viewHolder.itemView?.right?.toFloat() ?: 0f, viewHolder.itemView?.bottom?.toFloat() ?: 0f)
                        c?.drawRect(backgroundRect, paint)
                        val starRect = RectF((viewHolder.itemView?.right?.toFloat() ?: 0f) + starX, (viewHolder.itemView?.top?.toFloat() ?: 0f) + (itemHeight - starSize) * 0.5f, (viewHolder.itemView?.right?.toFloat() ?: 0f) + starSize + starX, (viewHolder.itemView?.bottom?.toFloat() ?: 0f) - (itemHeight - starSize) * 0.5f)
                        c?.drawBitmap(starBitmap, null, starRect, paint)
                    }
                }

                // The superclass shifts the row view by dX, which uncovers the background and star
                // drawn underneath.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })
    }

    override fun getList(activity: FragmentActivity, data: ListData?): List<ListData> {
        val list = mutableListOf<ListData>()

        // Data that is not an original song yields an empty list without opening any query.
        if (data !is OriginalSongListData) return list

        // マスターデータベースを取得
        val masterDatabase = MyApplication.masterDatabase
        val userDatabase = MyApplication.userDatabase

        // ユーザーの機種に対応する楽曲IDを抽出
        val songIdList = mutableListOf<Int>()
        // Keeps the songs offered for the user's saved model type whose expire_date is now or
        // later.
        masterDatabase.where(MasterModelData::class.java)
                .equalTo("model_type", SearchConfigUtility.readModelType(activity).toString())
                .greaterThanOrEqualTo("expire_date", Date())
                .findAll()
                .forEach { model -> songIdList.add(model.song_id) }

        // お気に入りのみを表示するか
        if (SearchConfigUtility.readIsFavorite(activity)) {
            val favoriteSongIdList = mutableListOf<Int>()
            userDatabase.where(UserFavoriteData::class.java)
                    .equalTo("is_favorite", true)
                    .findAll()
                    .forEach { favorite ->
                        if (songIdList.contains(favorite.song_id)) {
                            favoriteSongIdList.add(favorite.song_id)
                        }
                    }
            songIdList.clear()
            songIdList.addAll(favoriteSongIdList)
        }

        songIdList.distinct()
        // Each early return closes both databases before handing back the empty list.
        if (songIdList.isEmpty()) {
            masterDatabase.close()
            userDatabase.close()
            return list
        }

        // 原曲に対応する楽曲IDを抽出
        val arrangeSongIdList = mutableListOf<Int>()
        // Narrows the IDs to songs that arrange this original song, still limited to IDs from the
        // earlier filters.
        masterDatabase.where(MasterArrangeData::class.java)
                .equalTo("original_song_id", data.originalSongId)
                .findAll()
                .forEach { arrange ->
                    if (songIdList.contains(arrange.song_id)) {
                        arrangeSongIdList.add(arrange.song_id)
                    }
                }

        songIdList.clear()
        songIdList.addAll(arrangeSongIdList)
        songIdList.distinct()
        if (songIdList.isEmpty()) {
            masterDatabase.close()
            userDatabase.close()
            return list
        }

        // Loads every circle keyed by circle_id. singerCircleMap maps singer_id to that singer's
        // circle and gets an entry only when the circle exists.
        val circleMap = mutableMapOf<Int?, MasterCircleData?>()
        masterDatabase.where(MasterCircleData::class.java)
                .findAll()
                .forEach { circle -> circleMap[circle.circle_id] = circle }
        val singerMap = mutableMapOf<Int?, MasterSingerData?>()
        val singerCircleMap = mutableMapOf<Int?, MasterCircleData?>()
        masterDatabase.where(MasterSingerData::class.java)
                .findAll()
                .forEach { singer ->
                    singerMap[singer.singer_id] = singer
                    if (circleMap[singer.circle_id] != null) {
                        singerCircleMap[singer.singer_id] = circleMap[singer.circle_id]
                    }
                }

        // The final query limits the IDs to TOUHOU songs and sorts them by song_name_kana, which
        // fixes the order of the rows.
        masterDatabase.where(MasterSongData::class.java)
                .equalTo("song_type", AppDefine.SongType.TOUHOU.toString())
                .`in`("song_id", songIdList.toTypedArray())
                .sort("song_name_kana", Sort.ASCENDING)
                .findAll()
                .forEach { song ->
                    val singer = singerMap[song.singer_id]
                    val singerCircle = singerCircleMap[song.singer_id]
                    // The circle is found through the singer's circle entry. A song whose singer
                    // is missing gets an empty singer name, and one with no circle gets an empty
                    // circle name.
                    val circle = if (singerCircle != null) {
                        circleMap[singerCircle.circle_id]
                    } else {
                        null
                    }
                    list.add(SongListData(song.song_id, song.song_name, singer?.singer_name ?: "", circle?.circle_name ?: ""))
                }

        masterDatabase.close()
        userDatabase.close()

        return list
    }
}
