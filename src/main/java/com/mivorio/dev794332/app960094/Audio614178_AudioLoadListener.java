/*
 * Passes the result of an HTML load back to its Audio614178: a successful load shows track info
 * for the stored item, and a failure with code -3 or -1 keeps the HTML in lastBadHtml.
 */
package com.mivorio.dev794332.app960094;

final class Audio614178_AudioLoadListener implements HtmlLoadTask.LoadListener
{
  final Audio614178 audio;
  final AudioItem item;

  Audio614178_AudioLoadListener(Audio614178 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }
}
