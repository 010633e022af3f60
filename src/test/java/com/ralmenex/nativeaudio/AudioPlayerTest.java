/*
 * Tests AudioPlayer by reaching into private state through reflection: the player's soundPool and
 * soundsMap, and the shadow pool's playedSounds list and load listener, which loaded() calls by
 * hand. Each Playback holds sound id, left and right volume, priority, loop and rate.
 */
package com.ralmenex.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.ralmenex.main.PluginHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private AudioPlayer player;
    private SoundPool pool;

    @Before
    public void setUp() throws Exception {
        player = new AudioPlayer(PluginHost.launch());
        pool = (SoundPool) field(player, "soundPool");
    }

    /**
     * getDeclaredField searches only the runtime class, so renaming any field read here makes
     * these tests throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private List<Playback> playbacks() throws Exception {
        // Returns the shadow's live list, so a reference a test holds also sees later playbacks.
        return (List<Playback>) field(shadowOf(pool), "playedSounds");
    }

    /** What the device does once a sample has loaded: calls the listener AudioPlayer registered. */
    private void loaded(int soundId) throws Exception {
        ShadowSoundPool shadow = shadowOf(pool);
        ((SoundPool.OnLoadCompleteListener) field(shadow, "listener")).onLoadComplete(pool, soundId, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playSoundByNameLoadsOnceThenPlays() throws Exception {
        Map<String, Integer> cached = (Map<String, Integer>) field(player, "soundsMap");
        // Nothing plays on this first call; the second call finds the cached id and plays it.
        player.PlaySound("click.wav");
        assertTrue(playbacks().isEmpty());
        player.PlaySound("click.wav");
        assertEquals(new Playback(cached.get("click.wav"), 1f, 1f, 1, 0, 1f), playbacks().get(0));

        // -1 means the file could not be loaded; a failed name is neither cached nor played.
        assertEquals(-1, player.LoadSound("missing.wav"));
        player.PlaySound("missing.wav");
        assertEquals(1, cached.size());
        assertEquals(1, playbacks().size());
    }

    @Test
    public void loadedIdsPlayThroughEachForm() throws Exception {
        // Load completion for 5 itself records the first, default playback.
        loaded(5);
        player.PlaySound(5, 0.5f);
        player.PlaySound(5, 0.2f, 0.8f, 2, -1, 1.5f);
        List<Playback> playbacks = playbacks();
        assertEquals(new Playback(5, 1f, 1f, 1, 0, 1f), playbacks.get(0));
        assertEquals(new Playback(5, 0.5f, 0.5f, 1, 0, 1f), playbacks.get(1));
        assertEquals(new Playback(5, 0.2f, 0.8f, 2, -1, 1.5f), playbacks.get(2));

        // None of these calls plays: 6 was never loaded, and 0 is ignored even once loaded, so the
        // list held above still has 3.
        player.PlaySound(6);
        player.PlaySound(6, 1f);
        player.PlaySound(6, 1f, 1f, 1, 0, 1f);
        loaded(0);
        player.PlaySound(0);
        assertEquals(3, playbacks.size());
    }

    @Test
    public void unloadSoundDropsAnIdOnlyWhenThePoolConfirms() throws Exception {
        // Two playbacks, one on load and one after UnloadSound, because the shadow pool does not
        // confirm the unload.
        loaded(5);
        player.UnloadSound(5);
        player.PlaySound(5);
        assertEquals(2, playbacks().size());
    }
}
