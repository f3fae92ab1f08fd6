package tv.valbevio.app;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.text.CuesWithTiming;

import com.google.common.collect.ImmutableList;

import java.util.List;

/** Listener event, track-info factory and cue consumer sharing one
 *  captured value. */
public final class UpdaterFactory
        implements ListenerSet.Event, DefaultTrackSelector.TrackInfo.Factory, Consumer {
    /**
     * The type depends on the use: ImmutableList.Builder for accept,
     * DefaultTrackSelector.Parameters for create. The wrong type throws ClassCastException.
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

    @Override
    public List create(int rendererIndex,
                       TrackGroup group,
                       int[] support) {
        // Builds the group's track info from the stored parameters and the per-track support
        // flags.
        return DefaultTrackSelector.$r8$lambda$24MewCmMX_Ab2Adj3ZGAx2R6pEc(
                rendererIndex, group, (DefaultTrackSelector.Parameters) this.value, support);
    }
}
