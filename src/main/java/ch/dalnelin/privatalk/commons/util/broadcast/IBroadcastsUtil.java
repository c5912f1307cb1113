/*
 * Operations that report call and login failures to other parts of the app.
 */
package ch.dalnelin.privatalk.commons.util.broadcast;

public interface IBroadcastsUtil {

    void callDrop();

    void callFail();

    void loginFails(boolean credentialsInsteadOfEmail);
}
