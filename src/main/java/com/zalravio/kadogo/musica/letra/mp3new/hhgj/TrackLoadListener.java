package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

final class TrackLoadListener implements MetadataTask.TrackListener {
  TrackLoadListener(final Audio473441 context, final AudioItem track) {
    owner = context;
    item = track;
  }

  /**
   * Only error codes -3 and -1 (a bad status page) keep the track's url on the owner. Every error
   * still shows the basic info.
   */
  @Override
  public final void onError(final String html, final int errorCode) {
    if (errorCode == -3 ||
        errorCode ==
            -1) {
      owner.lastBadHtml = item.url;
    }
    owner.showTrackInfo(item, ListenerStats.empty());
  }

  @Override
  public final void onLoaded(final ListenerStats info) {
    owner.showTrackInfo(item, info);
  }

  final Audio473441 owner;

  final AudioItem item;
}
