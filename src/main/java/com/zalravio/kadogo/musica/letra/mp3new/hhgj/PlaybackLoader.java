package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Marks a component that can hand cached tracks to playback (AudioCacheService).
 */
public interface PlaybackLoader {
}
