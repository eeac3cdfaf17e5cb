/*
 * Checks the favorite star across the song lists. A swipe toggles the song's favorite row in the
 * user realm, shows a snackbar and swaps the row's star, whether the row sits in the kana, singer,
 * original-song or search list. The filter test stores the favorite condition before the activity
 * starts, then writes favorites straight into the realm and checks that each list, down to circles
 * and original songs, keeps only entries that lead to a playable favorite.
 */
package net.dallavia.utabakoplus

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.helper.ItemTouchHelper
import android.support.design.R as DesignR
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    /**
     * A song with no favorite row counts as not favorite.
     */
    private fun isFavorite(songId: Int) =
        MyApplication.userDatabase.where(UserFavoriteData::class.java).equalTo("song_id", songId).findFirst()?.is_favorite ?: false

    /**
     * Reads which drawable resource the star's bitmap was made from, through Robolectric's shadow,
     * so it only works while the icon is a BitmapDrawable.
     */
    private fun star(activity: Activity, song: String) =
        shadowOf((row(activity, song).findViewById<ImageView>(R.id.favorite_icon).drawable as BitmapDrawable).bitmap).createdFromResId

    /**
     * Takes the last snackbar text view found in the window; the expected message is the song name
     * followed by the add or remove string.
     */
    private fun snackbar(activity: Activity) =
        findViews(activity.window.decorView).filter { it.id == DesignR.id.snackbar_text }.last().let { (it as TextView).text.toString() }

    private fun addFavorite(songId: Int) {
        val userDatabase = MyApplication.userDatabase
        userDatabase.beginTransaction()
        userDatabase.insertOrUpdate(UserFavoriteData().apply { song_id = songId; is_favorite = true })
        userDatabase.commitTransaction()
    }

    @Test
    fun swipeTogglesFavoriteInEverySongList() {
        val activity = startMain().get()
        tap(activity, "あ行")
        // A left swipe on a song that is not yet a favorite adds it; song 2 is the id of this
        // song's favorite row.
        swipe(activity, "蒼い月の唄")
        assertEquals("蒼い月の唄" + activity.getString(R.string.add_favorite), snackbar(activity))
        assertEquals(true, isFavorite(2))
        assertEquals(R.drawable.star_item_on, star(activity, "蒼い月の唄"))
        // A right swipe removes it again, and later steps swipe left twice on one song, so the
        // swipe direction does not decide between add and remove.
        swipe(activity, "蒼い月の唄", ItemTouchHelper.RIGHT)
        assertEquals("蒼い月の唄" + activity.getString(R.string.remove_favorite), snackbar(activity))
        assertEquals(false, isFavorite(2))
        assertEquals(R.drawable.star_item_off, star(activity, "蒼い月の唄"))

        navigate(activity, R.id.navigation_circle_kana)
        tap(activity, "月光楽団")
        tap(activity, "月野しずく")
        swipe(activity, "遥かな星空")
        assertEquals(true, isFavorite(4))

        navigate(activity, R.id.navigation_original_game)
        tap(activity, "幻想庭園")
        tap(activity, "花霞の小径")
        // Reaching the same song through its original song and swiping again turns it off, so
        // every list writes to the one favorite row per song.
        swipe(activity, "遥かな星空")
        assertEquals(false, isFavorite(4))

        search(activity, "朝霧")
        swipe(activity, "朝霧のワルツ")
        assertEquals(true, isFavorite(1))
    }

    @Test
    fun favoritesFilterKeepsOnlyPlayableFavoritesInEveryList() {
        // Stored before start so that the very first lists already load with the filter on.
        SearchConfigUtility.writeIsFavorite(RuntimeEnvironment.getApplication(), true)
        val activity = startMain().get()
        tap(activity, "は行")
        // No favorites exist yet, so every list, including the circle and game roots, comes out
        // empty.
        assertEquals(emptyList<String>(), songs(activity))
        navigate(activity, R.id.navigation_circle_kana)
        assertEquals(emptyList<String>(), texts(activity, R.id.circle_name_text))
        navigate(activity, R.id.navigation_original_game)
        assertEquals(emptyList<String>(), texts(activity, R.id.original_game_name_text))

        // 遥かな星空 is playable on JOYSOUND; さよならの境界 expired there.
        addFavorite(4)
        // Song 5 is a favorite but has expired on JOYSOUND, the default model, so it appears in no
        // list.
        addFavorite(5)
        // Navigating reloads the lists, which then pick up rows written directly into the realm.
        navigate(activity, R.id.navigation_song_kana)
        tap(activity, "は行")
        assertEquals(listOf("遥かな星空"), songs(activity))
        navigate(activity, R.id.navigation_circle_kana)
        assertEquals(listOf("月光楽団"), texts(activity, R.id.circle_name_text))
        tap(activity, "月光楽団")
        assertEquals(listOf("月野しずく"), texts(activity, R.id.singer_name_text))
        tap(activity, "月野しずく")
        assertEquals(listOf("遥かな星空"), songs(activity))
        navigate(activity, R.id.navigation_original_game)
        tap(activity, "月下神社")
        assertEquals(listOf("月影の参道"), texts(activity, R.id.original_song_name_text))
        tap(activity, "月影の参道")
        assertEquals(listOf("遥かな星空"), songs(activity))
    }
}
