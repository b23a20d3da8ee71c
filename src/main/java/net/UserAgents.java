/*
 * Picks one user-agent string at random on the first call and returns that same string ever after.
 */
package net;

import java.util.Random;

public final class UserAgents {

  public static String userAgent() {
    if (cached == null) {
      Random random = new Random();
      // Masking clears the sign bit, so the index is never negative.
      cached = agents[(random.nextInt() & Integer.MAX_VALUE) % agents.length];
    }

    return cached;
  }

  private static String agents[] = {
    "Nokia7610",
    "NokiaN73",
    "Nokia6120c",
  };
  private static String cached = null;
}
