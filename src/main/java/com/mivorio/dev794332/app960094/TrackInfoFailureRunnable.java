/*
 * Closes the metadata dialog and shows a long toast saying the track info could not be loaded.
 */
package com.mivorio.dev794332.app960094;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Audio614177 audio;

	TrackInfoFailureRunnable(Audio614177 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio614177.DIALOG_METADATA);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
