package com.telvizo.variants.annotation;

import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.interval.Gene;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.MarkerSerializer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Save annotation collections to file
 *
 */

public class AnnotationSerializer extends MarkerSerializer { 
	
	protected ZipOutputStream details;
	
	/**
	 * Save annotations
	 * @param outFileName
	 * @param detailsFileName
	 * @param annotator
	 */
	public void save(String outFileName,String detailsFileName, SureCallAnnotator annotator ) {
			
					// Genome, chromosomes and genes go in first, then the annotator's annotations,
					// so they are added in that order.
					Annotations annotations = new Annotations();
					
					add(annotations, annotator.getGenome());	// Add all gene information
					annotations.add(annotator.getAnnotations());
					save( outFileName, detailsFileName, annotations);
				
	}
	
	
	/**
	 * Save genomic data
	 * Note: This information may be too large
	 * @param annotations
	 * @param genome
	 * Adds the genome, its chromosomes and its genes to the 'annotations' marker collection
	 */
	protected void add(Annotations annotations, Genome genome) {
		annotations.add(genome);

		// Add all chromosomes
		for (Iterator chromosomeIterator = genome.iterator(); chromosomeIterator.hasNext();) {
			Chromosome chromosome = (Chromosome) chromosomeIterator.next();
			annotations.add(chromosome);
		}

		// Add all genes
		for (Iterator geneIterator = genome.getGenes().iterator(); geneIterator.hasNext();) {
			Gene gene = (Gene) geneIterator.next();
			annotations.add(gene);
		}
	}


	/**
	 * Saves to disk
	 * @param outFileName
	 * @param detailsFileName
	 * @param annotations
	 */
	public void save(String outFileName,String detailsFileName, Annotations annotations) {
		try {
			// Counters are reset so ids and line numbers start fresh for each saved pair of files.
			lineNum = 0;
			currId = 0;

			// Open file
		
			outFile = new PrintStream(new GZIPOutputStream(new FileOutputStream(outFileName)));
			// Details go to a separate zip with one entry per annotation, keyed by annotation id.
			details = new ZipOutputStream(new FileOutputStream(detailsFileName));
			// Save all markers: the genome, chromosome and gene markers get a line each, in the
			// order they were added, and the annotations also get their details entry.
			for (Marker marker : annotations.markers) {
				if (marker instanceof Annotation) {
					save((Annotation) marker);
				} else if (!idByMarker.containsKey(marker)) {
					idByMarker.put(marker, getNextId());
					outFile.print(marker.serializeSave(this) + "\n");
					lineNum++;
				}
			}

			// Both streams are closed only on success; an IOException inside the loop leaves them
			// open before being rethrown unchecked.
			outFile.close();
			details.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	
	
	/**
	 * Save one annotation as a line in the text file
	 * and its details as an entry in the zip file
	 * @param annotation
	 * @return
	 * @throws IOException
	 */
	protected int save(Annotation annotation) throws IOException {
		// Returns -1 for null, matching the parent id written when a marker has no parent.
		if (annotation == null) return -1;

		// A marker already in the map is not written again; its earlier id is returned.
		if (idByMarker.containsKey(annotation)) return idByMarker.get(annotation);

		// Save parent
		Marker parent = annotation.getParent();
		// The parent only gets an id reserved here, not a line of its own, so the child's line can
		// refer to it.
		if (!idByMarker.containsKey(parent)) {
			
			int id =getNextId();
			idByMarker.put(parent, id);
			
			
		}

		// Save this marker
		int id =getNextId();
		// The id must be registered before serializeSave, which looks it up through getIdByMarker.
		idByMarker.put(annotation, id);
		try{
			Annotation current = annotation;
		}catch(Exception e){
			e.printStackTrace();
		}
			
		
		// Save to text file 
		String line = ((Marker) annotation).serializeSave(this);
		outFile.print(line + "\n");	
		
		// Save annotation to binary file 
		details.putNextEntry(new ZipEntry(annotation.getId()));
		details.write(serialize(annotation.getAnnotations()));

		lineNum++;

		return id;
	}
	
	/**
	 * Java-serializes the object to bytes; on any failure the trace is printed and null is
	 * returned.
	 */
	public static byte[] serialize(Object obj) {
		byte[] rv =null;
	   try {
		   ByteArrayOutputStream bos = new ByteArrayOutputStream();
	       ObjectOutputStream os = new ObjectOutputStream(bos);
	       os.writeObject(obj);
	       os.flush();
	       rv = bos.toByteArray();
	       os.reset();
        } catch(Exception e) {
	        e.printStackTrace();
	    }
	    return rv;
	}
	
	public static void main(String[] args){}
	
}
