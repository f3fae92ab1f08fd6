package tv.valbevio.app;

import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.extractor.text.CuesWithTiming;

import com.google.common.collect.ImmutableList;

/** Listener event and cue consumer sharing one captured value. */
public final class UpdaterFactory
        implements ListenerSet.Event, Consumer {
    /**
     * An ImmutableList.Builder for accept. The wrong type throws ClassCastException.
     */
    public final Object value;

    public UpdaterFactory(AnalyticsListener.EventTime eventTime, Object value, long time) {
        this.value = value;
    }

    public UpdaterFactory(Object value) {
        this.value = value;
    }

    /**
     * Dispatching this event calls no listener method.
     */
    @Override
    public void invoke(Object listener) {
        // Nothing to notify.
    }

    /**
     * Each cue batch is appended in the order it arrives.
     */
    @Override
    public void accept(Object cues) {
        ((ImmutableList.Builder) this.value).add((CuesWithTiming) cues);
    }
}
