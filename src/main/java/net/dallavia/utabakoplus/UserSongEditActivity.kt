/*
 * Shows a form for adding a user's song or editing an existing one. The form holds a song name, a
 * singer name, and a song number for each of two model types, JOYSOUND and DAM, and saves them to
 * a Realm database. onCreate reads the intent extra to choose add or edit mode. In edit mode it
 * loads the stored song and its per-model rows and fills the form from them. The confirm button
 * runs checkInput, then writes the song and adds, updates or deletes each model row inside one
 * transaction before closing the activity.
 */
package net.dallavia.utabakoplus

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import io.realm.Realm
import io.realm.RealmResults
import java.util.UUID

class UserSongEditActivity : AppCompatActivity() {

    /**
     * Assigned from MyApplication.userDatabase in onCreate; it is closed after a confirmed save
     * and again in onDestroy.
     */
    private lateinit var userDatabase: Realm
    private lateinit var songNameInput: EditText
    private lateinit var singerNameInput: EditText
    private lateinit var warningMustText: TextView
    private lateinit var joysoundTitleText: TextView
    private lateinit var joysoundSongNumberText: EditText
    private lateinit var joysoundCheckBox: CheckBox
    private lateinit var damTitleText: TextView
    private lateinit var damSongNumberText: EditText
    private lateinit var damCheckBox: CheckBox
    private lateinit var warningNeedSelectText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_song_add)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The extra is read without a fixed type: it is treated as UserSongListData to find an
        // existing song, and checked again as TitleListData when a new song is saved.
        val listData = intent.getSerializableExtra(AppDefine.INTENT_KEY_LIST_DATA)
        val songData: UserSongListData? = listData as? UserSongListData

        userDatabase = MyApplication.userDatabase

        var userSongData: UserSongData? = null
        // Maps each model-type string to its stored row for this song. It stays empty in add mode,
        // so both checkboxes start unchecked there.
        var userModelDataMap: MutableMap<String?, UserModelData> = mutableMapOf()

        if (songData == null) {
            setTitle(getString(R.string.title_user_song_add))
        } else {
            // findFirst gives null when no song has this id; the form then starts blank and saving
            // creates a new song.
            userSongData = userDatabase.where<UserSongData>(UserSongData::class.java).equalTo("user_song_id", songData.songId).findFirst()

            var userModelDataResults: RealmResults<UserModelData> = userDatabase.where<UserModelData>(UserModelData::class.java).equalTo("user_song_id", songData.songId).findAll()
            for (userModelData in userModelDataResults) {
                // Keyed by type, so if two rows share a type, the later one in the results
                // replaces the earlier one.
                userModelDataMap.put(userModelData.user_model_type,userModelData)
            }

            setTitle(getString(R.string.title_user_song_edit))
        }

        songNameInput = findViewById<EditText>(R.id.song_name_input)
        songNameInput.setText(userSongData?.user_song_name ?: "")

        singerNameInput = findViewById<EditText>(R.id.singer_name_input)
        singerNameInput.setText(userSongData?.user_singer_name ?: "")

        warningMustText = findViewById<TextView>(R.id.warning_must_text)
        warningMustText.setVisibility(TextView.INVISIBLE)

        joysoundTitleText = findViewById<TextView>(R.id.joysound_song_number_title_text)
        joysoundTitleText.isEnabled = false

        joysoundSongNumberText = findViewById<EditText>(R.id.joysound_song_number_input)
        joysoundSongNumberText.isEnabled = false

        joysoundCheckBox = findViewById<CheckBox>(R.id.joysound_checkbox)
        joysoundCheckBox.isChecked = false
        // The click listener runs after the box has toggled, so the title and number field follow
        // its new checked state.
        joysoundCheckBox.setOnClickListener{
            joysoundTitleText.isEnabled = joysoundCheckBox.isChecked
            joysoundSongNumberText.isEnabled = joysoundCheckBox.isChecked
        }
        // A stored JOYSOUND row overrides the disabled defaults set just above: the section is
        // enabled, checked and filled with the saved number.
        if (userModelDataMap.containsKey(AppDefine.ModelType.JOYSOUND.toString())) {
            var userModelData: UserModelData? = userModelDataMap.get(AppDefine.ModelType.JOYSOUND.toString())
            joysoundTitleText.isEnabled = true
            joysoundSongNumberText.isEnabled = true
            joysoundCheckBox.isChecked = true
            joysoundSongNumberText.setText(userModelData?.user_song_number ?: "")
        }

        damTitleText = findViewById<TextView>(R.id.dam_song_number_title_text)
        damTitleText.isEnabled = false

        damSongNumberText = findViewById<EditText>(R.id.dam_song_number_input)
        damSongNumberText.isEnabled = false

        damCheckBox = findViewById<CheckBox>(R.id.dam_checkbox)
        damCheckBox.isChecked = false
        damCheckBox.setOnClickListener{
            damTitleText.isEnabled = damCheckBox.isChecked
            damSongNumberText.isEnabled = damCheckBox.isChecked
        }
        // Same prefill as the JOYSOUND section, using the stored DAM row.
        if (userModelDataMap.containsKey(AppDefine.ModelType.DAM.toString())) {
            var userModelData: UserModelData? = userModelDataMap.get(AppDefine.ModelType.DAM.toString())
            damTitleText.isEnabled = true
            damSongNumberText.isEnabled = true
            damCheckBox.isChecked = true
            damSongNumberText.setText(userModelData?.user_song_number ?: "")
        }

        warningNeedSelectText = findViewById<TextView>(R.id.warning_need_select_text)
        warningNeedSelectText.setVisibility(TextView.INVISIBLE)

        val confirmButton = findViewById<Button>(R.id.confirm_button)
        confirmButton.setOnClickListener{
            if (checkInput()){
                // The song and both model rows are written in one transaction, so they are
                // committed together.
                userDatabase.beginTransaction()
                if (userSongData == null) {
                    var id = UUID.randomUUID().toString()
                    // Draws new UUIDs until one matches no stored user_song_id, so a new song
                    // never overwrites an existing one.
                    while(true) {
                        val existingSong = userDatabase.where<UserSongData>(UserSongData::class.java).equalTo("user_song_id", id).findFirst()
                        if (existingSong == null) {
                            break
                        }
                        id = UUID.randomUUID().toString()
                    }
                    userSongData = UserSongData()
                    userSongData?.user_song_id = id
                    // A new song gets its list id only when the intent extra is a TitleListData,
                    // for example when adding from a list screen; any other extra, or none, gives
                    // an empty string.
                    userSongData?.user_list_id = if (listData is TitleListData) listData.listId else ""
                    userSongData?.user_song_name = songNameInput.text.toString()
                    userSongData?.user_singer_name = singerNameInput.text.toString()
                    userDatabase.insertOrUpdate(userSongData!!)
                }else {
                    // In edit mode the object came from the query in onCreate, so it is changed
                    // inside the open transaction and then upserted.
                    userSongData?.user_song_name = songNameInput.text.toString()
                    userSongData?.user_singer_name = singerNameInput.text.toString()
                    userDatabase.insertOrUpdate(userSongData!!)
                }
                if (joysoundCheckBox.isChecked) {
                    // The stored row is reused when one exists. Otherwise a new row is created and
                    // linked to the song through user_song_id.
                    if (userModelDataMap.containsKey(AppDefine.ModelType.JOYSOUND.toString())) {
                        var userModelData: UserModelData? = userModelDataMap.get(AppDefine.ModelType.JOYSOUND.toString())
                        userModelData?.user_song_number = joysoundSongNumberText.text.toString()
                        userDatabase.insertOrUpdate(userModelData!!)
                    } else {
                        val userModelData = UserModelData()
                        userModelData.user_song_id = userSongData?.user_song_id ?: ""
                        userModelData.user_model_type = AppDefine.ModelType.JOYSOUND.toString()
                        userModelData.user_song_number = joysoundSongNumberText.text.toString()
                        userDatabase.insertOrUpdate(userModelData)
                    }
                }else {
                    // An unchecked box deletes every row for this song and type. In add mode no
                    // such rows exist, so the query deletes nothing.
                    userDatabase.where<UserModelData>(UserModelData::class.java).equalTo("user_song_id", userSongData?.user_song_id ?: "").equalTo("user_model_type", AppDefine.ModelType.JOYSOUND.toString()).findAll().deleteAllFromRealm()
                }
                // DAM follows the same upsert-or-delete rule as JOYSOUND above.
                if (damCheckBox.isChecked) {
                    if (userModelDataMap.containsKey(AppDefine.ModelType.DAM.toString())) {
                        var userModelData: UserModelData? = userModelDataMap.get(AppDefine.ModelType.DAM.toString())
                        userModelData?.user_song_number = damSongNumberText.text.toString()
                        userDatabase.insertOrUpdate(userModelData!!)
                    } else {
                        val userModelData = UserModelData()
                        userModelData.user_song_id = userSongData?.user_song_id ?: ""
                        userModelData.user_model_type = AppDefine.ModelType.DAM.toString()
                        userModelData.user_song_number = damSongNumberText.text.toString()
                        userDatabase.insertOrUpdate(userModelData)
                    }
                }else {
                    userDatabase.where<UserModelData>(UserModelData::class.java).equalTo("user_song_id", userSongData?.user_song_id ?: "").equalTo("user_model_type", AppDefine.ModelType.DAM.toString()).findAll().deleteAllFromRealm()
                }
                // The commit comes before finish, so the saved rows are stored before the activity
                // closes.
                userDatabase.commitTransaction()
                userDatabase.close()
                finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        userDatabase.close()
    }

    /**
     * The up arrow closes the form without saving anything.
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

    /**
     * Both rules are checked even after the first one fails, so one tap updates both warnings. For
     * example, an empty name with no box checked shows both warnings and returns false.
     */
    private fun checkInput(): Boolean {
        var result = true
        // Only a length of zero fails this check; a name made only of spaces is accepted.
        if (songNameInput.text.length == 0) {
            result = false
            warningMustText.setVisibility(TextView.VISIBLE)
        } else {
            warningMustText.setVisibility(TextView.INVISIBLE)
        }

        // At least one model type must be selected, so a song is never saved without any model
        // row.
        if (!joysoundCheckBox.isChecked && !damCheckBox.isChecked) {
            result = false
            warningNeedSelectText.setVisibility(TextView.VISIBLE)
        } else {
            warningNeedSelectText.setVisibility(TextView.INVISIBLE)
        }

        return result
    }
}
