/*
 * Fills the Audio473134 screen's track-info fields for an item without tags, then swaps dialog 3
 * for dialog 2. Its calls belong to an Activity, so it is meant to be posted to the main thread.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Shows info for the item with only title and description filled. prepareTrackInfo runs before
 * the fields are set.
 */
final class Audio473134_ShowTrackInfoRunnable
    implements Runnable
{

    Audio473134_ShowTrackInfoRunnable(Audio473134 context, AudioItem track)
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
        // Views are refreshed from the fields just set, before showingTrackInfo is raised and the
        // dialog opens.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio473134 owner;
    final AudioItem item;
}
