/*
 * Receives fetched TrackInfo for one AudioItem and shows it on the owner: title and description
 * come from the item, while artist, album and year come from the info, before the views and dialog
 * are refreshed.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

final class TrackInfoCallback implements InfoCallback {
  TrackInfoCallback(final Audio473441 context, final AudioItem track) {
    owner = context;
    item = track;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackTitle = item.title;
    // A null info still shows the dialog, with empty artist, album and year.
    if (info != null) {
      owner.trackArtist = info.artist;
      owner.trackAlbum = info.album;
      owner.trackYear = info.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    // Unlike ShowTrackInfoRunnable, prepareTrackInfo runs here after the fields are set and the
    // views refreshed.
    owner.prepareTrackInfo();
    owner.showDialog(2);
  }

  final Audio473441 owner;

  final AudioItem item;
}
