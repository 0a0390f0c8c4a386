package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio367665$16
  implements TrackInfoFetcher.DialogListener
{

  Audio367665$16(Audio367665 audio, AudioItem audioitem)
  {
    activity = audio;
    item = audioitem;
  }

  @Override
  public final void onResult(ParsedResult parsedresult)
  {
    activity.showTrackInfo(item, parsedresult);
  }

  @Override
  public final void onResponse(String s, int i)
  {
    // Only response codes -3 and -1 store the text in lastHtml. Every other code is ignored.
    if(i != -3 && i != -1)
      return;
    activity.lastHtml = s;
    return;
  }

  final Audio367665 activity;
  final AudioItem item;
}
