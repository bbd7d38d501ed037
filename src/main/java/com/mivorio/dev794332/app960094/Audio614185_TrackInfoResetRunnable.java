package com.mivorio.dev794332.app960094;

// Shows the track info of a selected item without extra details
final class Audio614185_TrackInfoResetRunnable implements Runnable {
	final Audio614185     owner;
	final AudioItem item;

	Audio614185_TrackInfoResetRunnable(Audio614185 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio614185.DIALOG_METADATA);
		owner.resetTrackInfo();

		// Get info to be displayed
		owner.infoTitle = item.title;
		// No lookup is done here, so these four are blanked rather than left from an earlier item.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;

		owner.refreshTrackInfoViews();

		owner.trackInfoShown = true;

		owner.showDialog(Audio614185.DIALOG_TRACK_INFO);
	}
}
