package ch.dalnelin.privatalk.commons.audio;

public interface AudioMessagingCallback {

    /**
     * Events from the audio singleton, delivered to every subscriber that is still reachable.
     */
    void onKill();

    void onMessageSent();

    void onPauseToggled(boolean paused);

    void onPlayingCompleted();

    void onPlayingError(String error);

    void onRecordingError(String error);

    void onSendingError(String error);
}
