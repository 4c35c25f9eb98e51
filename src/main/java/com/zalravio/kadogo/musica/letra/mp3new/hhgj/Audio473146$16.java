package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

final class Audio473146$16 implements MetadataTask.TrackListener {
    final Audio473146 this$0;
    final AudioItem val$track;

    Audio473146$16(Audio473146 audio1337 , AudioItem audioitem) {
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
