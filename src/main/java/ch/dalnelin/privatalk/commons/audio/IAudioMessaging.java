/*
 * Declares the contract for the shared audio-message player and recorder; AudioMessagingService
 * reads isPlaying and isRecording through it to decide whether to show its notification.
 */
package ch.dalnelin.privatalk.commons.audio;

import java.io.File;

public interface IAudioMessaging {

    void kill();

    void stopPlaying() throws IllegalStateException;

    void sendAudioMessage();

    /**
     * Takes the same activity class and icon pair that AudioMessagingService.launch takes.
     */
    void startPlaying(Class clazz, int notificationIcon, File pathToAudio) throws IllegalStateException;

    void togglePausePlaying() throws IllegalStateException;

    void startRecording(Class clazz, int notificationIcon, long chatId) throws IllegalStateException;

    File stopRecording() throws IllegalStateException;

    void subscribe(AudioMessagingCallback subscriber);

    void unSubscribe(AudioMessagingCallback subscriber);

    boolean isRecording();

    boolean isSending();

    boolean isPlaying();

    boolean isPaused();

    File getInput();

    File getOutput();

    long getChatId();
}
