/*
 * Shows the details of one song picked from a list. The song id from the Intent's SongListData is
 * used to read the song, its singer and that singer's circle from the master Realm database, and
 * their names fill three text views. It then inflates one row per model for the song. For each
 * arrangement it adds an original-game header and an original-song row, filling each inflated row
 * by finding its placeholder text or content description and overwriting it. All queries run
 * inside onCreate, the database is closed at its end, and the up button finishes the activity.
 */
package net.dallavia.utabakoplus

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Sort
import java.text.SimpleDateFormat

class TouhouSongDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.touhou_song_detail)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.title_song_detail)

        // The Intent must carry a SongListData under this key; the non-null cast throws if the
        // extra is missing or of another type.
        val songData = intent.getSerializableExtra(AppDefine.INTENT_KEY_LIST_DATA) as SongListData
        val database = MyApplication.masterDatabase
        val masterSongData = database.where(MasterSongData::class.java).equalTo("song_id", songData.songId).findFirst()
        // Each lookup takes its key from the row found just before it, so song, singer and circle
        // must be queried in this order.
        val masterSingerData = database.where(MasterSingerData::class.java).equalTo("singer_id", masterSongData?.singer_id).findFirst()
        val masterCircleData = database.where(MasterCircleData::class.java).equalTo("circle_id", masterSingerData?.circle_id).findFirst()

        // 曲名
        val songNameText = findViewById<TextView>(R.id.song_name_text)
        songNameText.text = masterSongData?.song_name ?: ""
        // 歌手名
        val singerNameText = findViewById<TextView>(R.id.singer_name_text)
        singerNameText.text = masterSingerData?.singer_name ?: ""
        // サークル名
        val circleNameText = findViewById<TextView>(R.id.circle_name_text)
        circleNameText.text = masterCircleData?.circle_name ?: ""

        // modelコンテナビュー
        val modelContainerView = findViewById<ViewGroup>(R.id.model_container)
        // Models appear with model_type in descending order, one inflated row each.
        val masterModelDatas = database.where(MasterModelData::class.java).equalTo("song_id", songData.songId).sort("model_type", Sort.DESCENDING).findAll()
        for (masterModelData in masterModelDatas) {
            // With attachToRoot true, inflate returns the container itself, not the new row, so
            // the searches below scan every row added so far; they hit only the new row because
            // earlier rows already had their placeholder text replaced.
            val modelItem = LayoutInflater.from(this).inflate(R.layout.song_detail_model, modelContainerView, true)
            val modelTextViews = ArrayList<View>()
            // 車種名
            modelItem.findViewsWithText(modelTextViews, getString(R.string.detail_rename_model), View.FIND_VIEWS_WITH_TEXT)
            for (labelTextView in modelTextViews) {
                if (labelTextView is TextView) {
                    labelTextView.text = masterModelData.model_type
                }
            }
            // 曲順
            modelTextViews.clear()
            modelItem.findViewsWithText(modelTextViews, getString(R.string.detail_rename_song_number), View.FIND_VIEWS_WITH_TEXT)
            for (labelTextView in modelTextViews) {
                if (labelTextView is TextView) {
                    var songNumber = masterModelData.song_number
                    // A non-empty alter_song_number takes precedence over song_number.
                    if (masterModelData.alter_song_number.isNotEmpty()) {
                        songNumber = masterModelData.alter_song_number
                    }
                    labelTextView.text = String.format(getString(R.string.detail_song_number), songNumber)
                }
            }
            // 期限通知
            modelTextViews.clear()
            modelItem.findViewsWithText(modelTextViews, getString(R.string.detail_rename_expire_date), View.FIND_VIEWS_WITH_TEXT)
            for (labelTextView in modelTextViews) {
                if (labelTextView is TextView) {
                    // Expired entries are hidden, but their text is still filled in.
                    labelTextView.visibility = if (AppDefine.isExpire(masterModelData.expire_date)) View.GONE else View.VISIBLE
                    labelTextView.text = String.format(getString(R.string.detail_expire_date), SimpleDateFormat("yyyy/MM/dd").format(masterModelData.expire_date))
                }
            }
        }
        // 表示済みの原作ID
        val arrangeOriginalGameIds = ArrayList<Int>()
        val masterArrangeDatas = database.where(MasterArrangeData::class.java).equalTo("song_id", songData.songId).findAll()
        for (masterArrangeData in masterArrangeDatas) {
            val masterOriginalSongData =
                    database.where(MasterOriginalSongData::class.java).equalTo("original_song_id", masterArrangeData.original_song_id).sort("order", Sort.ASCENDING).findFirst()
            if (masterOriginalSongData != null) {
                val masterOriginalGameData =
                        database.where(MasterOriginalGameData::class.java).equalTo("original_game_id", masterOriginalSongData.original_game_id).sort("order", Sort.ASCENDING).findFirst()
                if (masterOriginalGameData != null) {
                    if (!arrangeOriginalGameIds.contains(masterOriginalGameData.original_game_id)) {
                        val originalGameItem = LayoutInflater.from(this).inflate(R.layout.song_detail_original_game, findViewById<ViewGroup>(R.id.original_container), true)
                        val originalGameTextViews = ArrayList<View>()
                        // Unlike the model rows, the placeholder here is matched on content
                        // description, not on text.
                        originalGameItem.findViewsWithText(originalGameTextViews, getString(R.string.detail_rename_original_game), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                        for (labelTextView in originalGameTextViews) {
                            if (labelTextView is TextView) {
                                // 原作名
                                labelTextView.text = masterOriginalGameData.original_game_name
                                // Clearing the description stops later searches, which again scan
                                // the whole container returned by inflate, from matching and
                                // overwriting this row.
                                labelTextView.contentDescription = ""
                            }
                        }
                        arrangeOriginalGameIds.add(masterOriginalGameData.original_game_id)
                    }
                    val originalSongItem = LayoutInflater.from(this).inflate(R.layout.song_detail_original_song, findViewById<ViewGroup>(R.id.original_container), true)
                    val originalSongTextViews = ArrayList<View>()
                    originalSongItem.findViewsWithText(originalSongTextViews, getString(R.string.detail_rename_original_song), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                    for (labelTextView in originalSongTextViews) {
                        if (labelTextView is TextView) {
                            // 原曲名
                            labelTextView.text = "・" + masterOriginalSongData.original_song_name
                            labelTextView.contentDescription = ""
                        }
                    }
                }
            }
        }
        // Every Realm read above happens before this close, and no query result is used after it.
        database.close()
    }

    /**
     * The action bar up arrow closes this screen, and other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
