package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.os.AsyncTask;

/**
 * A background fetch of the information shown in the track info dialog.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
