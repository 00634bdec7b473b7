/*
 * Result of one search call: keep going, no route exists, or route found.
 */
package hr.fer.seminar;

public enum PathfinderStatus {
	CONTINUE, NO_PATH_FOUND, PATH_FOUND
}
