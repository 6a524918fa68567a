package com.telvizo.variants.annotation;

import ca.mcgill.mcb.pcingola.interval.Markers;

import java.util.ArrayList;

/**
 * Keeps annotations in its own list besides the inherited markers; the serializer writes the
 * markers, annotations among them.
 */
public class Annotations extends Markers
{

	private static final long serialVersionUID = 259791388087691277L;
	boolean verbose = true;											// be verbose
	ArrayList<Annotation> annotations;

	String name = "";												// Name of this collection

	public Annotations()
	{
		annotations = new ArrayList<Annotation>();
	}

	public Annotations(String name)
	{
		super(name);
		annotations = new ArrayList<Annotation>();
	}

	public void add(Annotation annotation)
	{
		annotations.add(annotation);
		// Both collections get the same element so they stay in step.
		markers.add(annotation);
	}

	public void add(Annotations annotations)
	{
		// Copies the other collection's markers and annotations; genome, chromosome and gene
		// markers added via the marker route appear only in markers.
		markers.addAll(annotations.markers);
		this.annotations.addAll(annotations.annotations);
	}

	public static void main(String[] args)
	{

	}
}
