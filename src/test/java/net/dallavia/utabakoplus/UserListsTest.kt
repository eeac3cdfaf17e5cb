/*
 * Covers the user's own lists and songs, kept in the user realm. The FAB adds a list at the root
 * and opens the song form inside a list; long presses offer edit and delete, and delete waits for
 * a confirmation. The song list follows the same model and favorite conditions as the master
 * lists. After the form saves, the main activity is paused and resumed so that its list shows the
 * new rows.
 */
package net.dallavia.utabakoplus

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import io.realm.RealmObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UserListsTest {

    /**
     * JUnit makes a new instance for each test, so every test starts its own MainActivity.
     */
    private val main: ActivityController<MainActivity> = startMain()
    private val activity = main.get()

    private fun <T : RealmObject> count(clazz: Class<T>) = MyApplication.userDatabase.where(clazz).findAll().size

    private fun addList(name: String) {
        // On the user list root, the FAB opens the list name dialog rather than a new screen.
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        enterListName(name)
    }

    private fun openNewList(name: String) {
        navigate(activity, R.id.navigation_user_list)
        addList(name)
        tap(activity, name)
    }

    /**
     * Inside a list, the FAB starts the song form instead.
     */
    private fun openForm(): UserSongEditActivity {
        activity.findViewById<View>(R.id.fab).performClick()
        return startNext(activity, UserSongEditActivity::class.java)
    }

    /**
     * Fills the add form; a null number leaves that model unchecked. Then confirms and comes back.
     */
    private fun saveSong(form: Activity, name: String, singer: String, joysound: String?, dam: String?) {
        form.findViewById<EditText>(R.id.song_name_input).setText(name)
        form.findViewById<EditText>(R.id.singer_name_input).setText(singer)
        for ((checkbox, input, number) in listOf(
            Triple(R.id.joysound_checkbox, R.id.joysound_song_number_input, joysound),
            Triple(R.id.dam_checkbox, R.id.dam_song_number_input, dam))) {
            // Clicks the checkbox only when its state differs from whether a number was given, so
            // a prefilled form keeps the right boxes.
            if (form.findViewById<CheckBox>(checkbox).isChecked != (number != null)) form.findViewById<View>(checkbox).performClick()
            // An unchecked model also has its input cleared.
            form.findViewById<EditText>(input).setText(number ?: "")
        }
        form.findViewById<View>(R.id.confirm_button).performClick()
        idle()
        // Pausing and resuming stands for coming back from the form, and the open list shows the
        // saved rows afterwards.
        main.pause().resume()
        idle()
    }


    @Test
    fun fabAddsListsSortedByNameAndLongPressEditsOrDeletes() {
        navigate(activity, R.id.navigation_user_list)
        addList("ドライブ")
        addList("カラオケ会")
        // Sorted by name, so カラオケ会 comes before ドライブ.
        assertEquals(listOf("カラオケ会", "ドライブ"), texts(activity, R.id.user_list_name_text))

        longPress(activity, "ドライブ")
        // Item 0 of the long-press dialog edits the name.
        chooseItem(0)
        enterListName("アニソン")
        assertEquals(listOf("アニソン", "カラオケ会"), texts(activity, R.id.user_list_name_text))

        longPress(activity, "アニソン")
        chooseItem(2)
        longPress(activity, "アニソン")
        chooseItem(1)
        // Item 1 asks for confirmation first, so both lists are still stored until pressYes.
        assertEquals(2, count(UserListData::class.java))
        pressYes()
        assertEquals(listOf("カラオケ会"), texts(activity, R.id.user_list_name_text))
    }

    @Test
    fun emptyListNameAddsNoList() {
        navigate(activity, R.id.navigation_user_list)
        // An empty name is confirmed and adds no list.
        addList("")

        assertEquals(0, count(UserListData::class.java))
        assertEquals(emptyList<String>(), texts(activity, R.id.user_list_name_text))
    }

    @Test
    fun fabOnAListAddsASongToThatList() {
        openNewList("ドライブ")
        assertEquals("ドライブ", title(activity))

        // Only JOYSOUND gets a number, and the song shows because JOYSOUND is the default model.
        saveSong(openForm(), "夜桜の歌", "", "123456", null)

        assertEquals(listOf("夜桜の歌"), songs(activity))
        // An empty singer shows the empty placeholder string.
        assertEquals(listOf(activity.getString(R.string.empty)), texts(activity, R.id.singer_name_text))
    }

    @Test
    fun addFormWarnsAndSavesNothingWithoutNameOrModel() {
        openNewList("ドライブ")
        val form = openForm()
        val confirm = form.findViewById<View>(R.id.confirm_button)
        // An empty form shows both warnings: the name is required and at least one model must be
        // chosen.
        confirm.performClick()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.warning_must_text).visibility)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.warning_need_select_text).visibility)

        form.findViewById<EditText>(R.id.song_name_input).setText("夜桜の歌")
        confirm.performClick()
        // The name warning turns INVISIBLE and keeps its space, while the model warning stays.
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.warning_must_text).visibility)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.warning_need_select_text).visibility)
        // The form stays open and saves nothing.
        assertFalse(form.isFinishing)
        assertEquals(0, count(UserSongData::class.java))
    }

    @Test
    fun songListShowsChosenModelAndFavoritesAndLongPressEditsOrDeletes() {
        openNewList("ドライブ")
        saveSong(openForm(), "夜桜の歌", "春野うらら", "123456", "7654-32")
        // 雪の街 has only a DAM number, so it is hidden under JOYSOUND.
        saveSong(openForm(), "雪の街", "", null, "1111-11")
        assertEquals(listOf("夜桜の歌"), songs(activity))

        swipe(activity, "夜桜の歌")
        // A user song keeps its favorite flag on its own row.
        assertTrue(MyApplication.userDatabase.where(UserSongData::class.java).findFirst()!!.is_favorite)
        chooseOption(activity, R.id.option_model_dam)
        chooseOption(activity, R.id.option_filter_favorite)
        // Under DAM both songs are playable, and with the filter on only the favorite remains.
        assertEquals(listOf("夜桜の歌"), songs(activity))
        chooseOption(activity, R.id.option_filter_favorite)
        assertEquals(listOf("夜桜の歌", "雪の街"), songs(activity))

        longPress(activity, "夜桜の歌")
        chooseItem(0)
        val form = startNext(activity, UserSongEditActivity::class.java)
        assertEquals("春野うらら", text(form, R.id.singer_name_input))
        // The edit form opens prefilled with the saved singer and DAM number.
        assertEquals("7654-32", text(form, R.id.dam_song_number_input))
        saveSong(form, "夜桜の唄", "春野うらら", null, "7654-32")
        assertEquals(listOf("夜桜の唄", "雪の街"), songs(activity))
        // Three model rows before the edit (JOYSOUND and DAM for 夜桜, DAM for 雪の街) become two once
        // the JOYSOUND number is dropped.
        assertEquals(2, count(UserModelData::class.java))

        longPress(activity, "雪の街")
        chooseItem(1)
        pressYes()
        assertEquals(listOf("夜桜の唄"), songs(activity))
        assertEquals(1, count(UserSongData::class.java))
        // Deleting a song removes its model row as well: two songs and two models become one and
        // one.
        assertEquals(1, count(UserModelData::class.java))
    }

    @Test
    fun userSongDetailShowsNameSingerAndNumbers() {
        openNewList("ドライブ")
        saveSong(openForm(), "夜桜の歌", "", "123456", "7654-32")
        tap(activity, "夜桜の歌")
        val detail = startNext(activity, UserSongDetailActivity::class.java)

        assertEquals("夜桜の歌", text(detail, R.id.song_name_text))
        assertEquals(detail.getString(R.string.empty), text(detail, R.id.singer_name_text))
        val models = findTexts(detail.findViewById(R.id.model_container))
        // Models read in JOYSOUND, then DAM order, each followed by its number.
        assertEquals(listOf("JOYSOUND", "選曲番号 123456", "DAM", "選曲番号 7654-32"), models)
    }
}
