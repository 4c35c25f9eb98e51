/*
 * Fills the Audio473146 screen's track-info fields for an item without tags: title and description
 * come from the item, the rest stay blank, and prepareTrackInfo runs before they are set. Dialog 3
 * is removed and dialog 2 shown.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

final class Audio473146_ShowTrackInfoRunnable
    implements Runnable
{

    Audio473146_ShowTrackInfoRunnable(Audio473146 context, AudioItem track)
    {
        owner = context;
        item = track;
    }

    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio473146 owner;
    final AudioItem item;
}
