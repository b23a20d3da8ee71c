package app.profile;

import app.game.GameScreen;

/**
 * Slots fill from the front and are never freed, so every scan stops at the first inactive slot.
 */
public final class Profiler {

    public static Profiler instance = new Profiler();

    private ProfileSample[] samples = new ProfileSample[50];
    private SpareSample[] spares = new SpareSample[50];

    private Profiler() {
        initSamples();
    }

    private void initSamples() {
        for (int count = 0; count < 50; count++) {
            samples[count] = new ProfileSample();
            samples[count].active = false;
            spares[count] = new SpareSample();
        }
        // The return value is discarded here.
        GameScreen.getTime();
    }

    /**
     * Start Sample
     *
     * @param name Name for current sample.
     */
    public final void beginSample(String name) {
        int count = 0;
        // Reuses the slot already holding this name, if there is one.
        for (; count < 50 && samples[count].active; count++) {
            if (!samples[count].name.equals(name)) {
                continue;
            }

            samples[count].depth++;
            samples[count].calls++;
            // The return value of GameScreen.getTime() serves as the clock for all timings.
            samples[count].startTime = GameScreen.getTime();
            // Depth above 1 means the same name began again before ending, and its start time is
            // overwritten.
            if (samples[count].depth != 1) {
                System.out.println("profileBegin error " + samples[count].name);
            }
            return;
        }
        // All 50 slots hold other names, so this sample goes untracked.
        if (count >= 50) {
            System.out.println("Exceeded Max Available Profile Samples");
        } else {
            samples[count].name = name;
            samples[count].active = true;
            samples[count].depth = 1;
            samples[count].calls = 1;
            samples[count].totalTime = 0;
            samples[count].startTime = GameScreen.getTime();
            samples[count].childTime = 0;
        }
    }

    /**
     * Stop Sample
     *
     * @param name Name for current sample.
     */
    public final void endSample(String name) {
        boolean done = false;

        // An unknown name changes nothing.
        for (int count = 0; count < 50 && samples[count].active && !done; count++) {
            if (!samples[count].name.equals(name)) {
                continue;
            }

            done = true;
            int parent = -1;
            long currentTime = GameScreen.getTime();
            // Decrementing first keeps a sample closing to depth 0 from being its own parent.
            samples[count].depth--;
            // Parent is the still-open sample started most recently; ties go to the later slot.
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
                // Example: A starts at 100, B at 130, B ends at 150; B totalTime gains 20 and A
                // childTime gains 20.
                samples[parent].childTime += currentTime - samples[count].startTime;
            }
            samples[count].totalTime += currentTime - samples[count].startTime;
        }
    }
}
