/*
 * Checks that the options menu both stores the search conditions and reloads the list already on
 * screen. It also checks that the chosen model, together with each entry's expiry, decides which
 * songs, circles and original songs count as playable. checked reads the three check marks in the
 * order favorite filter, JOYSOUND, DAM.
 */
package net.dallavia.utabakoplus

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OptionsTest {

    private fun checked(activity: MainActivity) = listOf(R.id.option_filter_favorite, R.id.option_model_joysound, R.id.option_model_dam)
        .map { optionsMenu(activity).findItem(it).isChecked }

    @Test
    fun optionsAreStoredShownAndReloadTheOpenList() {
        val activity = startMain().get()
        tap(activity, "さ行")
        // By default JOYSOUND is chosen and the filter is off, and さ行 then has no song playable on
        // JOYSOUND.
        assertEquals(listOf(false, true, false), checked(activity))
        assertEquals(emptyList<String>(), songs(activity))

        chooseOption(activity, R.id.option_model_dam)
        assertEquals(AppDefine.ModelType.DAM, SearchConfigUtility.readModelType(activity))
        assertEquals(listOf(false, false, true), checked(activity))
        // The open さ行 list reloads without any navigation, because さよならの境界 is playable on DAM.
        assertEquals(listOf("さよならの境界"), songs(activity))

        chooseOption(activity, R.id.option_filter_favorite)
        assertEquals(true, SearchConfigUtility.readIsFavorite(activity))
        assertEquals(listOf(true, false, true), checked(activity))
        // With the filter on and no favorites stored, the list empties.
        assertEquals(emptyList<String>(), songs(activity))

        chooseOption(activity, R.id.option_filter_favorite)
        // A second choice of the filter toggles it back off.
        assertEquals(listOf("さよならの境界"), songs(activity))
    }

    @Test
    fun modelTypeAndExpiryDecideWhatIsPlayable() {
        val activity = startMain().get()
        tap(activity, "か行")
        assertEquals(listOf("風花ノ宴"), songs(activity))
        navigate(activity, R.id.navigation_circle_kana)
        assertEquals(listOf("風見鶏サウンド", "月光楽団"), texts(activity, R.id.circle_name_text))

        // Written before a second activity starts, so that activity reads DAM from its first list
        // on.
        SearchConfigUtility.writeModelType(RuntimeEnvironment.getApplication(), AppDefine.ModelType.DAM)
        val damActivity = startMain().get()
        tap(damActivity, "か行")
        assertEquals(emptyList<String>(), songs(damActivity))
        navigate(damActivity, R.id.navigation_circle_kana)
        // Circles follow the model too: 風見鶏サウンド drops out and 幻燈舎 appears.
        assertEquals(listOf("月光楽団", "幻燈舎"), texts(damActivity, R.id.circle_name_text))
        navigate(damActivity, R.id.navigation_original_game)
        tap(damActivity, "月下神社")
        assertEquals(listOf("月影の参道", "紅の祭囃子"), texts(damActivity, R.id.original_song_name_text))
    }
}
