/*
 * Holds one shared, mutable message string that starts empty and is set before display.
 */
package jp.gartador.printemps.beacon;

/**
 * ビーコンのお知らせの文（表示する直前に入れる）。
 */
public class BeaconStrings {

	public static String message = "";
}
