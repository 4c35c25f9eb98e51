package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio473134$19 implements Runnable {
    final Audio473134 this$0;

    Audio473134$19(Audio473134 audio1337) {
        this$0 = audio1337;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
