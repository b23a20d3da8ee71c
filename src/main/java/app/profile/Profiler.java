/*
 * Collects named timing samples in a fixed table of 50 slots claimed in order. Because of this,
 * active slots form a prefix and every search stops at the first inactive one. beginSample finds
 * or claims a slot and stamps its start time. endSample adds the elapsed time to that slot's total
 * and credits it as child time to the most recently started sample still open. All times come from
 * GameScreen.getTime().
 */
package app.profile;

import app.game.GameScreen;

public final class Profiler {

    public static Profiler instance = new Profiler();

    private ProfileSample[] samples = new ProfileSample[50];
    private SpareSample[] spares = new SpareSample[50];

    private Profiler() {
        initSamples();
    }

    private void initSamples() {
        for (int slot = 0; slot < 50; slot++) {
            samples[slot] = new ProfileSample();
            samples[slot].active = false;
            spares[slot] = new SpareSample();
        }
        GameScreen.getTime();
    }

    /**
     * Start Sample
     *
     * @param name Name for current sample.
     */
    public final void beginSample(String name) {
        int slot = 0;
        // Scans only the active prefix. A matching name reuses its existing slot and keeps its
        // accumulated totals.
        for (; slot < 50 && samples[slot].active; slot++) {
            if (!samples[slot].name.equals(name)) {
                continue;
            }

            samples[slot].depth++;
            samples[slot].calls++;
            // The return value of GameScreen.getTime() serves as the clock for all timings.
            samples[slot].startTime = GameScreen.getTime();
            // Any depth other than 1 means the name was begun again before being ended. A warning
            // is printed and the start time is still overwritten.
            if (samples[slot].depth != 1) {
                System.out.println("profileBegin error " + samples[slot].name);
            }
            return;
        }
        // After the loop, slot is the first inactive slot, or 50 when all are active, in which
        // case the sample is dropped.
        if (slot >= 50) {
            System.out.println("Exceeded Max Available Profile Samples");
        } else {
            samples[slot].name = name;
            samples[slot].active = true;
            samples[slot].depth = 1;
            samples[slot].calls = 1;
            samples[slot].totalTime = 0;
            samples[slot].startTime = GameScreen.getTime();
            samples[slot].childTime = 0;
        }
    }

    /**
     * Stop Sample
     *
     * @param name Name for current sample.
     */
    public final void endSample(String name) {
        boolean done = false;

        for (int slot = 0; slot < 50 && samples[slot].active && !done; slot++) {
            if (!samples[slot].name.equals(name)) {
                continue;
            }

            done = true;
            int parent = -1;
            long currentTime = GameScreen.getTime();
            // Decrementing first excludes this sample from the parent search unless it is still
            // nested.
            samples[slot].depth--;
            // The parent is the open sample (depth above 0) with the latest start time. Ties go to
            // the later slot because of the >=.
            for (int s = 0; s < 50 && samples[s].active; s++) {
                if (samples[s].depth > 0) {
                    //parent time!
                    //if its the first or its start time is the most recent then its the most recent parent
                    if (parent < 0) {
                        parent = s;
                    } else if (samples[s].startTime >= samples[parent].startTime) {
                        parent = s;
                    }
                }
            }
            if (parent >= 0) {
                // Example: a sample begun at 100 ends at 160 while an outer sample is open. The
                // outer's childTime and this sample's totalTime each grow by 60.
                samples[parent].childTime += currentTime - samples[slot].startTime;
            }
            samples[slot].totalTime += currentTime - samples[slot].startTime;
        }
    }
}
