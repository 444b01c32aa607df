package com.torvono.smr2.Cuadritos;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/** Colour filters for the viewer's filter bars; every value at 0 leaves the image as it is. */
public class ColorFilterGenerator {

	/**
	 * @param brightness 0..100, added to each channel
	 * @param contrast 0..100, stretches the channels away from middle grey
	 * @param saturation 0..100, strengthens the colours
	 * @param hue 0..360, degrees that the colours turn round the grey axis
	 */
	public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
		ColorMatrix cm = new ColorMatrix();
		cm.postConcat(hueMatrix(hue));

		ColorMatrix sat = new ColorMatrix();
		sat.setSaturation(1 + saturation / 100f);
		cm.postConcat(sat);

		float scale = 1 + contrast / 100f;
		float shift = 128 * (1 - scale) + brightness;
		cm.postConcat(new ColorMatrix(new float[] {
				scale, 0, 0, 0, shift,
				0, scale, 0, 0, shift,
				0, 0, scale, 0, shift,
				0, 0, 0, 1, 0 }));
		return new ColorMatrixColorFilter(cm);
	}

	/** Hue rotation that keeps luminance (weights 0.213, 0.715, 0.072). */
	private static ColorMatrix hueMatrix(int degrees) {
		double rad = Math.toRadians(degrees);
		float c = (float) Math.cos(rad);
		float s = (float) Math.sin(rad);
		float r = 0.213f, g = 0.715f, b = 0.072f;
		return new ColorMatrix(new float[] {
				r + c * (1 - r) - s * r, g - c * g - s * g, b - c * b + s * (1 - b), 0, 0,
				r - c * r + s * 0.143f, g + c * (1 - g) + s * 0.140f, b - c * b - s * 0.283f, 0, 0,
				r - c * r - s * (1 - r), g - c * g + s * g, b + c * (1 - b) + s * b, 0, 0,
				0, 0, 0, 1, 0 });
	}
}
