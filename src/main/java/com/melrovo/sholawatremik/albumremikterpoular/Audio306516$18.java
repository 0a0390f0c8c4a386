/*
 * Runnable that shows dialog 2 for one item with only its title and description, leaving the other
 * track-info fields blank.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306516$18
    implements Runnable
{

    Audio306516$18(Audio306516 audio306516, AudioItem audioitem)
    {
        owner = audio306516;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as a lookup with no track info.
        owner.removeDialog(3);
        Audio306516.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio306516.access$5100(owner);
        // The steps run in the same order as in the lookup listener, with the flag set before
        // access$5500 and showDialog.
        owner.showingTrackInfo = true;
        Audio306516.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio306516 owner;
    final AudioItem item;
}
