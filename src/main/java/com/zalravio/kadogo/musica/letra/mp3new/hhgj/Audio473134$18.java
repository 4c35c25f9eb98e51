package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Shows info for val$track with only title and description filled. prepareTrackInfo runs before
 * the fields are set.
 */
final class Audio473134$18
    implements Runnable
{

    Audio473134$18(Audio473134 audio1337, AudioItem audioitem)
    {
        this$0 = audio1337;
        val$track = audioitem;
    }

    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio473134 this$0;
    final AudioItem val$track;
}
