/*
 * Bridges a MetadataTask's listener calls to the Audio473134 screen: a successful load passes the
 * listener stats to showTrackInfo, and any error passes ListenerStats.empty() instead.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Receives metadata results for the item. Error codes -3 and -1 (a bad status page) keep the
 * track's url in lastBadHtml, so it is not queried again. Every error still shows the basic info.
 */
final class Audio473134_TrackLoadListener implements MetadataTask.TrackListener {
    final Audio473134 owner;
    final AudioItem item;

    Audio473134_TrackLoadListener(Audio473134 context, AudioItem track) {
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
                // Only one url is kept; a later error of this kind overwrites it.
                owner.lastBadHtml = item.url;
                break;

            default:
                break;
        }
        owner.showTrackInfo(item, ListenerStats.empty());
    }
}
