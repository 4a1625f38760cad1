/*
 * Carries a verse's position and Bible code, fixed by the constructor, plus public text, note,
 * image and audio fields that callers fill in and change directly.
 */
package com.jalbeza.dto;

/** A verse of a chapter as the page and the players use it. */
public class VerseInfo implements Cloneable {
    public int bookId;
    public int chapterId;
    public int verseId;
    public String bibleCode;
    public String content;
    public int noteId;
    public String noteContent;
    public String imageUrl;
    public String audioUrl;

    public VerseInfo(int bookId, int chapterId, int verseId, String bibleCode) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.verseId = verseId;
        this.bibleCode = bibleCode;
    }

    /**
     * Object.clone copies each field as it is, and every field is an int or a String, so a copy's
     * fields can be reassigned without touching the original. Since the class implements
     * Cloneable, the catch cannot be reached.
     */
    @Override
    public VerseInfo clone() {
        try {
            return (VerseInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
