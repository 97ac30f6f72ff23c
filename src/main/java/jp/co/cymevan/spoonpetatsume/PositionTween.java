/*
 * Coordinates are stored multiplied by scale (1000), and getX and getY divide the interpolated raw
 * values back down. A move sets start, end and a duration in steps, step or advance moves elapsed,
 * and the getters interpolate linearly or, when curveMode is 1, along a quadratic curve through
 * ctrl. While duration is 0 the tween is idle and reports its start point.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;

/** Animates an integer position with linear or quadratic-bezier movement. */
public final class PositionTween {
  int scale;
  int startX;
  int startY;
  int endX;
  int endY;
  int ctrlX;
  int ctrlY;
  int curveMode;
  int elapsed;
  int duration;
  int direction;

  public PositionTween() {
    reset();
  }

  /**
   * Bezier at t out of total: ((total-t)²·start + 2(total-t)t·control + t²·end) / total². For
   * example, start 0, control 1000, end 2000, t 5 and total 10 give (0 + 50000 + 50000) / 100 =
   * 1000.
   */
  private static int quadraticPoint(int start, int control, int end, int t, int total) {
    int inverseT = total - t;
    long value = (long) start * (inverseT * inverseT)
        + (long) control * (inverseT * 2 * t)
        + (long) (t * t) * end;
    return (int) (value / total / total);
  }

  /**
   * Leaves duration, elapsed, curveMode and direction unchanged.
   */
  public final void reset() {
    scale = 1000;
    startX = 0;
    startY = 0;
    endX = 0;
    endY = 0;
  }

  public final void advance(int frames) {
    for (int i = 0; i < frames; i++) {
      step();
    }
  }

  public final void setPosition(int x, int y) {
    startX = scale * x;
    startY = scale * y;
    duration = 0;
  }

  public final void moveTo(int x, int y, int duration) {
    // The current point is read before elapsed is reset, so the new move starts where the tween is
    // now.
    int currentX = getX();
    int currentY = getY();
    elapsed = 0;
    curveMode = 0;
    this.startX = currentX * scale;
    this.startY = scale * currentY;
    endX = scale * x;
    endY = scale * y;
    this.duration = duration;
  }

  public final void moveBetween(int startX, int startY, int endX, int endY, int speed) {
    elapsed = 0;
    curveMode = 0;
    this.startX = scale * startX;
    this.startY = scale * startY;
    this.endX = scale * endX;
    this.endY = scale * endY;
    // Steps are the scaled distance divided by the scaled speed; for example, (0,0) to (30,40) at
    // speed 5 gives 50000 / 5000 = 10.
    duration = (int) (CommonUtils.distance((double) this.startX, (double) this.startY,
        (double) this.endX, (double) this.endY)
        / (scale * speed));
  }

  public final void moveAtSpeed(int endX, int endY, int speed) {
    moveBetween(getX(), getY(), endX, endY, speed);
  }

  public final boolean isMoving() {
    return duration > 0;
  }

  public final boolean isFinished() {
    return !isMoving() || elapsed == duration;
  }

  public final void step() {
    // A negative direction wraps elapsed through CommonUtils.wrapAdd; otherwise it is clamped to
    // 0..duration.
    if (direction < 0) {
      elapsed = CommonUtils.wrapAdd(elapsed, duration, 1);
    } else {
      elapsed = CommonUtils.clampShiftedInt(elapsed, 0, duration, 1);
    }
  }

  public final int getX() {
    return getRawX() / scale;
  }

  public final int getRawX() {
    if (!isMoving()) {
      return startX;
    }
    switch (curveMode) {
      case 1:
        return quadraticPoint(startX, ctrlX, endX, elapsed, duration);
      default:
        // For example, startX 0, endX 100000, elapsed 3 and duration 10 give 30000, so getX
        // returns 30; the long product keeps the multiplication from overflowing an int.
        return startX + (int) (((long) (endX - startX) * elapsed) / duration);
    }
  }

  public final int getY() {
    return getRawY() / scale;
  }

  public final int getRawY() {
    if (!isMoving()) {
      return startY;
    }
    switch (curveMode) {
      case 1:
        return quadraticPoint(startY, ctrlY, endY, elapsed, duration);
      default:
        return startY + (int) (((long) (endY - startY) * elapsed) / duration);
    }
  }

  public final int getDeltaX() {
    return !isMoving() ? 0 : endX - startX;
  }
}
