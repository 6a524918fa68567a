/*
 * Writes sequence records as four-line FASTQ-style text (name, bases, comment, quality) to a file
 * or an existing stream. Call open first. open(File) picks gzip, bzip2 or plain output from the
 * file extension, each behind a one-million-byte buffer. close must run to flush that buffer and
 * finish any compressed stream.
 */
package com.telvizo.mutation.entityhandlers;

import com.telvizo.mutation.entities.Sequence;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.zip.GZIPOutputStream;

import org.itadaki.bzip2.BZip2OutputStream;

public class Writer {
	private PrintStream stream;
	/**
	 * Holds the file last given to open(File); open(PrintStream) leaves it unchanged.
	 */
	private File inputFile;

	public void open(File file) throws IOException {
		String name = file.getName();
		this.inputFile = file;
		if (name.endsWith(".gz")) {
			stream = new PrintStream(new BufferedOutputStream(
					new GZIPOutputStream(new FileOutputStream(file)), 1000000));
		} else if (name.endsWith(".bz2")) {
			stream = new PrintStream(new BufferedOutputStream(
					new BZip2OutputStream(new FileOutputStream(file)), 1000000));
		} else {
			stream = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(file), 1000000));
		}
	}

	public void open(final PrintStream outStream) throws IOException {

		stream = new PrintStream(outStream);
	}

	public void close() throws IOException {
		stream.close();
	}

	/**
	 * Synchronized so that records written from several threads never interleave line by line.
	 */
	public synchronized void writeRecord(final Sequence record) {
		stream.println("@" + record.getName());
		stream.println(record.getSequence());
		stream.println("+" + record.getComment());
		stream.println(record.getQuality());
	}

	/**
	 * @return the inputFile
	 */
	public File getInputFile() {
		return inputFile;
	}

	/**
	 * @param inputFile
	 *            the inputFile to set
	 */
	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

}
