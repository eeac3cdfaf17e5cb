/*
 * Shows the rows of one list, as chosen by an IListMode, in a RecyclerView. The constructor asks
 * the list mode for the items under a parent ListData. onCreateViewHolder picks a row layout from
 * the list type, and each ListViewHolder fills that row and attaches the mode's click handlers.
 * Both steps branch on getListType(), so a list type added to one must also be added to the other,
 * and its layout must contain the view ids that setData looks up. For song rows, the holder reads
 * a favorite flag from MyApplication.userDatabase, shows it as a star and keeps it in isFavorite.
 */
package net.dallavia.kuriya.utabakoplus

import android.graphics.BitmapFactory
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import net.dallavia.utabakoplus.AppDefine.ListType
import net.dallavia.utabakoplus.CircleListData
import net.dallavia.utabakoplus.IListMode
import net.dallavia.utabakoplus.ListData
import net.dallavia.utabakoplus.ListFragment
import net.dallavia.utabakoplus.MyApplication
import net.dallavia.utabakoplus.OriginalGameListData
import net.dallavia.utabakoplus.OriginalSongListData
import net.dallavia.utabakoplus.R
import net.dallavia.utabakoplus.SingerListData
import net.dallavia.utabakoplus.SongIndexListData
import net.dallavia.utabakoplus.SongListData
import net.dallavia.utabakoplus.TitleListData
import net.dallavia.utabakoplus.UserFavoriteData
import net.dallavia.utabakoplus.UserSongData
import net.dallavia.utabakoplus.UserSongListData

class ListAdapter : RecyclerView.Adapter<ListAdapter.ListViewHolder> {

    private val activity: FragmentActivity
    private val listMode: IListMode
    private val listData: ListData
    /**
     * Filled once in the constructor and not reassigned anywhere in this class; getItemCount and
     * onBindViewHolder both read it.
     */
    private var itemList: List<ListData>

    constructor(activity: FragmentActivity, listMode: IListMode, listData: ListData) : super() {
        this.activity = activity
        this.listMode = listMode
        this.listData = listData
        // The items are loaded eagerly, so getItemCount already returns the real size before the
        // first bind.
        itemList = this.listMode.getList(this.activity, this.listData)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ListViewHolder {
        // song_item is the default for TOUHOU_SONG_KANA, TOUHOU_SONG_SINGER, TOUHOU_SONG_ORIGINAL,
        // TOUHOU_SONG_SEARCH and any type not listed below. It must provide song_name_text,
        // circle_name_text, singer_name_text and favorite_icon.
        var layout = R.layout.song_item
        if (listMode.getListType() == ListType.TOUHOU_SONG_KANA_INDEX)
            layout = R.layout.song_index_item
        else if (listMode.getListType() == ListType.TOUHOU_CIRCLE_KANA)
            layout = R.layout.circle_item
        else if (listMode.getListType() == ListType.TOUHOU_SINGER_CIRCLE)
            layout = R.layout.singer_item
        else if (listMode.getListType() == ListType.TOUHOU_ORIGINAL_GAME)
            layout = R.layout.original_game_item
        else if (listMode.getListType() == ListType.TOUHOU_ORIGINAL_SONG)
            layout = R.layout.original_song_item
        else if (listMode.getListType() == ListType.USER_LIST)
            layout = R.layout.user_list_item
        else if (listMode.getListType() == ListType.USER_SONG)
            layout = R.layout.user_song_item

        // attachToRoot is false because the RecyclerView adds the row itself. Passing parent still
        // lets the inflater build the row's layout params.
        val v = LayoutInflater.from(parent?.context).inflate(layout, parent, false);
        return ListViewHolder(activity, listMode, v);
    }

    override fun onBindViewHolder(holder: ListViewHolder?, position: Int) {
        // position stays below itemList.size, because getItemCount reports that size.
        holder?.setData(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    class ListViewHolder : RecyclerView.ViewHolder {

        private val activity: FragmentActivity
        private val listMode: IListMode
        /**
         * Holds the item from the most recent bind, so it changes whenever the recycled holder is
         * rebound.
         */
        var itemData: ListData? = null
        /**
         * Only the two song branches set this flag, each from a database lookup. For every other
         * list type it keeps its starting value of false.
         */
        var isFavorite: Boolean = false;

        constructor(activity: FragmentActivity, listMode: IListMode, itemView: View) : super(itemView) {
            this.activity = activity
            this.listMode = listMode
        }

        fun setData(data: ListData) {
            itemData = data
            // The data subclass must match the list type. For example, USER_LIST expects
            // TitleListData, and a row whose data does not match has no text set.
            when (listMode.getListType()) {
                ListType.TOUHOU_SONG_KANA_INDEX -> {
                    val indexNameText = itemView.findViewById<TextView>(R.id.index_name_text)
                    if (data is SongIndexListData) {
                        indexNameText.text = data.indexName
                    }
                }
                ListType.TOUHOU_SONG_KANA,
                ListType.TOUHOU_SONG_SINGER,
                ListType.TOUHOU_SONG_ORIGINAL,
                ListType.TOUHOU_SONG_SEARCH -> {
                    val songNameText = itemView.findViewById<TextView>(R.id.song_name_text)
                    val circleNameText = itemView.findViewById<TextView>(R.id.circle_name_text)
                    val singerNameText = itemView.findViewById<TextView>(R.id.singer_name_text)
                    val favoriteIcon = itemView.findViewById<ImageView>(R.id.favorite_icon)
                    if (data is SongListData) {
                        // The first UserFavoriteData whose song_id equals this song's id decides
                        // the star. If there is no record, or its is_favorite is false, the star
                        // is shown as off.
                        val userDatabase = MyApplication.userDatabase
                        val userData = userDatabase
                                .where(UserFavoriteData::class.java)
                                .equalTo("song_id", data.songId)
                                .findFirst()
                        if (userData != null && userData.is_favorite) {
                            isFavorite = true;
                            favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.star_item_on))
                        } else {
                            isFavorite = false;
                            favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.star_item_off))
                        }
                        songNameText.text = data.songName
                        // Song rows in these lists never show a circle name, even though the
                        // layout has a field for it.
                        circleNameText.visibility = View.GONE
                        // Setting VISIBLE again in the else branch is needed because a recycled
                        // row may have been hidden by an earlier item with no singer.
                        if (data.singerName.length == 0 ) {
                            singerNameText.visibility = View.GONE
                        } else {
                            singerNameText.visibility = View.VISIBLE
                            singerNameText.text = data.singerName
                        }
                        // Closed only after is_favorite has been read, because userData is not
                        // used after this point.
                        userDatabase.close()
                    }
                }
                ListType.TOUHOU_CIRCLE_KANA -> {
                    val circleNameText = itemView.findViewById<TextView>(R.id.circle_name_text)
                    if (data is CircleListData) {
                        circleNameText.text = data.circleName
                    }
                }
                ListType.TOUHOU_SINGER_CIRCLE -> {
                    val singerNameText = itemView.findViewById<TextView>(R.id.singer_name_text)
                    if (data is SingerListData) {
                        singerNameText.text = data.singerName
                    }
                }
                ListType.TOUHOU_ORIGINAL_GAME -> {
                    val originalGameNameText = itemView.findViewById<TextView>(R.id.original_game_name_text)
                    if (data is OriginalGameListData) {
                        originalGameNameText.text = data.originalGameName
                    }
                }
                ListType.TOUHOU_ORIGINAL_SONG -> {
                    val originalSongNameText = itemView.findViewById<TextView>(R.id.original_song_name_text)
                    if (data is OriginalSongListData) {
                        originalSongNameText.text = data.originalSongName
                    }
                }
                ListType.USER_LIST -> {
                    val titleText = itemView.findViewById<TextView>(R.id.user_list_name_text)
                    if (data is TitleListData) {
                        titleText.setText(data.listName)
                    }
                }
                ListType.USER_SONG -> {
                    val songNameText = itemView.findViewById<TextView>(R.id.song_name_text)
                    val singerNameText = itemView.findViewById<TextView>(R.id.singer_name_text)
                    val favoriteIcon = itemView.findViewById<ImageView>(R.id.favorite_icon)
                    if (data is UserSongListData) {
                        val userDatabase = MyApplication.userDatabase
                        // User songs are matched on user_song_id, not song_id, and their favorite
                        // flag is stored on UserSongData itself.
                        val userSongData = userDatabase
                                .where(UserSongData::class.java)
                                .equalTo("user_song_id", data.songId)
                                .findFirst()
                        if (userSongData != null && userSongData.is_favorite) {
                            isFavorite = true;
                            favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.star_item_on))
                        } else {
                            isFavorite = false;
                            favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.star_item_off))
                        }
                        songNameText.text = data.songName
                        // Unlike the song lists above, an empty singer name does not hide the
                        // field. It shows the R.string.empty text, so the row always keeps two
                        // lines.
                        singerNameText.text = if (data.singerName.length == 0) activity.getString(R.string.empty) else data.singerName
                        userDatabase.close()
                    }
                }
            }

            // The listeners are requested again on every bind. When the mode returns null, no
            // handler is set on this bind.
            val listClickListener = listMode.getListClickListener(activity)
            if (listClickListener != null) {
                itemView.setOnClickListener{
                    // adapterPosition is read when the click happens, not when the row is bound,
                    // so it reflects the row's current place. data is the item captured at bind
                    // time.
                    listClickListener.onListClick(adapterPosition, listMode.getListType(), data)
                }
            }
            val listLongClickListener = listMode.getListLongClickListener(activity)
            if (listLongClickListener != null) {
                itemView.setOnLongClickListener{
                    listLongClickListener.onListLongClick(adapterPosition, listMode.getListType(), data)
                    // Returning true consumes the long press, so a plain click is not also
                    // delivered.
                    true
                }
            }
        }
    }
}
