package com.jalbeza.dto;

/** The audio of a chapter: where it is fetched from, the local file name and its label. */
public class AudioInfo {
    private boolean hasVerse;
    private String audioUrl;
    private String fileName;
    private String audioLabel;

    public boolean isHasVerse() {
        return hasVerse;
    }

    public void setHasVerse(boolean hasVerse) {
        this.hasVerse = hasVerse;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAudioLabel() {
        return audioLabel;
    }

    public void setAudioLabel(String audioLabel) {
        this.audioLabel = audioLabel;
    }
}
