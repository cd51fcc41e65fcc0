package com.melnemex.common.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * 
 * A little helper to keep your samples playing nicely in your game
 * 
 */
public class SoundPoolManager {
  private Context context;
  private SoundPool soundPool;
  private HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
  private HashMap<Integer, Integer> streamMap = new HashMap<Integer, Integer>();

  /**
   * Initialize a SoundPool manager with 1 stream.
   */
  public SoundPoolManager(Context context) {
    this.context = context;
    // The third SoundPool argument is the sample-rate converter quality, passed through as 100.
    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
  }

  /**
   * Use this constructor if you want more than 1 stream.
   */
  public SoundPoolManager(Context context, int maxStream) {
    this.context = context;
    soundPool = new SoundPool(maxStream, AudioManager.STREAM_MUSIC, 100);
  }

  /**
   * Load a sound resource so it can be played later on.
   */
  public void loadSound(int SoundID) {
    // SoundPool loads asynchronously, so a sound played right after loading may not be heard. The
    // resource id is mapped to the pool's own sound id.
    int sID = soundPool.load(context, SoundID, 1);
    soundMap.put(SoundID, sID);
  }

  /**
   * Play this sound once
   */
  public void playSound(int SoundID) {
    playSound(SoundID, 0);
  }

  /**
   * Play a sound at the current music stream volume. A loopCount of -1 loops forever, 0 plays it once.
   */
  public void playSound(int SoundID, int loopCount) {
    AudioManager mgr = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    float streamVolumeCurrent = mgr
        .getStreamVolume(AudioManager.STREAM_MUSIC);
    float streamVolumeMax = mgr
        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // For example, a current volume of 6 out of a maximum of 15 gives 0.4 on both channels.
    float actualVolume = streamVolumeCurrent / streamVolumeMax;
    // SoundID must have been loaded with loadSound first, because the map value is unboxed.
    int streamID = soundPool.play(soundMap.get(SoundID), actualVolume,
        actualVolume, 1, loopCount, 1f);
    // Only the latest stream per sound is kept, so stopSound stops just the most recent play of
    // it.
    streamMap.put(SoundID, streamID);

  }

  /**
   * Stop a sound from playing.  The sound has to have been played previously.
   */
  public void stopSound(int SoundID) {
    soundPool.stop(streamMap.get(SoundID));
  }

  /**
   * Release the underlying SoundPool. The manager can't be used afterwards.
   */
  public void releaseSoundManager() {
    soundPool.release();
    soundPool = null;
  }
}
