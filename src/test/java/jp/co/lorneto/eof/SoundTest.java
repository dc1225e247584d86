/*
 * Robolectric tests of the game's music and sound effects, as driven by the page script, keys, the
 * activity lifecycle and the sound setting. setUp creates empty sound files where downloads would
 * be saved and makes every MediaPlayer report a 1000 ms length. It also records each MediaPlayer
 * that gets created, and StopsSoundPool records the stream ids that get stopped. Each test
 * launches MainActivity, takes the GameActivity intent that MainActivity starts, and builds that
 * activity. Music is checked through MediaPlayer state, and effects through the ShadowSoundPool
 * behind SoundEffectManager's soundPool field. The last test clears both managers' static instance
 * fields to imitate a process restart while preferences survive.
 */
package jp.co.lorneto.eof;

import static jp.co.lorneto.eof.GameTestSupport.js;
import static jp.co.lorneto.eof.GameTestSupport.loadEffects;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import jp.co.lorneto.eof.sound.BGMManager;
import jp.co.lorneto.eof.sound.SoundEffectManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPostWebView.class, SoundTest.StopsSoundPool.class})
public class SoundTest {
    /** ShadowSoundPool that also records the streams stopped. */
    @Implements(SoundPool.class)
    public static class StopsSoundPool extends ShadowSoundPool {
        /**
         * Static, so it collects stops from every pool; setUp clears it and a test may clear it
         * again before the step it checks.
         */
        static final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected void stop(int streamId) {
            // Records the stream without calling the parent shadow.
            stopped.add(streamId);
        }
    }

    private GameTestSupport app;
    // Filled by the create listener in setUp, in creation order.
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new GameTestSupport();
        StopsSoundPool.stopped.clear();
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // players become ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // What DownloadManager saves (it downloads once a JVM, files are fresh each test).
        for (String name : new String[] {"se/game_title", "se/tap", "bgm/title"}) {
            // mkdirs comes first because createNewFile throws when the parent folder is missing.
            file(name).getParentFile().mkdirs();
            file(name).createNewFile();
        }
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void scriptPlaysAndStopsMusicAndPauseSilencesIt() throws Exception {
        ActivityController<GameActivity> c = launch();
        touchTitle(c.get());
        js(c.get(), "jsPlayBgm", "title");
        // waitFor polls until the first MediaPlayer has been created by the script call.
        MediaPlayer player = GameTestSupport.waitFor(() -> players.isEmpty() ? null : players.get(0));
        assertEquals(DataSource.toDataSource(file("bgm/title").getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // Pausing the activity must stop the music, and resuming must start it again.
        c.pause();
        assertFalse(player.isPlaying());
        c.resume();
        assertTrue(player.isPlaying());
        js(c.get(), "jsStopBgm");
        // END means the player was released, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void effectsPlayForTitleKeysAndScript() throws Exception {
        ActivityController<GameActivity> c = launch();
        GameActivity a = c.get();
        loadEffects();
        // Once effects are loaded, a pause and resume plays the title effect.
        c.pause().resume();
        assertTrue(pool().wasPathPlayed(file("se/game_title").getPath()));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(1, pool().getPathPlaybacks(file("se/tap").getPath()).size());
        // The game view's key listener (ShadowWebView does not hand it keys).
        a.wv_keydown.onKey(GameTestSupport.gameView(a), KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // 2 counts the menu key's tap as well as the back key's.
        assertEquals(2, pool().getPathPlaybacks(file("se/tap").getPath()).size());
        // Cleared so the check after jsStopSe sees only the stops that call made.
        StopsSoundPool.stopped.clear();
        js(a, "jsPlaySe", "game_title", false);
        // 2 counts the play from the earlier resume plus the script's play.
        assertEquals(2, pool().getPathPlaybacks(file("se/game_title").getPath()).size());
        js(a, "jsStopSe");
        assertFalse(StopsSoundPool.stopped.isEmpty());
    }

    @Test
    public void soundSettingUnloadsReloadsAndLasts() throws Exception {
        ActivityController<GameActivity> c = launch();
        GameActivity a = c.get();
        View overlay = a.findViewById(R.id.seLoading);
        GameTestSupport.until(() -> overlay.getVisibility() == View.VISIBLE);
        // The setting is turned off while the effects overlay is still showing, and it still reads
        // true afterwards.
        js(a, "jsSetEnableSound", false);
        assertEquals(true, js(a, "jsGetEnableSound"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        loadEffects();
        GameTestSupport.until(() -> overlay.getVisibility() != View.VISIBLE);
        String cantGoBack = a.getString(R.string.app_cantGoBack);
        // The back key pressed during loading showed no can't-go-back toast; only the press after
        // loading does.
        assertFalse(ShadowToast.showedToast(cantGoBack));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        GameTestSupport.until(() -> ShadowToast.showedToast(cantGoBack));

        touchTitle(a);
        js(a, "jsPlayBgm", "title");
        MediaPlayer player = GameTestSupport.waitFor(() -> players.isEmpty() ? null : players.get(0));
        js(a, "jsSetEnableSound", false);
        // Turning sound off releases the playing music.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        GameTestSupport.until(() -> SoundEffectManager.getInstance().getLoadComplete() == 3);
        // With sound off, playing the tap effect gives 0 even though the load counter reached 3.
        assertEquals(0, SoundEffectManager.getInstance().playSe("tap"));

        // A new start: the process and its singletons are gone, the preferences stay.
        c.pause().stop().destroy();
        // Clearing the static instance fields forces both managers to be built again, as after a
        // restart.
        ReflectionHelpers.setStaticField(BGMManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundEffectManager.class, "instance", null);
        a = launch().get();
        assertEquals(false, js(a, "jsGetEnableSound"));
        // The setting survived the restart as off, so no effect loads until sound is enabled,
        // after which the counter is 1.
        assertEquals(0, SoundEffectManager.getInstance().getLoadComplete());
        js(a, "jsSetEnableSound", true);
        assertEquals(1, SoundEffectManager.getInstance().getLoadComplete());
    }

    private ActivityController<GameActivity> launch() {
        // Building MainActivity through setup makes it start GameActivity; its intent is read back
        // from the application's started activities.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        Intent game = GameTestSupport.waitFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return Robolectric.buildActivity(GameActivity.class, game).setup();
    }

    /** Touches the title, and lets the login it starts reach its first page (no thread outlives the test). */
    private void touchTitle(GameActivity a) {
        // The loading view is clicked only after initialization, and serveNext answers the login
        // it starts.
        GameTestSupport.until(() -> GameActivity.is_initialization_complete);
        a.findViewById(R.id.GameLoadingView1).performClick();
        app.serveNext(a);
    }

    private static ShadowSoundPool pool() {
        // soundPool is private, so it is read by reflection from the current SoundEffectManager.
        SoundPool pool = ReflectionHelpers.getField(SoundEffectManager.getInstance(), "soundPool");
        return shadowOf(pool);
    }

    private static File file(String name) {
        File sound = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sound");
        // The name "se" maps to the folder itself; other names get .wav appended, so "bgm/title"
        // becomes files/sound/bgm/title.wav.
        return new File(sound, name.equals("se") ? name : name + ".wav");
    }

}
