/*
 * Passes a MetadataTask's results to the Audio473146 screen's showTrackInfo: loaded stats as they
 * are, or empty stats on any error. Errors -3 and -1 also store the item's url in lastBadHtml.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

final class Audio473146_TrackLoadListener implements MetadataTask.TrackListener {
    final Audio473146 owner;
    final AudioItem item;

    Audio473146_TrackLoadListener(Audio473146 context, AudioItem track) {
        owner = context;
        item = track;
    }

    @Override
    public final void onLoaded(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String response, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = item.url;
                break;

            default:
                break;
        }
        owner.showTrackInfo(item, ListenerStats.empty());
    }
}
