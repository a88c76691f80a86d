/*
 * Declares a one-argument operation that maps one untyped object to a result.
 */
package functions;

import base.Marker;

public interface Function extends Marker {
	public Object apply(Object arg0);
}
