package base;

/**
 * Common super-interface of the functions.* interfaces; it declares nothing.
 */
public interface Marker {
}
