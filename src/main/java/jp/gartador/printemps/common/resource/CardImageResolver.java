/*
 * Finds a drawable resource ID by name in the app's own package, using the stored Context.
 */
package jp.gartador.printemps.common.resource;

import android.content.Context;

/**
 * カード画像の drawable を名前から引く。
 */
public class CardImageResolver {

	private final Context context;

	public CardImageResolver(Context context) {
		this.context = context;
	}

	/** 名前（"members_card_05" など）の drawable のID。無ければ 0。 */
	public int resolve(String drawableName) {
		// getIdentifier returns 0 when no drawable has that name, so check the result before use.
		return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
	}
}
