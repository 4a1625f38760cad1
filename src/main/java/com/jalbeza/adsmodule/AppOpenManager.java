package com.jalbeza.adsmodule;

/**
 * The type of AdFragment's appOpenManager field, which nothing assigns or calls.
 */
public class AppOpenManager {
}
