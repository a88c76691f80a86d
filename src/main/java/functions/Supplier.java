package functions;

import base.Marker;

/**
 * Represents a supplier of results.
 *
 */
public interface Supplier extends Marker {

	/**
	 * Gets a result.
	 *
	 * @return a result
	 */
	Object get();

}
