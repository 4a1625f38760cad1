package com.jalbeza.audio;

/**
 * Told when downloaded audio files were deleted, so the screen can redraw its audio rows.
 */
public interface FileDeleteListener {

    void onFileDeleted();
}
