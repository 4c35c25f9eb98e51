/*
 * Ends a failed track-info lookup on the Audio473134 screen; as a Runnable it can be posted to the
 * main thread, where removeDialog and Toast are called.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio473134_TrackInfoErrorRunnable implements Runnable {
    final Audio473134 owner;

    Audio473134_TrackInfoErrorRunnable(Audio473134 context) {
        owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
