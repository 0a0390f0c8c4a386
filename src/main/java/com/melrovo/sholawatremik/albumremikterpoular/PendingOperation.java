package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * A playback waiting on the cache service. The activities only drop it with the cache connection.
 */
final class PendingOperation {
}
