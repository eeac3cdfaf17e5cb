/*
 * Shows and manages the songs a user has registered in one user list. setFragment installs a
 * UserListFragment with this list type and data, then sets the action bar title from getTitle and
 * wires the floating button from getFabClickListener. The click, long-click and swipe handlers
 * open the detail or edit screen, delete a song, or toggle its favorite flag. getList builds the
 * rows from MyApplication.userDatabase. Each handler takes that Realm, runs its writes inside
 * begin/commit transaction pairs and closes it before returning.
 */
package net.dallavia.utabakoplus

import android.app.AlertDialog
import android.content.DialogInterface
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

/**
 * List mode for USER_SONG lists; each callback it hands out captures the activity it was given.
 */
class UserSongListMode : IListMode {

    override fun getListType() : AppDefine.ListType {
        return AppDefine.ListType.USER_SONG
    }

    override fun setFragment(activity : FragmentActivity, data : ListData?) {
        val listFragment = UserListFragment()
        listFragment.arguments = Bundle().apply {
            putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType())
            // A null data becomes a fresh ListData, so the fragment always receives a non-null
            // list-data argument.
            putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())
        }
        // Replacing main_container and adding the transaction to the back stack lets Back return
        // to the previous list screen; the safe calls skip the change if there is no fragment
        // manager.
        activity.supportFragmentManager?.beginTransaction()?.replace(R.id.main_container, listFragment)?.addToBackStack("")?.commit()

        if (activity is AppCompatActivity) {
            activity.supportActionBar?.title = getTitle(activity, data)
        }
        // getFabClickListener here always returns a listener, so the button is made visible; the
        // INVISIBLE branch only applies when a null listener comes back.
        val fabClickListener = getFabClickListener(activity, data)
        if (fabClickListener == null) {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
        } else {
            activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(fabClickListener)
        }
    }

    override fun getTitle(activity : FragmentActivity, data : ListData?) : String {
        // Expects the data of a user list, a TitleListData, and uses its listName as the title.
        return (data as TitleListData).listName
    }

    override fun getFabClickListener(activity : FragmentActivity, data : ListData?) : View.OnClickListener? {
        // The intent carries the current list's data rather than a song's, so the edit screen
        // starts from the list this screen is showing.
        return View.OnClickListener {
            val intent = Intent(activity, UserSongEditActivity::class.java)
            intent.putExtra(AppDefine.INTENT_KEY_LIST_DATA, data)
            activity.startActivity(intent)
        }
    }

    override fun getListClickListener(activity : FragmentActivity) : ListFragment.OnListClickListener? {
        return object : ListFragment.OnListClickListener {
            override fun onListClick(position : Int, listType : AppDefine.ListType, data : ListData) {
                // Rows that are not UserSongListData are ignored.
                if (data is UserSongListData) {
                    val intent = Intent(activity, UserSongDetailActivity::class.java)
                    intent.putExtra(AppDefine.INTENT_KEY_LIST_DATA, data)
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun getListLongClickListener(activity : FragmentActivity) : ListFragment.OnListLongClickListener? {
        return object : ListFragment.OnListLongClickListener {
            override fun onListLongClick(position : Int, listType : AppDefine.ListType, data : ListData) {
                if (data is UserSongListData) {
                    // The dialog item indexes map to the "which" values below: 0 edit, 1 delete, 2
                    // no. Index 2 has no branch, so choosing it only closes the dialog.
                    AlertDialog.Builder(activity)
                            .setTitle(data.songName)
                            .setItems(arrayOf(activity.getString(R.string.button_edit),
                                    activity.getString(R.string.button_delete),
                                    activity.getString(R.string.button_no)),
                                    { _, which ->
                                        when (which) {
                                        // 編集
                                            0 -> {
                                                val intent = Intent(activity, UserSongEditActivity::class.java)
                                                intent.putExtra(AppDefine.INTENT_KEY_LIST_DATA, data)
                                                activity.startActivity(intent)
                                            }
                                        // 削除
                                            1 -> {
                                                // A second dialog asks for confirmation; the song
                                                // name is formatted into the title string.
                                                AlertDialog.Builder(activity)
                                                        .setTitle(String.format(activity.getString(R.string.title_delete_confirm), data.songName))
                                                        .setPositiveButton(activity.getString(R.string.button_yes),
                                                                { _ : DialogInterface, i : Int ->
                                                                    val realm = MyApplication.userDatabase

                                                                    // ユーザー登録曲の削除
                                                                    realm.beginTransaction()
                                                                    // Deletes every UserSongData row with this id, so
                                                                    // duplicates under the same id are removed as well.
                                                                    realm.where(UserSongData::class.java)
                                                                            .equalTo("user_song_id", data.songId)
                                                                            .findAll().deleteAllFromRealm()
                                                                    realm.commitTransaction()

                                                                    // ユーザー登録モデル化情報の削除
                                                                    realm.beginTransaction()
                                                                    // Also removes the model rows that point at the
                                                                    // song; getList collects song ids from these rows,
                                                                    // so the song drops out of later lists.
                                                                    realm.where(UserModelData::class.java)
                                                                            .equalTo("user_song_id", data.songId)
                                                                            .findAll().deleteAllFromRealm()
                                                                    realm.commitTransaction()

                                                                    // Closed only after both transactions have
                                                                    // committed.
                                                                    realm.close()

                                                                    // リスト更新
                                                                    for (fragment in activity.supportFragmentManager.fragments) {
                                                                        // Every attached fragment that implements
                                                                        // OnListUpdateListener is told to reload, so the
                                                                        // deleted row disappears.
                                                                        if (fragment is SearchConfigUtility.OnListUpdateListener) {
                                                                            fragment.onListUpdated()
                                                                        }
                                                                    }
                                                                })
                                                        .setNegativeButton(activity.getString(R.string.button_no),
                                                                { _, _ -> })
                                                        .show()
                                            }
                                        }
                                    })
                            .show()
                }
            }
        }
    }

    override fun getListItemTouchHelper(activity : FragmentActivity, listView : RecyclerView?) : ItemTouchHelper? {
        // Drag directions are 0, so rows cannot be dragged; only left or right swipes are handled.
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT){
            override fun onMove(recyclerView : RecyclerView?, viewHolder : RecyclerView.ViewHolder?, target : RecyclerView.ViewHolder?) : Boolean {
                // Reordering is never accepted.
                return false
            }

            override fun onSwiped(viewHolder : RecyclerView.ViewHolder?, direction : Int) {
                // Only rows holding a user song toggle the favorite flag; other rows still reach
                // the adapter refresh below.
                if (viewHolder is ListAdapter.ListViewHolder && viewHolder.itemData is UserSongListData) {
                    val itemData = viewHolder.itemData as UserSongListData

                    // お気に入り状態の切り替え
                    val realm = MyApplication.userDatabase
                    // If no stored song has this id, findFirst gives null: nothing is toggled, no
                    // snackbar is shown, and the realm is still closed.
                    val songData = realm.where(UserSongData::class.java)
                            .equalTo("user_song_id", itemData.songId)
                            .findFirst()
                    songData?.let {
                        realm.beginTransaction()
                        // The message is built after the toggle, so is_favorite already reports
                        // the new state.
                        songData.is_favorite = !songData.is_favorite
                        // Writes the toggled flag back inside the open transaction.
                        realm.insertOrUpdate(songData)
                        realm.commitTransaction()

                        // スナックバーの表示
                        val message = "${itemData.songName}${activity.getString(if (songData.is_favorite) R.string.add_favorite else R.string.remove_favorite)}"
                        Snackbar.make(viewHolder.itemView, message, Snackbar.LENGTH_LONG).show()
                    }
                    realm.close()
                }
                // The swiped row is not removed from the adapter; notifying the change rebinds
                // every row so each one shows its current favorite state.
                listView?.adapter?.notifyDataSetChanged()
            }

            override fun onChildDraw(c : Canvas?, recyclerView : RecyclerView?, viewHolder : RecyclerView.ViewHolder?, dX : Float, dY : Float, actionState : Int, isCurrentlyActive : Boolean) {
                // Draws the gold background and star only while a user song row is being swiped,
                // and leaves other drags to the default drawing.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder is ListAdapter.ListViewHolder && viewHolder.itemData is UserSongListData) {
                    // Row height in pixels; a missing itemView counts as 0, which makes the icon
                    // zero-sized.
                    val itemHeight = (viewHolder.itemView?.bottom?.toFloat() ?: 0.0F) - (viewHolder.itemView?.top?.toFloat() ?: 0.0F)
                    // The icon is half the row height. For example, a 120 px row gives a 60 px
                    // icon with 30 px above and below it.
                    val iconSize = itemHeight * 0.5F
                    val backgroundPaint = Paint().apply { this.color = Color.parseColor("#FFD700") }
                    // The icon shows the state the swipe will produce: a favorite row shows the
                    // "off" star, any other row the "on" star.
                    val starIconBitmap = BitmapFactory.decodeResource(activity.resources, if (viewHolder.isFavorite) R.drawable.star_swipe_off else R.drawable.star_swipe_on)

                    when {
                        dX > 0 -> {
                            // Right swipe: the icon's right edge follows the finger until it
                            // reaches 1.5 icon sizes. With a 60 px icon, dX 40 puts the icon at
                            // left-20..left+40, and any dX of 90 or more holds it at
                            // left+30..left+90.
                            val iconOffset = Math.min(dX, iconSize * 1.5F)

                            // The background covers only the uncovered strip from the row's left
                            // edge to the finger.
                            val bg = RectF(viewHolder.itemView?.left?.toFloat() ?: 0.0F,
                                    viewHolder.itemView?.top?.toFloat() ?: 0.0F,
                                    (viewHolder.itemView?.left?.toFloat() ?: 0.0F) + dX,
                                    viewHolder.itemView?.bottom?.toFloat() ?: 0.0F)
                            c?.drawRect(bg, backgroundPaint)

                            // The vertical bounds centre the icon in the row: top + (height -
                            // icon)/2 down to bottom - (height - icon)/2.
                            val dst = RectF((viewHolder.itemView?.left?.toFloat() ?: 0.0F) + iconOffset - iconSize,
                                    (itemHeight - iconSize) * 0.5F + (viewHolder.itemView?.top?.toFloat() ?: 0.0F),
                                    (viewHolder.itemView?.left?.toFloat() ?: 0.0F) + iconOffset,
                                    (viewHolder.itemView?.bottom?.toFloat() ?: 0.0F) - (itemHeight - iconSize) * 0.5F)
                            c?.drawBitmap(starIconBitmap, null, dst, backgroundPaint)
                        }
                        else -> {
                            // Left swipe, and also dX 0, where the strip has zero width. With a 60
                            // px icon, dX -200 is clamped to -90, so the icon spans
                            // right-90..right-30.
                            val iconOffset = Math.max(dX, -iconSize * 1.5F)

                            // The background runs from the finger position to the row's right
                            // edge.
                            val bg = RectF((viewHolder.itemView?.right?.toFloat() ?: 0.0F) + dX,
                                    viewHolder.itemView?.top?.toFloat() ?: 0.0F,
                                    viewHolder.itemView?.right?.toFloat() ?: 0.0F,
                                    viewHolder.itemView?.bottom?.toFloat() ?: 0.0F)
                            c?.drawRect(bg, backgroundPaint)

                            val dst = RectF((viewHolder.itemView?.right?.toFloat() ?: 0.0F) + iconOffset,
                                    (itemHeight - iconSize) * 0.5F + (viewHolder.itemView?.top?.toFloat() ?: 0.0F),
                                    (viewHolder.itemView?.right?.toFloat() ?: 0.0F) + iconSize + iconOffset,
                                    (viewHolder.itemView?.bottom?.toFloat() ?: 0.0F) - (itemHeight - iconSize) * 0.5F)
                            c?.drawBitmap(starIconBitmap, null, dst, backgroundPaint)
                        }
                    }
                }

                // The default drawing then moves the row itself by dX over the painted background.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })
    }

    override fun getList(activity : FragmentActivity, data : ListData?) : List<ListData> {
        // Any data that is not a TitleListData yields an empty list.
        var resultList: MutableList<ListData> = mutableListOf()
        if (data is TitleListData) {
            // ユーザー登録曲が登録されたことのあるモデルのユーザー登録曲を取得する
            val realm = MyApplication.userDatabase
            val userSongIdList = mutableListOf<String>()
            // Collects the distinct song ids that have model rows for the model type stored in the
            // search settings.
            realm.where(UserModelData::class.java)
                    .equalTo("user_model_type", SearchConfigUtility.readModelType(activity).toString())
                    .findAll()
                    .forEach {
                        // The contains check keeps each id once, even when several model rows
                        // share it.
                        if (!userSongIdList.contains(it.user_song_id)) {
                            userSongIdList.add(it.user_song_id)
                        }
                    }
            when {
                // With no ids, the song query is skipped and the empty list is returned.
                userSongIdList.size == 0 -> {
                    realm.close()
                }
                else -> {
                    var realmQuery = realm.where(UserSongData::class.java)
                    when {
                        // When the favorites-only setting is on, the query is narrowed to favorite
                        // songs first.
                        SearchConfigUtility.readIsFavorite(activity) -> realmQuery = realmQuery.equalTo("is_favorite", true)
                    }
                    // Keeps songs in this list whose id is in the collected set, sorted by song
                    // name A to Z. Mapping happens before the close, so the returned rows hold
                    // plain values read while the realm was still open.
                    resultList = realmQuery.equalTo("user_list_id", data.listId)
                            .`in`("user_song_id", userSongIdList.toTypedArray())
                            .sort("user_song_name", Sort.ASCENDING)
                            .findAll()
                            .map { UserSongListData(it.user_song_id, it.user_song_name, it.user_singer_name) }
                            .toMutableList()
                    realm.close()
                }
            }
        }
        return resultList
    }
}
