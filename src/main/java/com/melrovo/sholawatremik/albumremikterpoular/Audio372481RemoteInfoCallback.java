/*
 * Receives a MetadataTask result for one AudioItem. It records any bad HTML on the activity and
 * then passes the parsed result, with the item, to showTrackInfo.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio372481RemoteInfoCallback implements MetadataTask.MetadataCallback {
    final Audio372481 audio;
    final AudioItem item;

    Audio372481RemoteInfoCallback(final Audio372481 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void metadataTaskResults(final MetadataResult metadataResult) {
        // The bad HTML is stored before showTrackInfo runs, so the activity already holds it
        // during display. A null value leaves the earlier lastBadHtml in place.
        onError(metadataResult.getBadHtml());
        final ParsedResult listenerStats = metadataResult.getParsedResult();
        this.audio.showTrackInfo(this.item, listenerStats);
    }

    final void onError(final String lastBadHtml) {
        // Only a stream page that is no status line records lastBadHtml. Any other result is ignored.
        if (lastBadHtml == null) {
            return;
        }
        this.audio.lastBadHtml = lastBadHtml;
    }
}
