/*
 * Contract for showing error or information text, optionally closing afterwards.
 */
package ch.dalnelin.privatalk.activity.message;

public interface MessageActivityDialogHandler {

    void showError(String message);
    void showInformation(String message);
    void showInformationAndClose(String message);
}
