package com.jalbeza.dto;

/** A footnote of a chapter: its marker in the text and its content. */
public class CommentInfo {
    public String marker;
    public String content;
}
