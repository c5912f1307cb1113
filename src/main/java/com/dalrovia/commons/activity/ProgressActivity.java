/*
 * Progress indicator contract with messages, including a toggle that takes the wanted visibility.
 */
package com.dalrovia.commons.activity;

public interface ProgressActivity {

    void showProgress(String message);

    void hideProgress(String message);

    void toggleProgress(boolean show, String message);
}
