package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * Listener for one item's remote info request. It forwards statistics and keeps the last bad HTML.
 */
final class Audio372481$16 implements RemoteInfoTask.Listener {
    final Audio372481 audio;
    final AudioItem item;

    Audio372481$16(final Audio372481 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatistics(final ListenerStats listenerStats) {
        Audio372481.access$3300(this.audio, this.item, listenerStats);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 record lastBadHtml. Any other code is ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.audio.lastBadHtml = lastBadHtml;
    }
}
