package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Shows info for val$track. Artist, album and year come from trackinfo, or are blank when it is
 * null.
 */
final class Audio473134$17 implements InfoCallback {
    final Audio473134 this$0;
    final AudioItem val$track;

    Audio473134$17(Audio473134 audio1337 , AudioItem audioitem) {
        this$0 = audio1337;
        val$track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)  {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$track.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }
}
