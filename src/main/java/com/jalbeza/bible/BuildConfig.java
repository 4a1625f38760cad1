package com.jalbeza.bible;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LOCAL_LANGUAGE = "漢語";
  public static final String LOCAL_LANGUAGE_ABBR = "CN";
  public static final String LOCAL_STORAGE_PATH = "bibleChinese";
  public static final String OLD_TESTAMENT = "舊約";
  public static final String NEW_TESTAMENT = "新約";
  public static final String OLD_TESTAMENT_SECOND = "Old Testament";
  public static final String NEW_TESTAMENT_SECOND = "New Testament";
  public static final boolean HAS_TTS = Boolean.parseBoolean("true");
  public static final boolean HAS_AUDIO = Boolean.parseBoolean("true");
  public static final boolean NEED_PINYIN = Boolean.parseBoolean("true");
  public static final boolean IS_CATHOLIC = Boolean.parseBoolean("false");
  public static final boolean IS_BILINGUAL = Boolean.parseBoolean("true");
  public static final boolean IS_PAID = Boolean.parseBoolean("false");
  public static final boolean AUDIO_FREE = Boolean.parseBoolean("true");
  public static final boolean HAS_PAID = Boolean.parseBoolean("true");
  public static final String BANNER_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT";
  public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT";
  public static final String CONFIG_FILE = "bible_20260604.json";
  public static final String APPLICATION_ID = "com.jalbeza.bible.chinese";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chinese_free";
  public static final int VERSION_CODE = 92;
  public static final String VERSION_NAME = "4.7.3";
  public static final String EMAIL_SUBJECT = "[Android]Suggestions for Chinese Bible";
}
