package com.mivorio.dev794332.app960094;

/**
 * Handles the outcome of an HtmlLoadTask for one track.
 */
final class Audio614178_16 implements HtmlLoadTask.LoadListener
{
  final Audio614178 this$0;
  final AudioItem val$item;

  Audio614178_16(Audio614178 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    // Only these two error codes keep the HTML in lastBadHtml; all other errors are dropped.
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }
}
