/*
 * Marks a genomic interval as an annotated region and carries the key/value annotation data for
 * it, along with the list of sources it came from. When a sequence change overlaps the interval,
 * seqChangeEffect reports an ANNOTATED effect tagged with this marker's id, and otherwise returns
 * an empty result. AnnotationSerializer writes the annotations map of each annotation as its own
 * zip entry.
 */
package com.telvizo.variants.annotation;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Annotation extends Marker
{

	private static final long serialVersionUID = -6843535415295857726L;
	/**
	 * The constructor adds its source argument here. The setter can replace the whole list.
	 */
	private List<String> source = new ArrayList<String>();    // name/id of the annotation source
	private String version = "1.0";    // Version string
	/**
	 * Stays null until setAnns is called, so getAnns can return null.
	 */
	private List<String> anns = null;
	/**
	 * AnnotationSerializer writes this map with Java serialization into a zip entry named by the
	 * marker id.
	 */
	private HashMap<String, String> annotations = new HashMap<String, String>();

	public Annotation(Marker parent, int start, int end, int strand, String id, String source, String version)
	{

		super(parent, start, end, strand, id);
		this.type = ChangeEffect.EffectType.ANNOTATED;
		// The list is still empty at this point, so the constructor's source always becomes its
		// single entry.
		if (!this.source.contains(source))
		{
			this.source.add(source);
		}
		this.version = version;
	}

	@Override
	public List<ChangeEffect> seqChangeEffect(SeqChange seqChange, ChangeEffect changeEffect)
	{
		// Check coordinates
		if (!intersects(seqChange)) { return ChangeEffect.emptyResults(); }

		// Reached only for changes that intersect this interval. The effect records this marker
		// and its id as the detail.
		changeEffect.set(this, ChangeEffect.EffectType.ANNOTATED, id);
		return changeEffect.newList();
	}
	
	
	
	/**
	 * Save to a text line (to be used in text files)
	 * @param serializer
	 * @return
	 */
	public String serializeSave(AnnotationSerializer serializer) {
		// Tab-separated fields: type, this marker's serializer id, the parent's id (or -1 when
		// there is no parent), start, end, id, strand.
		String markerStr =  type + "\t" +serializer.getIdByMarker(this)+ "\t" + (parent != null ? serializer.getIdByMarker((Marker)parent) : -1 ) + "\t" + start + "\t" + end + "\t" + id + "\t" + strand;
		return markerStr;
		
	}
	
	public static void main(String[] args){}
	
	public List<String> getAnns() {
		return anns;
	}

	public void setAnns(List<String> anns) {
		this.anns = anns;
	}

	public List<String> getSource() {
		return source;
	}

	public void setSource(List<String> source) {
		this.source = source;
	}

	public HashMap<String, String> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(HashMap<String, String> annotations) {
		this.annotations = annotations;
	}
	
	
}
