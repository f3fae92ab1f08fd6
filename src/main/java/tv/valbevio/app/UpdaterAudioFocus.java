package tv.valbevio.app;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Holder for the API 26 AudioFocusRequest calls. */
public abstract class UpdaterAudioFocus {

    /** Fresh AudioFocusRequest builder for the given focus gain. */
    public static AudioFocusRequest.Builder newFocusRequestBuilder(int gainType) {
        // gainType is one of the AudioManager AUDIOFOCUS_GAIN constants.
        return new AudioFocusRequest.Builder(gainType);
    }

    /** Opts out of pausing on duck; the system lowers the volume instead. */
    public static AudioFocusRequest.Builder disablePauseWhenDucked(AudioFocusRequest.Builder builder) {
        // With false, the system may lower this app's volume on duck instead of expecting the app
        // to pause.
        return builder.setWillPauseWhenDucked(false);
    }

    /** Builder seeded from an existing request. */
    public static AudioFocusRequest.Builder copyFocusRequestBuilder(AudioFocusRequest request) {
        // Starts from all of the request's settings, so one can change without restating the rest.
        return new AudioFocusRequest.Builder(request);
    }

    /** Does nothing. */
    public static void noOp() {
    }

    /** Hands focus back via the API 26 request form. */
    public static void abandonAudioFocus(AudioManager manager, AudioFocusRequest request) {
        // Focus is only released when this is the same request that gained it.
        manager.abandonAudioFocusRequest(request);
    }
}
