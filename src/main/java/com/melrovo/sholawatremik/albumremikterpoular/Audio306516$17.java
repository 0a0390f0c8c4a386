/*
 * Listener for a track-info lookup on one item: it fills the owner's track-info fields, then
 * removes dialog 3 and shows dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306516$17 implements TrackInfoListener {
    final Audio306516 owner;
    final AudioItem item;

    Audio306516$17(Audio306516 audio306516, AudioItem item2)
    {
        owner = audio306516;
        item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio306516.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, while the title and description always come
        // from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio306516.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio306516.access$5500(owner);
        // The showingTrackInfo flag is set before dialog 2 opens.
        owner.showDialog(2);
    }
}
