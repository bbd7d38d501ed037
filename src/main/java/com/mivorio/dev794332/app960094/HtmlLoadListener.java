package com.mivorio.dev794332.app960094;

/**
 * Receives the outcome of HtmlLoadTask on the main thread: the parsed status page, or a call to
 * onHtmlNotLoaded when the page could not be read or parsed.
 */
interface HtmlLoadListener {
    void onHtmlLoaded(LoadResult result);

    void onHtmlNotLoaded();
}
