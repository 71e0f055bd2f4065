/*
 * Immutable pair of a duration and its TimeUnit, which the watchdog passes directly to Future.get.
 */
package com.fenrano;

import java.util.concurrent.TimeUnit;

public final class Timeout {

  private final long duration;
  private final TimeUnit unit;

  public Timeout(final long duration, final TimeUnit unit) {
    this.duration = duration;
    this.unit = unit;
  }

  public final long getDuration() {
    return this.duration;
  }

  public final TimeUnit getUnit() {
    return this.unit;
  }
}
