/*
 * Receives the results of a MetadataTask for one audio item and hands them to the owning
 * Audio306513. First it stores any bad HTML, then it shows the parsed track info.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class RemoteInfoCallback implements MetadataTask.MetadataCallback {
  final Audio306513 owner;
  final AudioItem audioItem;

  RemoteInfoCallback(Audio306513 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void metadataTaskResults(MetadataResult stats){
    // onError() runs before showTrackInfo(), so lastBadHtml is already updated when the info is
    // shown; a null leaves the previous value in place.
    onError(stats.getBadHtml());
    this.owner.showTrackInfo(this.audioItem, stats.getParsedResult());
  }

  private void onError(String lastHtml){
    // Only a page that is no status line keeps the returned text.
    if (lastHtml != null)
      this.owner.lastBadHtml = lastHtml;
  }
}
