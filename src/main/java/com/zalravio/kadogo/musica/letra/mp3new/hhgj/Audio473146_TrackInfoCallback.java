/*
 * Turns a tag result into the Audio473146 screen's track-info dialog: title and description from
 * the item, artist, album and year from info or blank when it is null, with prepareTrackInfo
 * called after the views are refreshed.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

final class Audio473146_TrackInfoCallback implements InfoCallback {
    final Audio473146 owner;
    final AudioItem item;

    Audio473146_TrackInfoCallback(Audio473146 context, AudioItem track) {
        owner = context;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)  {
        // Dialog 3 goes away before dialog 2 opens.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
