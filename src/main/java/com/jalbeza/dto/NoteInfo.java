/*
 * Holds one verse note as four values that are set only by the constructor and have no setters, so
 * a changed note has to be built as a new instance.
 */
package com.jalbeza.dto;

/** A note written on a verse. */
public class NoteInfo {
    private int id;
    private int verseId;
    private String bibleCode;
    private String content;

    public NoteInfo(int id, int verseId, String bibleCode, String content) {
        this.id = id;
        this.verseId = verseId;
        this.bibleCode = bibleCode;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public int getVerseId() {
        return verseId;
    }

    public String getBibleCode() {
        return bibleCode;
    }

    public String getContent() {
        return content;
    }
}
