package com.mivorio.dev794332.app960094;

// Listener for the track info of a selected item
final class Audio614185_17 implements TrackInfoListener {
	final Audio614185     owner;
	final AudioItem item;

	Audio614185_17(Audio614185 par1, AudioItem par2)
	{
		owner = par1;
		item = par2;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo ti) {
		// Dialog 3 is removed before the info dialog 2 is shown.
		owner.removeDialog(3);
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

		owner.showDialog(2);
	}
}
