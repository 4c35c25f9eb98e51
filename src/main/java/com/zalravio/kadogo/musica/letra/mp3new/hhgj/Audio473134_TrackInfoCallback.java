/*
 * An InfoCallback, such as the one AssetMetadataTask calls from onPostExecute on the main thread,
 * that turns a tag result into the Audio473134 screen's track-info dialog.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Shows info for the item. Artist, album and year come from info, or are blank when it is
 * null.
 */
final class Audio473134_TrackInfoCallback implements InfoCallback {
    final Audio473134 owner;
    final AudioItem item;

    Audio473134_TrackInfoCallback(Audio473134 context, AudioItem track) {
        owner = context;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)  {
        // Dialog 3 is removed first, so it does not stay open under dialog 2.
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
        // Tags carry no Shoutcast value, so it is cleared together with the reset fields.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike the plain runnable, prepareTrackInfo runs here after the fields are set and the
        // views refreshed.
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
