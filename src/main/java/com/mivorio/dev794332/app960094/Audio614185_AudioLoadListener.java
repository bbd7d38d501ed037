package com.mivorio.dev794332.app960094;

// Listener for loading an audio item
final class Audio614185_AudioLoadListener implements HtmlLoadTask.LoadListener {
	final Audio614185     owner;
	final AudioItem item;

	Audio614185_AudioLoadListener(Audio614185 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		// The result goes to the owner together with the item this listener was made for.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadFailed(final String filename, final int rc) {
		// Keep the value for result codes -3 and -1
		if (rc == -3 || rc == -1) {
			// A later failure overwrites the filename; this listener never clears it.
			owner.failedFilename = filename;
		}
	}
}
