package net;

import java.util.Random;

public final class UserAgents {

  public static String userAgent() {
    if (cached == null) {
      Random random = new Random();
      int rnd = (random.nextInt() & 2147483647) % agents.length;
      cached = agents[rnd];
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
