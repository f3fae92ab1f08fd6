/*
 * Comparator whose ordering is chosen by id: 0 sorts files oldest first, 1 newest first, 2 events
 * by descending weight, 3 by descending weight then earliest start, 4 JSON objects with homeAway
 * home first, and others events by start then id.
 */
package tv.valbevio.app;

import java.io.File;
import java.util.Comparator;

import org.json.JSONObject;

final class SortComparator implements Comparator {
	public final int id;

	public SortComparator(int id) {
		this.id = id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final int compare(Object o1, Object o2) {
		return switch (id) {
			case 0 -> compare((File) o1, (File) o2);
			case 1 -> compare((File) o1, (File) o2);
			case 2 -> compare((Event) o1, (Event) o2);
			case 3 -> compare((Event) o1, (Event) o2);
			// Each side scores 1 when home; o2 minus o1 gives -1 when only o1 is home, so o1 sorts
			// first.
			case 4 -> ("home".equals(((JSONObject) o2).optString("homeAway")) ? 1 : 0) - ("home".equals(((JSONObject) o1).optString("homeAway")) ? 1 : 0);
			default -> compare((Event) o1, (Event) o2);
		};
	}

	public final int compare(File fileA, File fileB) {
		return switch (id) {
			case 0 -> Long.compare(fileA.lastModified(), fileB.lastModified());
			default -> Long.compare(fileB.lastModified(), fileA.lastModified());
		};
	}

	public final int compare(Event eventA, Event eventB) {
		return switch (id) {
			case 3 -> {
				int order = Data.weight(eventB) - Data.weight(eventA);
				if (order != 0) yield order;
				long startA = eventA.start;
				long startB = eventB.start;
				yield startA < startB ? -1 : startA > startB ? 1 : 0;
			}
			case 2 -> Data.weight(eventB) - Data.weight(eventA);
			default -> {
				long startA = eventA.start;
				long startB = eventB.start;
				if (startA < startB) yield -1;
				if (startA > startB) yield 1;
				// Equal starts fall back to id order, so events with distinct ids never compare
				// equal.
				yield eventA.id.compareTo(eventB.id);
			}
		};
	}
}
