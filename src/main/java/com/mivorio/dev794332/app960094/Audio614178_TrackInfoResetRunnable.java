/*
 * Closes the metadata dialog and shows the track info dialog with only the item's title and
 * description, all tag fields empty; it does the same as Audio614178_TrackInfoCallback given a
 * null result.
 */
package com.mivorio.dev794332.app960094;

final class Audio614178_TrackInfoResetRunnable
  implements Runnable
{
  final Audio614178 audio;
  final AudioItem item;

  Audio614178_TrackInfoResetRunnable(Audio614178 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio614178.DIALOG_METADATA);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio614178.DIALOG_TRACK_INFO);
  }
}
