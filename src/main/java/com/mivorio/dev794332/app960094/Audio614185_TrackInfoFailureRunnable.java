package com.mivorio.dev794332.app960094;

import android.widget.Toast;

//	Handles errors getting track info
final class Audio614185_TrackInfoFailureRunnable implements Runnable {
	final Audio614185     owner;

	Audio614185_TrackInfoFailureRunnable(Audio614185 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio614185.DIALOG_METADATA);
		// Only the metadata dialog is removed on failure; no info dialog follows.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
