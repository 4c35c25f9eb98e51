package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

final class TrackLoadListener implements MetadataTask.TrackListener {
  TrackLoadListener(final Audio473441 context, final AudioItem track) {
    owner = context;
    item = track;
  }

  /**
   * Only error codes -3 and -1 keep the returned HTML on the owner. Other codes are dropped.
   */
  @Override
  public final void onError(final String html, final int errorCode) {
    if (errorCode == -3 ||
        errorCode ==
            -1) {
      owner.lastBadHtml = html;
    }
  }

  @Override
  public final void onLoaded(final ListenerStats info) {
    owner.showTrackInfo(item, info);
  }

  final Audio473441 owner;

  final AudioItem item;
}
