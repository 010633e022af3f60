/*
 * Plays short audio assets through one SoundPool on behalf of a Unity activity. The name-based
 * PlaySound loads an asset the first time it sees the name and records the returned pool id in
 * soundsMap. The load-complete listener then adds that id to soundsSet and plays it. Later calls
 * by name play the stored id directly. The id-based overloads play only ids in soundsSet, and
 * every play is posted to the activity's UI thread. UnloadSound removes an id from both
 * collections, so its name loads afresh on the next call.
 */
package com.ralmenex.nativeaudio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AudioPlayer {

    /**
     * Created in the constructor and shared by every load, play and unload.
     */
    private SoundPool soundPool;
    /**
     * Pool ids whose load finished with status 0; the id-based PlaySound overloads accept only
     * these.
     */
    private Set<Integer> soundsSet = new HashSet<Integer>();
    /**
     * Asset name to pool id, filled as soon as LoadSound returns an id, before that load has
     * finished.
     */
    private Map<String, Integer> soundsMap = new HashMap<String, Integer>();
    /**
     * Supplies the asset manager for loading and the UI thread that every play is posted to.
     */
    private final Activity unityActivity;

    public AudioPlayer(Activity unityActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        } else {
            soundPool = new SoundPool.Builder().build();
        }

        //unity activity
        this.unityActivity = unityActivity;

        // once a sample has finished loading, remember it and play it
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            // Every successful load (status 0) is also played at once, so the first
            // PlaySound(String) for a name is heard when loading ends.
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                    soundsSet.add(sampleId);
                    PlaySound(sampleId);
                }
            }
        });
    }

    /**
     * A known name plays at full volume on both channels, priority 1, no loop, normal rate. An
     * unknown name is only loaded here, and the listener plays it. For example, the first call
     * with a name may store it under id 1, and the callback plays id 1. A second call finds the
     * name in the map and plays id 1 without checking soundsSet.
     */
    public void PlaySound(String soundName) {
        if (soundsMap.containsKey(soundName)) {
            //play sound
            final int sKey = soundsMap.get(soundName);
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(sKey, 1f, 1f, 1, 0, 1f);
                }
            });
        } else {
            //load sound
            int soundId = LoadSound(soundName);
            // -1 means the asset could not be opened, so the name stays out of the map and the
            // next call tries to load it again.
            if (soundId != -1) {
                soundsMap.put(soundName, soundId);
            }
        }
    }

    public void PlaySound(int soundId) {
        // Only ids that the load callback confirmed, and that are non-zero, reach the pool.
        if (!soundsSet.contains(soundId) || soundId == 0) {
            Log.e("unity", "playSound File has not been loaded!");
        } else {
            final int sKey = soundId;
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(sKey, 1f, 1f, 1, 0, 1f);
                }
            });
        }
    }

    /**
     * The one volume is applied to both left and right channels.
     */
    public void PlaySound(int soundId, float volume) {
        if (!soundsSet.contains(soundId) || soundId == 0) {
            Log.e("unity", "playSound File has not been loaded!");
        } else {
            final int sKey = soundId;
            final float sVolume = volume;
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(sKey, sVolume, sVolume, 1, 0, 1f);
                }
            });
        }
    }

    /**
     * Passes every SoundPool.play argument through unchanged; a loop of 0 plays once and -1
     * repeats until stopped.
     */
    public void PlaySound(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        if (!soundsSet.contains(soundId) || soundId == 0) {
            Log.e("unity", "playSound File has not been loaded!");
        } else {
            final int sKey = soundId;
            final float lVolume = leftVolume;
            final float rVolume = rightVolume;
            final int sPriority = priority;
            final int sLoop = loop;
            final float sRate = rate;
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(sKey, lVolume, rVolume, sPriority, sLoop, sRate);
                }
            });
        }
    }

    /**
     * Opens the path relative to the app's assets and returns -1 if it is missing. It does not
     * touch soundsMap, so a direct caller gets only the id, though the listener still plays the
     * sound when it loads.
     */
    public int LoadSound(String soundName) {
        AssetFileDescriptor afd;
        try {
            afd = unityActivity.getAssets().openFd(soundName);
        } catch (IOException e) {
            Log.e("unity", "loadSound File does not exist!");
            return -1;
        }

        // Returns the pool's id at once; the sound is playable only after the load-complete
        // callback. The pool keeps its own copy of the descriptor.
        int soundId = soundPool.load(afd, 1);
        // A failed close is ignored because the pool id has already been obtained.
        try {
            afd.close();
        } catch (IOException ignored) {
        }
        return soundId;
    }

    public void UnloadSound(int soundId) {
        // The id leaves soundsSet and its name only when the pool confirms the unload, so the
        // name loads again on its next PlaySound.
        if (soundPool.unload(soundId)) {
            soundsSet.remove(soundId);
            // values() is a Collection, so the int is boxed and removed as a value (the first
            // entry holding this id), not as an index.
            soundsMap.values().remove(soundId);
        } else {
            Log.e("unity", "unloadSound File has not been loaded!");
        }
    }


}
