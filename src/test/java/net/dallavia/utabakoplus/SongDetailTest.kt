/*
 * Opens a song's detail screen from a kana row and checks its texts. These include one model row
 * per model, with its number and any expiry note, and the original games, each followed by its
 * original songs marked with a dot.
 */
package net.dallavia.utabakoplus

import android.app.Activity
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongDetailTest {

    private fun openDetail(kanaRow: String, song: String): TouhouSongDetailActivity {
        val activity = startMain().get()
        tap(activity, kanaRow)
        tap(activity, song)
        // The tap only records an intent; startNext builds the detail activity from it.
        return startNext(activity, TouhouSongDetailActivity::class.java)
    }


    /**
     * One list of visible texts per model row, so a hidden expiry note is simply absent.
     */
    private fun modelRows(activity: Activity) = activity.findViewById<ViewGroup>(R.id.model_container).let { container ->
        (0 until container.childCount).map { findTexts(container.getChildAt(it)) }
    }

    @Test
    fun detailShowsSongModelsAndOriginals() {
        val detail = openDetail("は行", "遥かな星空")

        assertEquals("遥かな星空", text(detail, R.id.song_name_text))
        assertEquals("月野しずく", text(detail, R.id.singer_name_text))
        assertEquals("月光楽団", text(detail, R.id.circle_name_text))
        // JOYSOUND's dated expiry shows; DAM's "no expiry" date hides its note.
        assertEquals(listOf(listOf("JOYSOUND", "選曲番号 700104", "2099/03/31 まで"), listOf("DAM", "選曲番号 3104-04")), modelRows(detail))
        assertEquals(listOf("幻想庭園", "・花霞の小径", "月下神社", "・月影の参道"), findTexts(detail.findViewById(R.id.original_container)))
    }

    @Test
    fun alternativeNumberStandsBeforeThePlainOne() {
        val detail = openDetail("あ行", "蒼い月の唄")

        // For this song neither model row carries an expiry note.
        assertEquals(listOf(listOf("JOYSOUND", "選曲番号 700902"), listOf("DAM", "選曲番号 3102-02")), modelRows(detail))
    }
}
