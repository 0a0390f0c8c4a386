package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio367665RemoteInfoCallback
  implements MetadataTask.MetadataCallback
{

  Audio367665RemoteInfoCallback(Audio367665 audio, AudioItem audioitem)
  {
    activity = audio;
    item = audioitem;
  }

  @Override
  public final void metadataTaskResults(MetadataResult metadataresult)
  {
    onResponse(metadataresult.getBadHtml());
    ParsedResult parsedresult = metadataresult.getParsedResult();
    activity.showTrackInfo(item, parsedresult);
  }

  final void onResponse(String s)
  {
    // Only a stream page that is no status line stores its address in lastHtml. Every other result is ignored.
    if(s == null)
      return;
    activity.lastHtml = s;
    return;
  }

  final Audio367665 activity;
  final AudioItem item;
}
