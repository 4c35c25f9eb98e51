package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Receives metadata results for val$track. Error codes -3 and -1 (a bad status page) keep the
 * track's url in lastBadHtml, so it is not queried again. Every error still shows the basic info.
 */
final class Audio473134$16 implements MetadataTask.TrackListener {
    final Audio473134 this$0;
    final AudioItem val$track;

    Audio473134$16(Audio473134 audio1337 , AudioItem audioitem) {
        this$0 = audio1337;
        val$track = audioitem;
    }

    @Override
    public final void onLoaded(ListenerStats listenerstats) {
        this$0.showTrackInfo(val$track, listenerstats);
    }

    @Override
    public final void onError(String response, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = val$track.url;
                break;

            default:
                break;
        }
        this$0.showTrackInfo(val$track, ListenerStats.empty());
    }
}
