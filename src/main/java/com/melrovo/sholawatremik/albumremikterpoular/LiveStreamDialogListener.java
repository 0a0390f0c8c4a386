package com.melrovo.sholawatremik.albumremikterpoular;

final class LiveStreamDialogListener implements MetadataTask.MetadataCallback {
    final Audio327228 owner;
    final AudioItem item;

    LiveStreamDialogListener(Audio327228 audio327228, AudioItem audioItem) {
        this.owner = audio327228;
        this.item = audioItem;
    }

    @Override
    public final void metadataTaskResults(MetadataResult metadataResult) {
        this.owner.showTrackInfo(this.item, metadataResult.getParsedResult());
        String html = metadataResult.getBadHtml();
        // Only results with bad HTML keep it on the owner; all others are ignored.
        if (html != null) {
            this.owner.lastBadHtml = html;
        }
    }
}
