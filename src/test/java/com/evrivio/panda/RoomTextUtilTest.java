/*
 * Checks the emoticon helpers of RoomTextUtil on the same keys. treatString turns a known "@...@"
 * key into an img tag, and replaceEmoticons turns it into an emoji character. getEmoticon maps an
 * image name to its drawable id. setTextWithEmoticons keeps the typed text and lays image spans
 * over the keys. An unknown key such as "@nope@" is left as typed everywhere.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.evrivio.panda.room.RoomTextUtil;

import java.util.Arrays;

import org.junit.Test;

/** Emoticon keys ("@...@") as img tags, emoji and image spans. */
public class RoomTextUtilTest extends AppTest {

    @Test
    public void keysBecomeImgTagsAndEmoji() {
        // Matching is case-sensitive: "@XD@" and "@xD@" give different images, and the unknown key
        // keeps its at signs.
        assertEquals("hi <img src='emote_kiss'/> <img src='emote_xd'/><img src='emote_xd_2'/> @nope@",
                RoomTextUtil.treatString("hi @kiss@ @XD@@xD@ @nope@"));
        assertEquals("\ud83d\ude19 and \ud83d\ude03 @nope@", RoomTextUtil.replaceEmoticons("@kiss@ and @emote_grin@ @nope@"));
        // Every key of the picker turns into its own image and emoji, whatever the replace order.
        for (RoomTextUtil.Emo e : RoomTextUtil.list) {
            // substring(1) drops the "x" put before the key, so the rest must be exactly one tag
            // with nothing left over.
            assertEquals("<img src='" + e.getName() + "'/>", RoomTextUtil.treatString("x" + e.getMsg()).substring(1));
            assertEquals(e.getCode(), RoomTextUtil.replaceEmoticons(e.getMsg()));
            assertEquals(Integer.valueOf(e.getFile()), RoomTextUtil.getEmoticon(e.getName()));
        }
        assertNull(RoomTextUtil.getEmoticon("emote_nope"));
    }

    @Test
    public void setTextKeepsTheKeysUnderImageSpansInOrder() {
        EditText text = new EditText(ctx);
        RoomTextUtil.setTextWithEmoticons(ctx, text, "a@kiss@b@emote_grin@@nope@");
        Spanned s = text.getText();
        assertEquals("a@kiss@b@emote_grin@@nope@", s.toString());
        ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // Offsets are [start, end). "@kiss@" after "a" spans 1 to 7, and "@emote_grin@" after "b"
        // spans 8 to 20 (12 chars). "@nope@" gets no span, hence two spans.
        int[][] at = {{1, 7}, {8, 20}};
        int[] res = {R.drawable.emote_kiss, R.drawable.emote_grin};
        // The order of getSpans is not relied on, so spans are sorted by start before being paired
        // with at and res.
        Arrays.sort(spans, (x, y) -> s.getSpanStart(x) - s.getSpanStart(y));
        for (int i = 0; i < spans.length; i++) {
            ImageSpan span = spans[i];
            assertEquals(at[i][0], s.getSpanStart(span));
            assertEquals(at[i][1], s.getSpanEnd(span));
            assertEquals(res[i], shadowOf(span.getDrawable()).getCreatedFromResId());
        }
    }
}
