package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.widget.Toast;

final class Audio473146$19 implements Runnable {
    final Audio473146 this$0;

    Audio473146$19(Audio473146 audio1337) {
        this$0 = audio1337;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
