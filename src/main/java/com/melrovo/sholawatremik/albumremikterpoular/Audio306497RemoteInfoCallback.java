package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * Receives remote stats for one item and passes them to the activity.
 */
final class Audio306497RemoteInfoCallback implements MetadataTask.MetadataCallback {
    final Audio306497 audio;
    final AudioItem item;

    Audio306497RemoteInfoCallback(Audio306497 that, AudioItem item) {
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void metadataTaskResults(MetadataResult result) {
        // Only a server that answered with a page that is no status line leaves the stream URL in
        // lastBadHtml. Other outcomes leave it unchanged.
        if (result.getBadHtml() != null) {
            this.audio.lastBadHtml = result.getBadHtml();
        }
        this.audio.showTrackInfo(this.item, result.getParsedResult());
    }
}
