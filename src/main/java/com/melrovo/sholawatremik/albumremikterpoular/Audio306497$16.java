package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * Receives remote stats for one item and passes them to the activity.
 */
final class Audio306497$16 implements RemoteInfoTask.Callback {
    final Audio306497 audio;
    final AudioItem item;

    Audio306497$16(Audio306497 that, AudioItem item) {
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void onStatsReady(ListenerStats stats) {
        Audio306497.access$3300(this.audio, this.item, stats);
    }

    @Override
    public final void onFailure(String body, int retval) {
        // Only return codes -3 and -1 keep the failing body in lastBadHtml. Other codes are
        // dropped.
        if (retval == -3 || retval == -1) {
            this.audio.lastBadHtml = body;
        }
    }
}
