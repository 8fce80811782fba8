package app.brisaria.android.profiling;

import java.util.HashMap;
import java.util.Map;

/**
 * Named event counters, each with an accumulated duration, used to derive events per second.
 */
public class Profiler {

    private Map<String , ProfileData> profiles;

    /**
     * Shared instance. The constructor is also public, and every separate instance keeps its own
     * map.
     */
    private static final Profiler profiler = new Profiler();

    public Profiler() {
        profiles = new HashMap<>();
    }

    public static Profiler getInstance() {
        return profiler;
    }

    /**
     * Update entry with number of events. The method will automatically estimate the amount of time
     * passed since this method was last called and use it to record the average events happened per
     * second.
     *
     * @param name name of the entry to be updated.
     * @param events the number of events that happened
     */
    public void update(String name, int events) {
        fetchData(name).update(events);
    }

    /**
     * Update entry with the given amount of events and time in ms passed since the last call.
     *
     * @param name name of the entry to be updated
     * @param events number of events that happened since last call
     * @param ms time passed in ms since last call
     */
    public void update(String name, int events, int ms) {
        fetchData(name).update(events, ms);
    }

    /**
     * Get entry of given name from the map.
     *
     * @param name name of the entry being looked for
     * @return the entry found
     */
    private ProfileData fetchData(String name) {
        // Creates the entry on first use, so update calls never see a missing entry.
        ProfileData data = profiles.get(name);
        if (data == null) {
            data = new ProfileData(name);
            profiles.put(name, data);
        }
        return data;
    }

    /**
     * Get estimated average events per second for entry of given name.
     *
     * @param name name of the entry to be queried
     * @return the estimated average events
     */
    public float getEventsPerSecond(String name) {
        ProfileData data = profiles.get(name);
        if (data == null) {
            return 0;
        }
        // For example, 30 events over 1500 ms give 20 per second. With duration 0, such as after a
        // single timed update(), float division gives Infinity, or NaN when events is also 0.
        return data.events / (data.duration / 1000f);
    }

    /** Clear information of entry of given name.
     *
     * @param name name of the entry to be cleared.
     */
    public void clear(String name) {
        ProfileData data = profiles.get(name);
        if (data != null) {
            // Resets the counters but keeps the entry in the map.
            data.clear();
        }
    }

    /**
     * Get number of events for entry of given name.
     *
     * @param name name of the entry to be queried
     * @return the number of events, or 0 if there is no such entry
     */
    public int getEvents(String name) {
        ProfileData data = profiles.get(name);
        if (data == null) {
            return 0;
        } else {
            return data.events;
        }
    }

    public class ProfileData {
        private final String name;
        private int events;
        private long duration;
        private long lastUpdate;

        public ProfileData(String name) {
            this.name = name;
        }

        public void clear() {
            events = 0;
            duration = 0;
            lastUpdate = 0;
        }

        public void update(int events) {
            this.events += events;
            long now = System.currentTimeMillis();
            // lastUpdate 0 means no earlier call. The first call counts its events but adds no
            // time.
            if (lastUpdate > 0) {
                duration += now - lastUpdate;
            }
            lastUpdate = now;
        }

        /**
         * Does not touch lastUpdate. If the two update forms are mixed, the next timed update()
         * still measures from the last update(events) call.
         */
        public void update(int events, int ms) {
            this.events += events;
            duration += ms;
        }
    }
}
