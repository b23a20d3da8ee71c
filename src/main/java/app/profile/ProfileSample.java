/*
 * Holds one named profiling slot: its nesting depth, call count and times.
 */
package app.profile;

final class ProfileSample {

    String name;
    boolean active;
    int depth;
    int calls;
    long startTime;
    long totalTime;
    long childTime;
}
