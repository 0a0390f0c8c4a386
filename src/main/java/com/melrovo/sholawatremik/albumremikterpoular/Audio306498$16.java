/*
 * Passes a stream-info lookup for one item back to the activity: a failure with code -3 or -1
 * stores the returned HTML in lastBadHtml and other codes are ignored, while a result goes to
 * access$3300 together with the item.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306498$16 implements LiveStreamInfoTask.DialogListener {
    final Audio306498 activity;
    final AudioItem item;

    Audio306498$16(final Audio306498 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFailure(final String lastBadHtml, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onResult(final ParsedResult parsedResult) {
        Audio306498.access$3300(activity, this.item, parsedResult);
    }
}
