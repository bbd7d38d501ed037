package com.mivorio.dev794332.app960094;

import android.widget.Toast;

//	Handles errors getting track info
final class Audio614185_19 implements Runnable {
	final Audio614185     owner;

	Audio614185_19(Audio614185 par1)
	{
		owner = par1;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Only dialog 3 is removed on failure; no info dialog follows.
		final Toast t 	= Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
