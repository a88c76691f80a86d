/*
 * Declares a two-argument operation that combines two untyped objects into one result.
 */
package functions;

import base.Marker;

public interface BiFunction extends Marker {
	public Object combine(Object arg0, Object arg1);
}
