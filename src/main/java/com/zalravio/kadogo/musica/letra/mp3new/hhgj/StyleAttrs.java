package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * The attribute sets that the app's custom views read.
 */
final class StyleAttrs {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
