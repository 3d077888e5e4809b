package com.alvomex.android.browser.exedoc;

import com.alvomex.android.browser.players.TextInputPlayer;

/**
 * Calls the document makes into its hosting activity.
 */
public interface ContentCallback {
						/**
						 * Défini un effet de retournement
						 * 
						 * @param rotateY
						 * @param switchDirection
						 * @param swapSides
						 */
	public abstract void flipContent(float rotateY, boolean switchDirection, boolean swapSides);

	/**
	 * Affiche une Activité pour éditer un texte
	 * 
	 * @param txtInputPlayer
	 */
	public abstract void startTextInput(TextInputPlayer txtInputPlayer);

}
