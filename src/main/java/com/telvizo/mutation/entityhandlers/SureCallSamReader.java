/*
 * Wraps an htsjdk SamReader opened with lenient validation and returns reads from a genomic range,
 * either as a list or as a raw iterator. Constructors differ in what they open: a stream, a file,
 * a file plus index, or a URL plus index. Only the file-plus-index-with-flag constructor and the
 * copy constructor record file, index and eagerDecode, so getFile and getIndexFile return null
 * after the others. queryList and the two coordinate-object query overloads collect overlapping
 * reads and can drop reads by a barcode threshold, while the query taking a chromosome name
 * returns htsjdk's iterator directly.
 */
package com.telvizo.mutation.entityhandlers;

import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.Locus;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.WebServiceException;

public class SureCallSamReader implements Closeable {
    private File file;
    private File indexFile;
    private boolean eagerDecode;
    private SamReader internalReader;
    /**
     * The XI integer attribute must exceed this value for queryList to keep a read; any value of 0
     * or below, such as the default -1, keeps every read.
     */
    private Integer haloBarcodeFilter = -1;

    /**
     * @return the haloBarcodeFilter
     */
    public Integer getHaloBarcodeFilter() {
        return haloBarcodeFilter;
    }

    /**
     * @param haloBarcodeFilter
     *            the haloBarcodeFilter to set
     */
    public void setHaloBarcodeFilter(Integer haloBarcodeFilter) {
        this.haloBarcodeFilter = haloBarcodeFilter;
    }

    /**
     * @return the internalReader
     */
    public SamReader getInternalReader() {
        return internalReader;
    }

    /**
     * @param internalReader
     *            the internalReader to set
     */
    public void setInternalReader(SamReader internalReader) {
        this.internalReader = internalReader;
    }

    public SureCallSamReader(InputStream ip) {
        // Every constructor asks the factory for LENIENT validation, so record validation problems
        // do not stop reading.
        final SamReaderFactory factory = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, false);

        internalReader = factory.open(SamInputResource.of(ip));
    }

    public SureCallSamReader(File file) {
        final SamReaderFactory factory = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, false);
        internalReader = factory.open(file);
    }

    public SureCallSamReader(File file, ValidationStringency strategy) {
        final SamReaderFactory factory = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, false);

        internalReader = factory.open(file);
    }

    public SureCallSamReader(File file, File indexFile) {
        final SamReaderFactory factory = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, false);
        // Attaching the index is what lets queryOverlapping and query below seek to a region.
        internalReader = factory.open(SamInputResource.of(file).index(indexFile));
    }

    public SureCallSamReader(File file, File indexFile, boolean eagerDecode) throws IOException {
        // The reader is opened by the two-file constructor before the existence checks run; a
        // missing file or index then raises an IOException naming its absolute path.
        this(file, indexFile);
        this.file = file;
        this.indexFile = indexFile;
        this.eagerDecode = eagerDecode;
        if (!file.exists()) {
            throw new IOException("File" + file.getAbsolutePath() + "does not exist");
        }
        if (!indexFile.exists()) {
            throw new IOException("Index File" + indexFile.getAbsolutePath() + "does not exist");
        }
    }

    /**
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * @param file
     *            the file to set
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * @return the indexFile
     */
    public File getIndexFile() {
        return indexFile;
    }

    /**
     * @param indexFile
     *            the indexFile to set
     */
    public void setIndexFile(File indexFile) {
        this.indexFile = indexFile;
    }

    /**
     * @return the eagerDecode
     */
    public boolean isEagerDecode() {
        return eagerDecode;
    }

    /**
     * @param eagerDecode
     *            the eagerDecode to set
     */
    public void setEagerDecode(boolean eagerDecode) {
        this.eagerDecode = eagerDecode;
    }

    public SureCallSamReader(SureCallSamReader reader) throws IOException {
        // Opens a new reader over the same file and index rather than sharing the source's reader;
        // the source must have recorded both files, as the file-plus-index-with-flag constructor
        // does.
        this(reader.getFile(), reader.getIndexFile());
        this.file = reader.getFile();
        this.indexFile = reader.getIndexFile();
        this.eagerDecode = reader.isEagerDecode();
        if (!file.exists()) {
            throw new IOException("File" + file.getAbsolutePath() + "does not exist");
        }
        if (!indexFile.exists()) {
            throw new IOException("Index File" + indexFile.getAbsolutePath() + "does not exist");
        }
    }

    public SureCallSamReader(URL url, File indexFile, boolean eagerDecode) {

        final SamReaderFactory factory = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, false);

        internalReader = factory.open(SamInputResource.of(url).index(indexFile));
    }

    public List<SAMRecord> queryList(String chr, int start, int stop, boolean eagerDecode) {
        try {
            if (chr.equalsIgnoreCase("chr1")) {
                if (start < 2441358 && stop > 2441358) {
                    // no action for this region
                }
            }
            // Returns reads that overlap start..stop on chr, not only those wholly inside it.
            SAMRecordIterator i = internalReader.queryOverlapping(chr, start, stop);

            List<SAMRecord> list = new ArrayList<SAMRecord>();

            while (i.hasNext()) {
                // Example with a threshold of 2: a read with XI 3 is kept, and a read with XI 2 or
                // 1 is dropped.
                if (haloBarcodeFilter > 0) {
                    // keep only reads whose XI attribute exceeds the barcode filter
                    final SAMRecord record = i.next();
                    boolean keepRecord = true;
                    try {
                        // A read without XI yields a null Integer, whose unboxing to int throws;
                        // the catch below then drops that read.
                        final int indexOfBarcode = record.getIntegerAttribute("XI");
                        if (indexOfBarcode > haloBarcodeFilter) {
                            keepRecord = true;
                        } else {
                            keepRecord = false;
                        }
                    } catch (final Exception e) {
                        keepRecord = false;
                    }
                    if (keepRecord)
                        list.add(record);
                } else {
                    list.add(i.next());
                }

            }
            // htsjdk allows one open iterator per reader, so it is closed before the next query
            // can run.
            i.close();
            return list;
        } catch (Exception e) {
            // Any failure is printed and null returned, so callers must check for null as well as
            // an empty list.
            e.printStackTrace();
            return null;
        }
    }

    public List<SAMRecord> query(GenomicCoordinates location, boolean eagerDecode) {
        return queryList(location.getChr(), location.getStart(), location.getStop(), eagerDecode);
    }

    public List<SAMRecord> query(Locus location, boolean eagerDecode) {
        return queryList(location.getChr(), location.getStart(), location.getStop(), eagerDecode);
    }

    public static void main(String[] args) {
    }

    @Override
    public void close() throws WebServiceException {
        try {
            if (internalReader != null) {
                internalReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public SAMRecordIterator query(String chr, int start, int stop, boolean eagerDecode) {
        // The last argument is htsjdk's contained flag: true yields only reads wholly within the
        // range, false yields those overlapping it; the caller must close the returned iterator.
        return internalReader.query(chr, start, stop, eagerDecode);
    }

}
