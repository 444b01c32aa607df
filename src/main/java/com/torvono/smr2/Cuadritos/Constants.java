package com.torvono.smr2.Cuadritos;

public final class Constants {

	/** Image URLs handed to the grid under the IMAGES extra; the grid builds its own from the series. */
	public static final String[] IMAGES = new String[] {};

	private Constants() {
	}
}
