package com.jalbeza.audio;

/**
 * Told by AudioPlayer when the track has played to its end.
 */
public interface AudioListener {

    void onAudioCompletion();
}
