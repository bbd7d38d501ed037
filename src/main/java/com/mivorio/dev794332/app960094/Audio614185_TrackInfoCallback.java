package com.mivorio.dev794332.app960094;

// Listener for the track info of a selected item
final class Audio614185_TrackInfoCallback implements TrackInfoListener {
	final Audio614185     owner;
	final AudioItem item;

	Audio614185_TrackInfoCallback(Audio614185 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo ti) {
		// The metadata dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio614185.DIALOG_METADATA);
		owner.resetTrackInfo();

		owner.infoTitle = item.title;
		if (ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoGenre = ti.genre;
		} else {
			// Without track info these are blanked, so values from an earlier item don't show.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// Comment is always empty here, even when track info arrives.
		owner.infoComment = "";
		owner.infoDescription = item.description;

		owner.refreshTrackInfoViews();

		owner.trackInfoShown = true;

		owner.showDialog(Audio614185.DIALOG_TRACK_INFO);
	}
}
