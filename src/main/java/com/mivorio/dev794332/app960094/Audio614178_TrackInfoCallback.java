/*
 * Fills the track info fields of Audio614178 with the tags read for an audio item, then shows the
 * track info dialog. A null result leaves artist, album and year empty; AssetInfoTask's listeners
 * pass null when the file could not be read.
 */
package com.mivorio.dev794332.app960094;

final class Audio614178_TrackInfoCallback implements TrackInfoListener
{
  final Audio614178 audio;
  final AudioItem item;

  Audio614178_TrackInfoCallback(Audio614178 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // The metadata dialog is removed before the track info dialog is shown.
    this.audio.removeDialog(Audio614178.DIALOG_METADATA);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared. Title and description come from the item, not from the tags, so they are set
    // whatever the outcome.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio614178.DIALOG_TRACK_INFO);
  }
}
