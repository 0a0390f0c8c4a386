package com.melrovo.sholawatremik.albumremikterpoular;

final class LiveStreamDialogListener implements DialogListener {
    final Audio327228 owner;
    final AudioItem item;

    LiveStreamDialogListener(Audio327228 audio327228, AudioItem audioItem) {
        this.owner = audio327228;
        this.item = audioItem;
    }

    @Override
    public final void onParsed(ParsedResult parsedResult) {
        this.owner.showTrackInfo(this.item, parsedResult);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only responses with code -3 or -1 keep their HTML on the owner; all others are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
