/*
 * Iterator-style source of Sequence records tied to a named file.
 */
package com.telvizo.mutation.entities;

import java.io.File;

public interface DoNotUseSequenceFile {
	
	boolean hasNext();
	Sequence next() throws Exception;
	String name();
	File getFile();

}
