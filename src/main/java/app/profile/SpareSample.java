package app.profile;

/**
 * One spare slot per profile sample; Profiler allocates them alongside the samples.
 */
final class SpareSample {
}
