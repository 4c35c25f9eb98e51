/*
 * Runs on the owner when track info cannot be fetched: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(final Audio473441 context) {
    owner = context;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }

  final Audio473441 owner;
}
