/*
 * Walks the master-data lists from the start screen: the kana index, a kana row's songs, circle to
 * singers to songs, original game to original songs to arrangements, and keyword search. All of it
 * runs with the default conditions, JOYSOUND and no favorite filter, so only songs playable on
 * JOYSOUND appear. The first test also checks that the master realm is filled from the bundled
 * asset and saved under the files folder.
 */
package net.dallavia.utabakoplus

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TouhouListsTest {

    @Test
    fun startShowsKanaIndexAndFillsMasterDataFromAsset() {
        val activity = startMain().get()

        assertEquals(activity.getString(R.string.title_touhou_song_kana), title(activity))
        assertEquals(listOf("あ行", "か行", "さ行", "た行", "な行", "は行", "ま行", "や行", "ら行", "わ行"), texts(activity, R.id.index_name_text))

        val masterDatabase = MyApplication.masterDatabase
        // The asset holds five songs, but the lists show fewer because they keep only playable
        // songs.
        assertEquals(5, masterDatabase.where(MasterSongData::class.java).findAll().size)
        assertTrue(File(RuntimeEnvironment.getApplication().filesDir, "utabako_master.realm").exists())
    }

    @Test
    fun kanaRowListsPlayableSongsByKanaWithSingers() {
        val activity = startMain().get()
        tap(activity, "あ行")

        assertEquals(listOf("蒼い月の唄", "朝霧のワルツ"), songs(activity))
        assertEquals(listOf("星川あかり", "月野しずく"), texts(activity, R.id.singer_name_text))
        // Song rows hide the circle, so circles() reads it from the bound data.
        assertEquals(listOf("月光楽団", "月光楽団"), circles(activity))
    }

    @Test
    fun circleLeadsToSingersAndTheirSongs() {
        val activity = startMain().get()
        navigate(activity, R.id.navigation_circle_kana)
        assertEquals(listOf("風見鶏サウンド", "月光楽団"), texts(activity, R.id.circle_name_text))

        tap(activity, "月光楽団")
        assertEquals("月光楽団", title(activity))
        // With two or more singers, a すべて row for the whole circle leads the list.
        assertEquals(listOf("すべて", "月野しずく", "星川あかり"), texts(activity, R.id.singer_name_text))

        tap(activity, "すべて")
        assertEquals("月光楽団", title(activity))
        assertEquals(listOf("蒼い月の唄", "朝霧のワルツ", "遥かな星空"), songs(activity))
        assertEquals(listOf("星川あかり", "月野しずく", "月野しずく"), texts(activity, R.id.singer_name_text))

        // Back to the singer list, to open a single singer's songs.
        activity.supportFragmentManager.popBackStackImmediate()
        idle()
        tap(activity, "月野しずく")
        assertEquals("月野しずく", title(activity))
        assertEquals(listOf("朝霧のワルツ", "遥かな星空"), songs(activity))
        // A single singer's list hides the singer column, since the title already names the
        // singer.
        assertEquals(View.GONE, rows(activity)[0].findViewById<TextView>(R.id.singer_name_text).visibility)
    }

    @Test
    fun allSingersRowOnlyWithTwoOrMoreSingers() {
        val activity = startMain().get()
        navigate(activity, R.id.navigation_circle_kana)
        tap(activity, "風見鶏サウンド")

        // A circle with one singer gets no すべて row.
        assertEquals(listOf("風見はるか"), texts(activity, R.id.singer_name_text))
    }

    @Test
    fun originalGameLeadsToOriginalSongsAndTheirArrangements() {
        val activity = startMain().get()
        navigate(activity, R.id.navigation_original_game)
        assertEquals(listOf("幻想庭園", "月下神社"), texts(activity, R.id.original_game_name_text))

        tap(activity, "月下神社")
        assertEquals("月下神社", title(activity))
        assertEquals(listOf("月影の参道"), texts(activity, R.id.original_song_name_text))

        tap(activity, "月影の参道")
        assertEquals("月影の参道", title(activity))
        assertEquals(listOf("蒼い月の唄", "遥かな星空"), songs(activity))
    }

    @Test
    fun searchListsPlayableSongsContainingTheKeyword() {
        val activity = startMain().get()
        // さよならの境界 also contains の but is not playable on JOYSOUND, so only two songs come back.
        search(activity, "の")

        assertEquals("の", title(activity))
        assertEquals(listOf("蒼い月の唄", "朝霧のワルツ"), songs(activity))
        assertEquals(listOf("月光楽団", "月光楽団"), circles(activity))
    }
}
