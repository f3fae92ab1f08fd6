package tv.valbevio.app;

import java.util.Comparator;

/** Orders the schedule's league ids: heavier leagues (leagues.json weight) first. */
final class LeagueOrder implements Comparator<String> {
    /** Equal weights tie, so a stable sort keeps their first-seen order; unknown ids weigh 0. */
    @Override public int compare(String a, String b) {
        return weight(b) - weight(a);
    }

    private static int weight(String leagueId) {
        Data.League l = (Data.League) Data.leagues.get(leagueId);
        return l == null ? 0 : l.weight;
    }
}
