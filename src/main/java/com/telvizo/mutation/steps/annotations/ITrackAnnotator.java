package com.telvizo.mutation.steps.annotations;

/**
 * Annotates items from a track (a file of regions with columns). While filtering, it answers
 * whether an item falls in the track; with intersect on, an item counts when it overlaps a track
 * region, else only when it lies within one.
 */
public interface ITrackAnnotator<T> {

	void setIsFiltering(boolean isFiltering);

	void setIsIntersect(boolean isIntersect);

	/**
	 * Values of the track's columns for the item, or null (or empty) when the item is not in the
	 * track.
	 */
	String[] getAnnotations(T item);

	String[] getAnnotatedColumns();
}
