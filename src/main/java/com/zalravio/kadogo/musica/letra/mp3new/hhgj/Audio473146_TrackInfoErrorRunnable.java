/*
 * Removes dialog 3 of the Audio473146 screen and shows a long toast that track info is
 * unavailable; post it to the main thread.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.widget.Toast;

final class Audio473146_TrackInfoErrorRunnable implements Runnable {
    final Audio473146 owner;

    Audio473146_TrackInfoErrorRunnable(Audio473146 context) {
        owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
