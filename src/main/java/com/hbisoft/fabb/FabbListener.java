/*
 * Callbacks for opening, closing, and presses of a main button and three numbered buttons.
 */
package com.hbisoft.fabb;

public interface FabbListener {

    void onFabbOpened();

    void onFabbClosed();

    void onFabbMainPressed();

    void onFabbActionOnePressed();

    void onFabbTwoPressed();

    void onFabbThreePressed();
}
