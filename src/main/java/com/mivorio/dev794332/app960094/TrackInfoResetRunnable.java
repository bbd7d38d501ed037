/*
 * Opens the track-info dialog for an item with only its title and description, blanking artist,
 * album, year and shoutcast. It runs the same sequence TrackInfoCallback runs on null info.
 */
package com.mivorio.dev794332.app960094;

final class TrackInfoResetRunnable implements Runnable
{
	final Audio614177 audio;
	final AudioItem item;

	TrackInfoResetRunnable(Audio614177 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio614177.DIALOG_METADATA);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio614177.DIALOG_TRACK_INFO);
	}
}
