/*
 * Shows the track-info dialog for one AudioItem when its info arrives: it closes the metadata
 * dialog, resets Audio614177's track fields, and fills title and description from the item.
 * Artist, album and year come from the loaded info, or are blank when it is null.
 */
package com.mivorio.dev794332.app960094;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio614177 audio;
	final AudioItem item;

	TrackInfoCallback(Audio614177 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(Audio614177.DIALOG_METADATA);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with only the item's own title and description.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		// Every field is filled and the flag set before showDialog(Audio614177.DIALOG_TRACK_INFO) runs.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio614177.DIALOG_TRACK_INFO);
	}
}
