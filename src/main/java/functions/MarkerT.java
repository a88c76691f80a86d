/*
 * Declares an empty interface that extends Marker and adds no methods.
 */
package functions;

import base.Marker;

public interface MarkerT extends Marker {
}
