/*
 * Pairs a raw point with a scaled point and an outside flag, all public and mutable.
 */
package de.sellanix.TarisMobile.Obj;

import android.graphics.Point;

public class DrawPoint {

  public Point    point       = new Point();
  public Point    scaledPoint = new Point();
  public boolean  mouseOutside;

  public DrawPoint() {
    super();
  }

}
