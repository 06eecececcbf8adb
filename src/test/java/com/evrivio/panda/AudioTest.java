/*
 * Robolectric tests of AudioPlayer and AudioRecord on the external audio folder. The first test
 * puts a clip on the backend, plays it through ShadowMediaPlayer while Events logs callbacks in
 * order, checks busy, end, replay and stop, then checks where and how AudioRecord records. The
 * second test asks for a clip the backend lacks and expects an error toast, initDown then endDown,
 * and no file left behind.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;

import com.evrivio.panda.media.AudioPlayer;
import com.evrivio.panda.media.AudioRecord;
import com.evrivio.panda.media.IAudioCallback;
import com.evrivio.panda.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class AudioTest extends AppTest {

    /** Keeps the player's reports in order. */
    private static class Events implements IAudioCallback {
        /**
         * Callback names in arrival order; assertions compare its toString, so the order matters.
         */
        final List<String> list = new ArrayList<String>();

        @Override
        public void onPlay() {
            list.add("play");
        }

        @Override
        public void onStop() {
            list.add("stop");
        }

        @Override
        public void initDown() {
            list.add("initDown");
        }

        @Override
        public void endDown() {
            list.add("endDown");
        }
    }

    @Test
    public void clipIsDownloadedIntoTheAudioFolderAndPlayedAndRecordingsGoThere() throws Exception {
        login("Ada");
        // Mounted storage lets getAudioFolder return a folder on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = Utils.getAudioFolder();
        assertNotNull(folder);
        assertTrue(folder.isDirectory());
        assertTrue(folder.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));

        String id = "clip" + System.nanoTime();
        byte[] clip = new byte[5000];
        for (int i = 0; i < clip.length; i++) {
            // The bytes count 0..255 and wrap, so the byte-exact compare below catches truncation
            // or shifted data.
            clip[i] = (byte) i;
        }
        server.putMedia(id, clip);
        File file = new File(folder, id + ".mp3");
        // Registers a 1000 ms clip with no preparation delay for the file's path, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // A released player throws as a device's does.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });

        Events events = new Events();
        AudioPlayer player = new AudioPlayer();
        // play accepts at once and reports initDown before the download completes.
        assertTrue(player.play(ctx, id, events));
        assertEquals("[initDown]", events.list.toString());
        // The download runs off the main thread, so the test waits for the newest player to be
        // playing.
        waitFor(() -> !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying());
        assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
        // The player reads the local file, not the server's address.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), players.get(players.size() - 1).getDataSource());
        // Busy while the clip plays; it stops by itself at its end.
        assertFalse(player.play(ctx, id, events));
        // Advancing the looper 2 s passes the 1000 ms clip, so completion reports stop.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("[initDown, stop]", events.list.toString());
        // The stored copy plays again, and stop ends it.
        assertTrue(player.play(ctx, id, events));
        assertTrue(players.get(players.size() - 1).isReallyPlaying());
        player.stop();
        // No initDown was added for the replay: the stored file played without a new download.
        assertEquals("[initDown, stop, stop]", events.list.toString());
        assertTrue(player.play(ctx, id, events));

        AudioRecord record = new AudioRecord();
        record.startRecording();
        assertEquals(folder, new File(record.getFilename()).getParentFile());
        assertTrue(record.getFilename().endsWith(".amr"));
        // The recorder is a private field, read by reflection to reach its shadow.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(record, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(record.getFilename(), recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        record.stopRecording();
        // stopRecording releases the recorder rather than only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void aClipTheServerLacksIsReportedAndNotKept() throws Exception {
        login("Bel");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A unique name ensures no earlier file exists at this path.
        final File file = new File(Utils.getAudioFolder(), "missing" + System.nanoTime() + ".mp3");
        // Were the server's error page taken for the clip, a real player could not read it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()), new IOException("not audio"));
        final int toasts = ShadowToast.shownToastCount();
        Events events = new Events();
        new AudioPlayer().play(ctx, file.getName().replace(".mp3", ""), events);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(ctx.getString(R.string.audio_error), ShadowToast.getTextOfLatestToast());
        // Only initDown and endDown arrive; a failed download reports neither play nor stop.
        assertEquals("[initDown, endDown]", events.list.toString());
        // The failed download leaves no partial file in the folder.
        assertFalse(file.exists());
    }
}
