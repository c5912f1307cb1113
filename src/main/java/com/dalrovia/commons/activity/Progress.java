/*
 * Contract for showing and hiding a progress indicator without a message.
 */
package com.dalrovia.commons.activity;

public interface Progress {

    void showProgress();

    void hideProgress();
}
