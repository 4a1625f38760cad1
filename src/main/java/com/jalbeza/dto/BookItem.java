package com.jalbeza.dto;

import android.content.Context;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One row of the drawer catalog: a testament group, a book, a chapter grid or a Bible version.
 * A Bible version also carries its entry of the config file (BuildConfig.CONFIG_FILE).
 */
public class BookItem {
    private int id;
    private int chapters;
    private String name;
    private int itemType;
    private boolean expanded;
    private JSONObject config = new JSONObject();

    public BookItem() {
    }

    public BookItem(BookItem item) {
        id = item.id;
        chapters = item.chapters;
        name = item.name;
        itemType = item.itemType;
        expanded = item.expanded;
        config = item.config;
    }

    public BookItem(JSONObject config) {
        this.config = config;
        name = config.getAsString("name");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChapters() {
        return chapters;
    }

    public void setChapters(int chapters) {
        this.chapters = chapters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** 1 when the text runs right to left. */
    public int getIsRTL() {
        return getInt("rtl");
    }

    public String getBibleCode() {
        return config.getAsString("code");
    }

    public String getFullName() {
        return config.getAsString("fullName");
    }

    public String getDbName() {
        return config.getAsString("dbName");
    }

    /** 0 when the database ships with the app, 1 when it is downloaded. */
    public int getDownload() {
        return getInt("download");
    }

    public int getStartBookId() {
        return getInt("startBookId");
    }

    /** 0 both testaments, 1 the Old only, 2 the New only. */
    public int getTestament() {
        return getInt("testament");
    }

    public String getTableName(Context context) {
        return config.getAsString("tableName");
    }

    public String getColumn() {
        return config.getAsString("column");
    }

    public String getOrderBy() {
        return config.getAsString("orderBy");
    }

    public boolean isHasDict() {
        return getInt("hasDict") == 1;
    }

    /** The text-to-speech locale, such as "zh-TW"; null when the Bible is not read aloud. */
    public String getLocale() {
        return config.getAsString("locale");
    }

    /** Audio tracks: {code, name, url}, where url names an AudioLink get&lt;url&gt;Audio method. */
    public JSONArray getAudioArray() {
        return (JSONArray) config.get("audio");
    }

    public String getAudioUrl() {
        return config.getAsString("audioUrl");
    }

    /** Options shown in the version's settings: {name, type, default, code}. */
    public JSONArray getOtherArray() {
        return (JSONArray) config.get("other");
    }

    private int getInt(String key) {
        Number number = config.getAsNumber(key);
        return number == null ? 0 : number.intValue();
    }
}
