package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * Passes the loaded stats to the owner together with the item this callback was made for.
 */
final class RemoteInfoCallback implements RemoteInfoTask.Callback {
  final Audio306513 owner;
  final AudioItem audioItem;

  RemoteInfoCallback(Audio306513 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats){
    Audio306513.access$3300(this.owner, this.audioItem, stats);
  }

  @Override
  public final void onError(String lastHtml, int error){
    // Only error codes -3 and -1 keep the returned text.
    if (error == -3
        || error == -1)
      this.owner.lastBadHtml = lastHtml;
  }
}
