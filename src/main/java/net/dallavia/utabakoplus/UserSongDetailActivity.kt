/*
 * Shows one user song's name, singer and per-model song numbers. onCreate reads the
 * UserSongListData extra and looks up the matching UserSongData by song id in
 * MyApplication.userDatabase. It then fetches every UserModelData row with that id, sorted by
 * model type in descending order. For each row it inflates song_detail_model into model_container
 * and fills the placeholder TextViews, which it finds by their text, with the model name and the
 * formatted number. Empty values show the R.string.empty text, and the Up button closes the
 * screen.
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

/**
 * ユーザー設定楽曲詳細画面
 */
class UserSongDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // レイアウト指定
        setContentView(R.layout.user_song_detail)
        // ActionBar取得
        val actionBar = supportActionBar
        // 戻るボタンを表示する
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // タイトルを変更する
        title = getString(R.string.title_song_detail)


        // 楽曲一覧データを受け取る
        val songListData = intent.getSerializableExtra(AppDefine.INTENT_KEY_LIST_DATA) as UserSongListData
        // 楽曲データ表示
        // 楽曲データ取得
        val realm =  MyApplication.userDatabase
        // findFirst returns null when no song has this id, so the name and singer below fall back
        // to the empty text.
        val songData = realm.where(UserSongData::class.java)
            .equalTo("user_song_id", songListData.songId)
            .findFirst()

        // 楽曲名取得
        val songName = songData?.user_song_name ?: ""
        // 楽曲名表示
        val songNameTextView = findViewById<TextView>(R.id.song_name_text)
        songNameTextView.text = if (songName.isEmpty()) getString(R.string.empty) else songName

        // 歌手名取得
        val singerName = songData?.user_singer_name ?: ""
        // 歌手名表示
        val singerNameTextView = findViewById<TextView>(R.id.singer_name_text)
        singerNameTextView.text = if (singerName.isEmpty()) getString(R.string.empty) else singerName

        // 楽曲機種データ表示
        // 楽曲機種データ取得
        val modelList = realm.where(UserModelData::class.java)
            .equalTo("user_song_id", songListData.songId)
            .sort("user_model_type", Sort.DESCENDING)
            .findAll()


        // 機種の数だけ楽曲機種データ表示
        for (modelData in modelList) {
            // 楽曲機種データ表示
            // LayoutInflater取得
            val modelInflater = LayoutInflater.from(this)
            // レイアウト生成
            val modelLayout = modelInflater.inflate(R.layout.song_detail_model, findViewById(R.id.model_container), true)
            // 機種名取得
            val modelName = modelData.user_model_type
            // 機種名表示
            val modelNameTextViewList = ArrayList<View>()
            // inflate with attachToRoot true returns model_container itself, so this searches
            // every row added so far; earlier rows already had their placeholder replaced by a
            // model name, so in practice only the newly added row still matches.
            modelLayout.findViewsWithText(modelNameTextViewList, getString(R.string.detail_rename_model), View.FIND_VIEWS_WITH_TEXT)
            modelNameTextViewList.forEach {
                // Matches that are not TextViews are skipped.
                if (it is TextView) it.text = modelName
            }
            // 楽曲番号取得
            val modelSongNumber = modelData.user_song_number
            // rename_song_numberのTextViewが見つからなかった場合は何もしない
            // 楽曲番号の表示
            val modelNumberTextViewList = ArrayList<View>()
            // FIND_VIEWS_WITH_TEXT matches text that contains the placeholder, ignoring case, so
            // every such TextView in the container is rewritten.
            modelLayout.findViewsWithText(modelNumberTextViewList, getString(R.string.detail_rename_song_number), View.FIND_VIEWS_WITH_TEXT)
            modelNumberTextViewList.forEach {
                // The number goes through the detail_song_number format string; for example "1234"
                // is inserted as is, while an empty number inserts the empty text instead.
                if (it is TextView) it.text = String.format(getString(R.string.detail_song_number), modelSongNumber.ifEmpty { getString(R.string.empty) })
            }
            // ユーザー楽曲に期限はないので期限表示は隠す
            val modelExpireDateTextViewList = ArrayList<View>()
            modelLayout.findViewsWithText(modelExpireDateTextViewList, getString(R.string.detail_rename_expire_date), View.FIND_VIEWS_WITH_TEXT)
            modelExpireDateTextViewList.forEach { it.visibility = View.GONE }
        }

        // データベースを閉じる
        realm.close()
    }


    // ActionBarでタップされたらコールされる
    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        // 戻るアイコンで終了
        android.R.id.home -> { finish(); true }
        // それ以外
        else -> super.onOptionsItemSelected(item)
    }
}
