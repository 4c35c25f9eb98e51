/*
 * Shows basic info for one track: it clears the owner's track fields, fills only title and
 * description from the AudioItem, refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

final class ShowTrackInfoRunnable implements Runnable {
  ShowTrackInfoRunnable(final Audio473441 context, final AudioItem track) {
    owner = context;
    this.item = track;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.prepareTrackInfo();
    owner.trackTitle = item.title;
    // Artist, album, year and Shoutcast are set to empty strings, since no fetched metadata is
    // used on this path.
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Audio473441 owner;

  final AudioItem item;
}
