/*
 * Exercises ecMusic's background player under Robolectric, driving it only through its public
 * calls. The tests then read its private player back by reflection and check the shadow player's
 * state, volume, looping and position. Most tests call preloadBackgroundMusic first, because the
 * other calls act on the player that preload creates. Play only reaches the playing state once the
 * main looper is idled. The simulated clock moves the playback position, ShadowLog records errors,
 * and /proc/self/fd counts open descriptors.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lanmerix.wc3.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ecMusicTest {
    private Context context;
    /**
     * A new ecMusic is built for each test, so no player or volume carries over between tests.
     */
    private ecMusic music;

    /**
     * The media info provider is set before ecMusic is built, so any player it creates finds a
     * 60000 ms duration with zero preparation delay.
     */
    @Before
    public void setUp() {
        // The test assets are a few bytes that are never decoded: give every source a duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        context = RuntimeEnvironment.getApplication();
        music = new ecMusic(context);
    }

    /**
     * This reads mBackgroundMediaPlayer by name, so renaming that field breaks every test here; it
     * yields null while ecMusic holds no player.
     */
    private MediaPlayer player() throws Exception {
        Field field = ecMusic.class.getDeclaredField("mBackgroundMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(music);
    }

    /**
     * This runs the tasks queued on the main looper. Tests call it after each play so that a
     * prepare finished through that queue can lead to start before the assertions.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preloadCreatesUnpreparedPlayerWithVolume() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");

        MediaPlayer player = player();
        assertNotNull(player);
        // Preload sets the data source but leaves the player unprepared (INITIALIZED), at the
        // default volume of 0.5 on both channels.
        assertEquals(State.INITIALIZED, shadowOf(player).getState());
        assertEquals(0.5F, shadowOf(player).getLeftVolume(), 0.0F);
        assertEquals(0.5F, shadowOf(player).getRightVolume(), 0.0F);
    }

    @Test
    public void preloadSamePathKeepsPlayerAndOtherPathReplacesIt() throws Exception {
        // The same path twice keeps one instance, while a different path releases the old player
        // (END) and creates a new, unprepared one.
        music.preloadBackgroundMusic("bgm.mp3");
        MediaPlayer first = player();
        music.preloadBackgroundMusic("bgm.mp3");
        assertSame(first, player());

        music.preloadBackgroundMusic("click.mp3");
        assertNotSame(first, player());
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(State.INITIALIZED, shadowOf(player()).getState());
    }

    @Test
    public void preloadMissingAssetLeavesNoPlayer() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        music.preloadBackgroundMusic("missing.mp3");

        // A path with no asset also drops the earlier bgm.mp3 player, and with no player the
        // volume reads back as 0.
        assertNull(player());
        assertEquals(0.0F, music.getBackgroundVolume(), 0.0F);
    }

    @Test
    public void playPreparesThenStartsLooping() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        music.playBackgroundMusic(true);
        idle();

        assertTrue(player().isPlaying());
        // The looping flag passed as true must reach the player.
        assertTrue(player().isLooping());
    }

    @Test
    public void playWithoutPlayerLogsError() {
        // Earlier entries are cleared so that index 0 is the entry from this call, logged at ERROR
        // under the tag "ecMusic".
        ShadowLog.clear();
        music.playBackgroundMusic(false);

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("ecMusic").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("playBackgroundMusic: background media player is null", item.msg);
    }

    @Test
    public void pauseThenResume() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        music.playBackgroundMusic(false);
        idle();

        music.pauseBackgroundMusic();
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        music.resumeBackgroundMusic();
        assertTrue(player().isPlaying());
    }

    @Test
    public void resumeWithoutPausingAPlayingPlayerDoesNothing() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        music.resumeBackgroundMusic();
        // Resume on a never-played, unprepared player leaves it INITIALIZED, so resume only acts
        // after a pause of a playing player.
        assertEquals(State.INITIALIZED, shadowOf(player()).getState());

        // Pausing a player that isn't playing doesn't count as a pause.
        music.pauseBackgroundMusic();
        music.resumeBackgroundMusic();
        assertEquals(State.INITIALIZED, shadowOf(player()).getState());
    }

    @Test
    public void stopThenPlayStartsFromTheBeginning() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        music.playBackgroundMusic(false);
        idle();
        // Under Robolectric, sleep advances the simulated clock instead of blocking, so the
        // playing shadow player reports position 2000 ms.
        SystemClock.sleep(2000);
        assertEquals(2000, player().getCurrentPosition());

        music.stopBackgroundMusic();
        assertEquals(State.STOPPED, shadowOf(player()).getState());
        // After stop, play must prepare again and start from position 0, not 2000.
        music.playBackgroundMusic(false);
        idle();
        assertTrue(player().isPlaying());
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void playAgainRestartsFromTheBeginning() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        // As on a device, a call in the wrong state throws.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        music.playBackgroundMusic(false);
        idle();
        SystemClock.sleep(2000);

        // A second play while already playing must restart at 0 using only calls valid in the
        // current state, or the emulated invalid-state check throws.
        music.playBackgroundMusic(false);
        idle();
        assertTrue(player().isPlaying());
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void preloadClosesTheAssetDescriptor() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        // The first preload is bgm.mp3, then the loop loads click, bgm, click, bgm, each a
        // different path from the last, so four replacements and four asset opens follow.
        int open = openDescriptors();
        for (int i = 0; i < 4; i++) {
            music.preloadBackgroundMusic(i % 2 == 0 ? "click.mp3" : "bgm.mp3");
        }
        int preloaded = openDescriptors();
        // The shadow asset manager keeps one descriptor per openFd even after close.
        for (int i = 0; i < 4; i++) {
            context.getAssets().openFd("bgm.mp3").close();
        }
        // Four direct openFd plus close calls grow the count by four retained descriptors. Equal
        // growth means each preload leaves no more open than one closed openFd does.
        assertEquals(openDescriptors() - preloaded, preloaded - open);
    }

    /**
     * The count is the number of entries under /proc/self/fd, one per descriptor open in this
     * process, so the check needs a Linux-like host.
     */
    private static int openDescriptors() {
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void setVolumeAppliesToPlayer() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        music.setBackgroundVolume(0.8F);

        assertEquals(0.8F, music.getBackgroundVolume(), 0.0F);
        assertEquals(0.8F, shadowOf(player()).getLeftVolume(), 0.0F);
        assertEquals(0.8F, shadowOf(player()).getRightVolume(), 0.0F);
    }

    @Test
    public void volumeIsClampedAndKeptWithoutPlayer() throws Exception {
        music.setBackgroundVolume(1.7F);
        // Worked example: 1.7 is stored as 1.0, but with no player the getter reports 0. After
        // preload both the getter and the player show 1.0, and -0.2 is clamped to 0.0.
        assertEquals(0.0F, music.getBackgroundVolume(), 0.0F);
        music.preloadBackgroundMusic("bgm.mp3");
        assertEquals(1.0F, music.getBackgroundVolume(), 0.0F);
        assertEquals(1.0F, shadowOf(player()).getLeftVolume(), 0.0F);

        music.setBackgroundVolume(-0.2F);
        assertEquals(0.0F, shadowOf(player()).getLeftVolume(), 0.0F);
    }

    @Test
    public void endReleasesPlayerAndRestoresDefaults() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        music.setBackgroundVolume(0.2F);
        MediaPlayer first = player();

        music.end();
        assertEquals(State.END, shadowOf(first).getState());
        assertNull(player());

        music.preloadBackgroundMusic("bgm.mp3");
        assertNotSame(first, player());
        // A preload after end gets a new player at the default 0.5, not the 0.2 set before.
        assertEquals(0.5F, music.getBackgroundVolume(), 0.0F);
    }

    @Test
    public void loadSubtitleCopiesRawFileAndSelectsTimedTextTrack() throws Exception {
        music.preloadBackgroundMusic("bgm.mp3");
        music.LoadSubtitle();
        idle();

        File copy = new File(context.getFilesDir(), "sub");
        byte[] expected;
        try (InputStream in = context.getResources().openRawResource(R.raw.sub)) {
            expected = in.readAllBytes();
        }
        // The raw resource R.raw.sub must be copied byte for byte to the file "sub" in the app's
        // files directory.
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));

        // The selected timed-text index must point at a track of that type whose format mime is
        // SubRip.
        int selected = player().getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        MediaPlayer.TrackInfo info = player().getTrackInfo()[selected];
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, info.getTrackType());
        assertEquals(MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP, info.getFormat().getString("mime"));
    }

    @Test
    public void loadSubtitleKeepsAnExistingCopy() throws Exception {
        File copy = new File(context.getFilesDir(), "sub");
        // A "sub" file that already exists is left as it is and not overwritten by the raw
        // resource.
        Files.write(copy.toPath(), "kept".getBytes());
        music.preloadBackgroundMusic("bgm.mp3");
        music.LoadSubtitle();
        idle();

        assertEquals("kept", new String(Files.readAllBytes(copy.toPath())));
    }
}
