package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * How the player reaches its tracks; the activities keep the type PodcastPreferences gives them.
 */
public enum PlayerType {
    STREAM
}
