package com.brarezo.myfirstdrawings;

/**
 * Classe de rappel implémentée par une vue qui doit déclencher une action de
 * navigation
 * 
 *
 */
public interface NavigationListener {
	/**
	 * Quitte l'écran en cours
	 */
	void onBack();
	/**
	 * Sélectionne le modèle donné
	 * @param index
	 */
	void onButtonPressed(int index);
}
