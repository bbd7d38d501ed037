/*
 * Relays one AudioItem's HTML load result to Audio614177: success shows track info, failure types
 * -3 and -1 keep the HTML in lastBadHtml.
 */
package com.mivorio.dev794332.app960094;

final class AudioLoadListener implements HtmlLoadTask.LoadListener
{
	final Audio614177 audio;
	final AudioItem item;

	AudioLoadListener(Audio614177 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadFailed(String html, int badType) {
		switch (badType) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
