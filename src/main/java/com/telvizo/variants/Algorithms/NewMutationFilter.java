/*
 * Narrows variant calls from one or more VCF files by querying the matching alignment files locus
 * by locus, then writes out only the entries that meet depth and quality thresholds. The
 * constructor takes the filter settings and the VCF list from the job arguments. PreProcess must
 * run next: it loads each VCF with its header, builds the reference and resolves the alignment and
 * .bai index paths for the analysis type. Process then groups each VCF's entries into loci, sends
 * them to a SingleSampleFileReader in batches and replaces that VCF's entry list with the reader's
 * results. write finally deduplicates a list and applies the SNP or indel thresholds for one
 * sample index.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.KnownLocus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.snppets.BaseSnppets;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.common.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Fields are filled in stages. The constructor sets parameters, filters, vfFiles, chunkSize and
 * processChunks. PreProcess fills snpList, vcfHeader, ref, dataFiles, inputFiles and indexFiles.
 * Process fills filteredVCFEntries and swaps the lists inside snpList. Calling Process or write
 * before PreProcess finds those fields null.
 */
public class NewMutationFilter implements Algorithm {
    private static Logger objLogger;
    private SureCallJobArguements parameters;
    private SnppetsFilter filters;
    private List<String> vfFiles;
    /**
     * Holds one entry list per VCF, in the same order as vfFiles, so index i in Process pairs
     * snpList.get(i) with vfFiles.get(i). After Process, each non-empty list is replaced by the
     * reader's returned entries.
     */
    private LinkedList<List<VcfEntry>> snpList;
    /**
     * Merged from every locus result in Process. With putAll, a key seen again takes the later
     * value, and the map is rebuilt on each Process call.
     */
    private HashMap<String, Integer> filteredVCFEntries;
    /**
     * Header text is keyed by the VCF path string exactly as it appears in vfFiles. write looks up
     * its file argument here, so it must be passed that same string.
     */
    private HashMap<String, String> vcfHeader;
    private int chunkSize;
    private ReferenceSequence ref;
    private AbstractSureCallDataFile dataFiles;
    /**
     * Holds the alignment paths for the analysis type. indexFiles is parallel to it: each of its
     * slots holds the absolute path of the same slot here plus .bai.
     */
    private String[] inputFiles;
    private String[] indexFiles;
    /**
     * Sets the largest number of loci sent to one reader query in Process. It is also the cutoff
     * below which all of a VCF's loci go in a single query.
     */
    private int processChunks;
    static {
        NewMutationFilter.objLogger = Logger.getLogger(NewMutationFilter.class.getName());
    }

    public HashMap<String, Integer> getFilteredVCFEntries() {
        return filteredVCFEntries;
    }

    public void setFilteredVCFEntries(HashMap<String, Integer> filteredVCFEntries) {
        this.filteredVCFEntries = filteredVCFEntries;
    }

    public LinkedList<List<VcfEntry>> getSnpList() {
        return snpList;
    }

    public void setSnpList(LinkedList<List<VcfEntry>> snpList) {
        this.snpList = snpList;
    }

    public HashMap<String, String> getVcfHeader() {
        return vcfHeader;
    }

    public void setVcfHeader(HashMap<String, String> vcfHeader) {
        this.vcfHeader = vcfHeader;
    }
    public String getInput1VcfFile() {
        return input1VcfFile;
    }

    public void setInput1VcfFile(String input1VcfFile) {
        this.input1VcfFile = input1VcfFile;
    }

    /**
     * Holds the path of the last VCF in vfFiles whose name contains input1.vcf, set during
     * PreProcess. It stays null when no path matches.
     */
    private String input1VcfFile=null;
    /**
     * The filters are built in SINGLE mode whatever analysis type PreProcess later reads from the
     * job properties.
     */
    public NewMutationFilter(final SureCallJobArguements parameters, final int chunkSize, final int processChunks) {
        this.parameters = parameters;
        this.filters = BaseSnppets.MakeSnppetFilters(parameters, "SINGLE");
        this.vfFiles = parameters.getOutputVCFList();
        this.chunkSize = chunkSize;
        this.processChunks = processChunks;
        this.vcfHeader = new HashMap<String, String>();
    }

    public List<String> getVfFiles() {
        return this.vfFiles;
    }

    public void setVfFiles(List<String> vfFiles) {
        this.vfFiles = vfFiles;
    }

    /**
     * Groups entries into loci by testing each one against the latest locus only. The first locus
     * starts 100 before the first entry (not below 0) and spans chunksize. A later entry joins the
     * latest locus when doesBelongtoLast accepts it; otherwise it opens a new locus starting 1
     * before its own start. With chunksize 1000 and a first entry at 5000, the first locus gets
     * bounds 4900 and 5900; an entry at 7000 that is not accepted opens one at 6999 and 7999. The
     * list must not be empty, because entries.get(0) is read first.
     */
    public static List<KnownLocus> AssignEntriesToCoordinates(final List<VcfEntry> entries, final int chunksize,
                                                              final String filePath) {
        int count1 = 0;
        int count2 = 0;
        List<KnownLocus> locusSet = new ArrayList<KnownLocus>();
        VcfFileIterator file = new VcfFileIterator(filePath);
        VcfEntry first = entries.get(0);
        String chr = first.getChromosomeNameOri();
        int start = first.getStart();
        int end = first.getEnd();
        start = Math.max(start - 100, 0);
        end = start + chunksize;
        int ichr = Utils.ChrAsInt(chr);
        ichr = Utils.ChrAsInt(entries.get(0).getChromosomeNameOri());
        KnownLocus firstLocus = new KnownLocus(chr, ichr, start, end);
        // Each entry is rebuilt from its text and line number against one VcfFileIterator on
        // filePath, so the loci hold these new objects rather than the caller's entries.
        VcfEntry f1 = new VcfEntry(file, first.toString(), first.getLineNum(), true);
        ++count1;
        firstLocus.addEntry(f1);
        ++count2;
        locusSet.add(firstLocus);
        // Because only the latest locus is checked, input out of chromosome and position order
        // yields extra loci instead of merging back into an earlier one.
        for (int i = 1; i < entries.size(); ++i) {
            ichr = Utils.ChrAsInt(entries.get(i).getChromosomeNameOri());
            start = entries.get(i).getStart();
            end = entries.get(i).getEnd();
            VcfEntry f2 = new VcfEntry(file, entries.get(i).toString(), entries.get(i).getLineNum(), true);
            ++count1;
            if (doesBelongtoLast(f2, locusSet)) {
                locusSet.get(locusSet.size() - 1).addEntry(f2);
                ++count2;
            }
            else {
                start = Math.max(start - 1, 0);
                KnownLocus tempLocus = new KnownLocus(f2.getChromosomeNameOri(), ichr, start, start + chunksize);
                tempLocus.addEntry(f2);
                locusSet.add(tempLocus);
                ++count2;
            }
        }
        return locusSet;
    }

    /**
     * Builds loci by chromosome and distance. A locus on a new chromosome takes its bounds from
     * that chromosome's first entry, padded by 100.
     */
    public static List<KnownLocus> MakeContiguous(final List<VcfEntry> entries, final int chunksize,
                                                  final String filePath) {
        int count2 = 0;
        List<KnownLocus> locusSet = new ArrayList<KnownLocus>();
        VcfFileIterator file = new VcfFileIterator(filePath);
        VcfEntry first = entries.get(0);
        String chr = first.getChromosomeNameOri();
        int start = first.getStart();
        int end = first.getEnd();
        // The first locus starts 100 before the first entry, not below 0, and ends at the smaller
        // of that start plus chunksize and the entry's end. For an entry at 5000 to 5000 with
        // chunksize 1000, that gives 4900 to 5000.
        int firstStart = Math.max(start - 100, 0);
        int firstEnd = Math.min(firstStart + chunksize, end);
        int ichr = Utils.ChrAsInt(chr);
        ichr = Utils.ChrAsInt(entries.get(0).getChromosomeNameOri());
        int prevChr = ichr;
        List<VcfEntry> current_entries_set = new ArrayList<VcfEntry>();
        VcfEntry f1 = new VcfEntry(file, first.toString(), first.getLineNum(), true);
        ++count2;
        current_entries_set.add(f1);
        KnownLocus _locus = new KnownLocus(chr, ichr, firstStart, firstEnd);
        _locus.setEntries(current_entries_set);
        locusSet.add(_locus);
        for (int i = 1; i < entries.size(); ++i) {
            ichr = Utils.ChrAsInt(entries.get(i).getChromosomeNameOri());
            int posStart = entries.get(i).getStart();
            int posEnd = entries.get(i).getEnd();
            VcfEntry f2 = new VcfEntry(file, entries.get(i).toString(), entries.get(i).getLineNum(), true);
            if (prevChr != ichr) {
                if (locusSet.size() > 0) {
                    KnownLocus _loc = locusSet.get(locusSet.size() - 1);
                    _loc.getEntries().addAll(current_entries_set);
                    locusSet.set(locusSet.size() - 1, _loc);
                    current_entries_set = new ArrayList<VcfEntry>();
                    ++count2;
                    current_entries_set.add(f2);
                    String _chromosomeNameOri = entries.get(i).getChromosomeNameOri();
                    // a locus on a new chromosome is padded around its first entry's position
                    _loc = new KnownLocus(_chromosomeNameOri, ichr, posStart - 100, posEnd + 100);
                    _loc.setEntries(current_entries_set);
                    locusSet.add(_loc);
                }
                else {
                    ++count2;
                    current_entries_set.add(f2);
                    String _chromosomeNameOri = entries.get(i).getChromosomeNameOri();
                    KnownLocus _loc = new KnownLocus(_chromosomeNameOri, ichr, start - 100, end + 100);
                    _loc.setEntries(current_entries_set);
                    locusSet.add(_loc);
                }
            }
            else {
                KnownLocus _loc = locusSet.get(locusSet.size() - 1);
                // A new locus opens only when the entry starts more than chunksize past the
                // current locus start. With a locus at 4900 and chunksize 1000, an entry at 6000
                // to 6000 qualifies (6000 > 5900) and gets locStart 5999 and locEnd min(6999,
                // 6001) = 6001.
                if (posStart > _loc.getStart() + chunksize) {
                    _loc.getEntries().addAll(current_entries_set);
                    locusSet.set(locusSet.size() - 1, _loc);
                    current_entries_set = new ArrayList<VcfEntry>();
                    ++count2;
                    current_entries_set.add(f2);
                    int locStart = Math.max(posStart - 1, 0);
                    int locEnd = Math.min(locStart + chunksize, posEnd + 1);
                    _loc = new KnownLocus(f2.getChromosomeNameOri(), ichr, locStart, locEnd);
                    _loc.setEntries(current_entries_set);
                    locusSet.add(_loc);
                }
                else {
                    // A nearby entry only joins the buffer; the locus bounds are not widened to
                    // reach it.
                    current_entries_set.add(f2);
                }
            }
            // prevChr tracks the chromosome number of the entry just handled, so a chromosome
            // change is detected only between consecutive entries.
            prevChr = ichr;
        }
        int total = 0;
        for (int k = 0; k < locusSet.size(); ++k) {
            total += locusSet.get(k).getEntries().size();
        }
        return locusSet;
    }

    /**
     * Requires a non-empty locusSet. Chromosomes are compared by their Utils.ChrAsInt number, and
     * only the entry's start is checked, inclusively, against the locus start and stop, so the
     * entry's end may run past the stop.
     */
    private static boolean doesBelongtoLast(final VcfEntry f1, final List<KnownLocus> locusSet) {
        KnownLocus pre = locusSet.get(locusSet.size() - 1);
        if (Utils.ChrAsInt(pre.getChr()) == Utils.ChrAsInt(f1.getChromosomeNameOri())) {
            if (f1.getStart() >= pre.getStart()) {
                if (f1.getStart() <= pre.getStop()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cuts entries into chunks and emits a chunk at a chromosome change or a jump of more
     * than chunksize. The trailing chunk is added at the end.
     */
    public static List<KnownLocus> MakeConiguousChunks(final List<VcfEntry> entries, final int chunksize,
                                                       final String filePath) {
        List<KnownLocus> locusSet = new ArrayList<KnownLocus>();
        VcfEntry cur = entries.get(0);
        String chr = cur.getChromosomeNameOri();
        int start = cur.getStart();
        int end = cur.getEnd();
        // prevChr, chr, start and end describe the open chunk. start and end come from the chunk's
        // first entry and change only when a new chunk begins.
        int prevChr = Utils.ChrAsInt(chr);
        int ichr = Utils.ChrAsInt(entries.get(0).getChromosomeNameOri());
        VcfFileIterator file = new VcfFileIterator(filePath);
        VcfEntry f1 = new VcfEntry(file, cur.toString(), cur.getLineNum(), true);
        List<VcfEntry> current_entries_set = new ArrayList<VcfEntry>();
        current_entries_set.add(f1);
        for (int i = 1; i < entries.size(); ++i) {
            ichr = Utils.ChrAsInt(entries.get(i).getChromosomeNameOri());
            if (prevChr != ichr) {
                VcfEntry f2 = new VcfEntry(file, entries.get(i).toString(), entries.get(i).getLineNum(), true);
                // At a chromosome change, the previous chromosome's locus is closed out and the
                // first entry of the new chromosome starts a new chunk.
                KnownLocus _loc = new KnownLocus(chr, prevChr, start - 100, end + 100);
                _loc.setEntries(current_entries_set);
                locusSet.add(_loc);
                start = entries.get(i).getStart();
                end = entries.get(i).getEnd();
                chr = entries.get(i).getChromosomeNameOri();
                prevChr = ichr;
                current_entries_set = new ArrayList<VcfEntry>();
                current_entries_set.add(f2);
            }
            else {
                final int posStart = entries.get(i).getStart();
                final int posEnd = entries.get(i).getEnd();
                VcfEntry f2 = new VcfEntry(file, entries.get(i).toString(), entries.get(i).getLineNum(), true);
                // The distance is measured from the end of the chunk's first entry, which sets
                // end, to this entry's end. A distant entry closes the chunk and starts the next.
                if (posEnd - end > chunksize) {
                    // A closed chunk's locus runs from 100 before its first entry's start to 100
                    // past its last entry's end, with no clamp at 0. Example with chunksize 1000:
                    // a chunk begun by an entry at 2000 to 2000 and holding one at 2500 closes
                    // when an entry ending at 3200 arrives, since 3200 minus 2000 is 1200. The
                    // locus is 1900 to 2600, and the new chunk begins at 3200.
                    int lastEnd = current_entries_set.get(current_entries_set.size() - 1).getEnd();
                    KnownLocus _loc = new KnownLocus(chr, prevChr, start - 100, lastEnd + 100);
                    _loc.setEntries(current_entries_set);
                    locusSet.add(_loc);
                    start = posStart;
                    end = posEnd;
                    current_entries_set = new ArrayList<VcfEntry>();
                }
                current_entries_set.add(f2);
            }
        }
        // Emits the last open chunk. It holds at least the entry that began it, so any non-empty
        // input yields at least one locus.
        if (!current_entries_set.isEmpty()) {
            int lastEnd = current_entries_set.get(current_entries_set.size() - 1).getEnd();
            KnownLocus _loc = new KnownLocus(chr, prevChr, start - 100, lastEnd + 100);
            _loc.setEntries(current_entries_set);
            locusSet.add(_loc);
        }
        return locusSet;
    }

    /**
     * Runs both grouping helpers over one fixed local VCF with chunk size 1000, loading the
     * entries once and passing the same path for re-parsing.
     */
    public static void main(final String[] args) {
        String outvcf = "C:\\Users\\sampleuser\\input1.vcf_back";
        VcfFileIterator outVcfIterator = new VcfFileIterator(outvcf);
        List<VcfEntry> Ovcfentries = outVcfIterator.load();
        List<KnownLocus> loci = MakeContiguous(Ovcfentries, 1000, outvcf);
        loci = AssignEntriesToCoordinates(Ovcfentries, 1000, outvcf);
    }

    @Override
    public void setParameters(IParams params) throws Exception {
        this.parameters = (SureCallJobArguements)params;
    }

    @Override
    public IParams getParameters() {
        return this.parameters;
    }

    @Override
    public boolean PreProcess() {
        if (!this.filters.isAnyFilter) {
            return false;
        }
        this.snpList = new LinkedList<List<VcfEntry>>();
        // VCFs are loaded in vfFiles order. The first missing file stops the method with false,
        // leaving snpList holding only the files read before it.
        for (String vcf : this.vfFiles) {
            if (!BamUtil.checkFile(vcf)) {
                NewMutationFilter.objLogger.error("the input VCF" + vcf + " does not exist",
                                                  new Exception("the input VCF" + vcf + " does not exist"));
                return false;
            }
            // This is a plain substring test, so any path containing input1.vcf matches, and a
            // later match replaces an earlier one.
            if (vcf.indexOf("input1.vcf")!=-1)
            {
                setInput1VcfFile(vcf);
            }
            VcfFileIterator vfi = new VcfFileIterator(vcf);
            final List<VcfEntry> entries = vfi.load();
            vcfHeader.put(vcf, vfi.getHeader());
            this.snpList.add(entries);
        }
        this.ref = null;
        try {
            // An IOException while building the reference ends preprocessing with false, and ref
            // stays null.
            this.ref = SequenceFactory.MakeReference(this.parameters);
        }
        catch (IOException e) {
            return false;
        }
        // The type comes from the ANALYSIS_TYPE job property and defaults to SINGLE, which also
        // keeps the string switch below from receiving null.
        String analysType = (String)this.parameters.getJobArguements().getJobProperties().get("ANALYSIS_TYPE");
        if (analysType == null) {
            analysType = "SINGLE";
        }
        ISureCallDataFile inFile = this.parameters.getJobArguements().getSureCallDataFile();
        try {
            this.dataFiles = (AbstractSureCallDataFile)inFile;
            // Slots 0 and 1 name the same sample file. The AIO and PAIR cases put the tumor there
            // and the normal in slot 2; FAMILY puts the child there, with mother and father in
            // slots 2 and 3. When the data file object is not the specialized class, the paths
            // come from getOutputBam of the data list entries in order.
            switch (analysType) {
                case "AIO": {
                    if (this.dataFiles instanceof AIOSureCallDataFile) {
                        this.inputFiles = new String[3];
                        this.indexFiles = new String[3];
                        this.inputFiles[0] = ((AIOSureCallDataFile)this.dataFiles).getTumorFile();
                        this.inputFiles[1] = ((AIOSureCallDataFile)this.dataFiles).getTumorFile();
                        this.inputFiles[2] = ((AIOSureCallDataFile)this.dataFiles).getNormalFile();
                        break;
                    }
                    this.inputFiles = new String[3];
                    this.indexFiles = new String[3];
                    this.inputFiles[0] = this.parameters.getOutputBam(inFile.getDataList().get(0));
                    this.inputFiles[1] = this.parameters.getOutputBam(inFile.getDataList().get(0));
                    this.inputFiles[2] = this.parameters.getOutputBam(inFile.getDataList().get(1));
                    break;
                }
                case "PAIR": {
                    if (this.dataFiles instanceof TumorSureCallDataFile) {
                        this.inputFiles = new String[3];
                        this.indexFiles = new String[3];
                        this.inputFiles[0] = ((TumorSureCallDataFile)this.dataFiles).getTumorFile();
                        this.inputFiles[1] = ((TumorSureCallDataFile)this.dataFiles).getTumorFile();
                        this.inputFiles[2] = ((TumorSureCallDataFile)this.dataFiles).getNormalFile();
                        break;
                    }
                    this.inputFiles = new String[3];
                    this.indexFiles = new String[3];
                    this.inputFiles[0] = this.parameters.getOutputBam(inFile.getDataList().get(0));
                    this.inputFiles[1] = this.parameters.getOutputBam(inFile.getDataList().get(0));
                    this.inputFiles[2] = this.parameters.getOutputBam(inFile.getDataList().get(1));
                    break;
                }
                case "FAMILY": {
                    if (this.dataFiles instanceof TrioSureCallDataFile) {
                        this.inputFiles = new String[4];
                        this.indexFiles = new String[4];
                        this.inputFiles[0] = ((TrioSureCallDataFile)this.dataFiles).getChildFilePath();
                        this.inputFiles[1] = ((TrioSureCallDataFile)this.dataFiles).getChildFilePath();
                        this.inputFiles[2] = ((TrioSureCallDataFile)this.dataFiles).getMotherFilePath();
                        this.inputFiles[3] = ((TrioSureCallDataFile)this.dataFiles).getFatherFilePath();
                        break;
                    }
                    this.inputFiles = new String[4];
                    this.indexFiles = new String[4];
                    this.inputFiles[0] = this.parameters.getOutputBam(inFile.getDataList().get(0));
                    this.inputFiles[1] = this.parameters.getOutputBam(inFile.getDataList().get(0));
                    this.inputFiles[2] = this.parameters.getOutputBam(inFile.getDataList().get(1));
                    this.inputFiles[3] = this.parameters.getOutputBam(inFile.getDataList().get(2));
                    break;
                }
                // An unaligned single sample uses the BAM produced for it, while an aligned one
                // uses the path from the job's input file.
                case "SINGLE": {
                    if (this.dataFiles instanceof UnAlignedSingleSureCallDataFile) {
                        this.inputFiles = new String[1];
                        this.indexFiles = new String[1];
                        this.inputFiles[0] = this.parameters.getOutputBam(this.dataFiles);
                        break;
                    }
                    if (this.dataFiles instanceof AlignedSingleSureCallDataFile) {
                        this.inputFiles = new String[1];
                        this.indexFiles = new String[1];
                        this.inputFiles[0] = ((AlignedSingleSureCallDataFile)this.parameters.getSureCallInputFile()).getFilePaths();
                        break;
                    }
                    break;
                }
                // Any other type string is handled the same way as SINGLE.
                default: {
                    if (this.dataFiles instanceof UnAlignedSingleSureCallDataFile) {
                        this.inputFiles = new String[1];
                        this.indexFiles = new String[1];
                        this.inputFiles[0] = this.parameters.getOutputBam(this.dataFiles);
                        break;
                    }
                    if (this.dataFiles instanceof AlignedSingleSureCallDataFile) {
                        this.inputFiles = new String[1];
                        this.indexFiles = new String[1];
                        this.inputFiles[0] = ((AlignedSingleSureCallDataFile)this.parameters.getSureCallInputFile()).getFilePaths();
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception e2) {
            NewMutationFilter.objLogger.error("problem with input file type");
            e2.printStackTrace();
            return false;
        }
        // Every alignment must exist, along with an index at its absolute path plus .bai (so
        // /data/s.bam needs /data/s.bam.bai). The first missing file returns false.
        for (int i = 0; i < this.inputFiles.length; ++i) {
            final File tmp = new File(this.inputFiles[i]);
            if (!tmp.exists()) {
                NewMutationFilter.objLogger.error("file does not exist");
                return false;
            }
            this.indexFiles[i] = tmp.getAbsolutePath() + ".bai";
            if (!new File(this.indexFiles[i]).exists()) {
                NewMutationFilter.objLogger.error("file does not exist");
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean Process() throws Exception {
        // Handles VCFs by index, pairing vfFiles.get(i) with inputFiles[i] and indexFiles[i], so
        // there must be at least as many alignment slots as VCFs. Null or empty entry lists are
        // skipped and keep their original list.
        int count = 0;
        ArrayList<AbstractSureCallDataFile> list = this.parameters.getJobArguements().getSureCallDataFile().getDataList();
        boolean unmatched = false;
        // When the job has fewer data files than VCFs, every VCF after the first uses the
        // threshold index one below its own. With 2 data files and 3 VCFs, VCF 2 is queried with
        // ifile 1, and VCFs 1 and 0 with ifile 0.
        if (list.size() < this.vfFiles.size()) {
            unmatched = true;
        }
        this.filteredVCFEntries = new HashMap<String, Integer>();
        for (int i = 0; i < this.vfFiles.size(); ++i) {
            final List<VcfEntry> entries = this.snpList.get(i);
            if (null == entries) {
                continue;
            }
            if (entries.isEmpty()) {
                continue;
            }
            List<VcfEntry> filterValues = new ArrayList<VcfEntry>();
            final HashMap<String, Integer> filteredVCFEntries = new HashMap<String, Integer>();
            // Loci here use a fixed span of 1000 and the AssignEntriesToCoordinates grouping,
            // re-parsing entries against this VCF's path.
            final List<KnownLocus> loci =  NewMutationFilter.AssignEntriesToCoordinates(entries, 1000, vfFiles.get(i));

            int ifile = i;
            if (i > 0 && unmatched) {
                ifile = i - 1;
            }
            // Fewer loci than processChunks go in one query. Otherwise they are sent in batches of
            // at most processChunks, each batch with its own reader that is closed after use.
            if (loci.size() < this.processChunks) {
                final KnownLocus[] tempLoci = new KnownLocus[loci.size()];
                final KnownLocus[] locis = loci.toArray(tempLoci);
                final SingleSampleFileReader reader = new SingleSampleFileReader(this.inputFiles[i], this.indexFiles[i],
                                                                                 this.ref,
                                                                                 this.filters);
                final KnownLocus[] results = reader.queryKnownSitesFromFiles(locis, filters, ifile);
                reader.close();
                // results[j] is read for every j below the loci count, so the returned array must
                // be at least that long and in locus order. Any filtered-entry maps are merged
                // into the local map.
                for (int j = 0; j < loci.size(); ++j) {
                    filterValues.addAll(results[j].getEntries());
                    HashMap<String, Integer> filtered = results[j].getFilteredVCFEntries();
                    if (null != filtered) {
                        filteredVCFEntries.putAll(filtered);
                    }
                }
            }
            else {
                KnownLocus[] locis = null;
                int k = 0;
                int prvk = 0;
                while (k < loci.size()) {
                    // Batch bounds are [prvk, k). With 120 loci and processChunks 50, k moves
                    // through 50, 100 and 120, so the batches cover 0 to 49, 50 to 99 and 100 to
                    // 119.
                    k = Math.min(loci.size(), prvk + this.processChunks);
                    // The batch array holds exactly the batch. For example, with prvk 0 and k 50,
                    // the array has 50 slots and slots 0 to 49 are filled.
                    locis = new KnownLocus[k - prvk];
                    // Because k never exceeds the loci count, maxOffset equals k, and both loops
                    // below cover the whole batch.
                    int maxOffset = Math.min(prvk + locis.length, loci.size());
                    for (int l = 0; l < maxOffset - prvk; ++l) {
                        locis[l] = loci.get(prvk + l);
                    }
                    final SingleSampleFileReader reader2 = new SingleSampleFileReader(this.inputFiles[i], this.indexFiles[i],
                                                                                      this.ref,
                                                                                      this.filters);
                    final KnownLocus[] results2 = null;
                    final KnownLocus[] results3 = reader2.queryKnownSitesFromFiles(locis, this.filters, ifile);
                    reader2.close();
                    for (int l = 0; l < maxOffset - prvk; ++l) {
                        filterValues.addAll(results3[l].getEntries());
                        HashMap<String, Integer> filtered2 = results3[l].getFilteredVCFEntries();
                        if (null != filtered2) {
                            filteredVCFEntries.putAll(filtered2);
                        }
                    }
                    // Advancing prvk to k is what ends the loop once k reaches the loci count.
                    prvk = k;
                }
            }
            // The VCF's list becomes the combined reader results across all batches, in locus
            // order.
            this.snpList.set(i, filterValues);
            // Each non-empty VCF's filter map is added to the field.
            this.filteredVCFEntries.putAll(filteredVCFEntries);
        }
        return true;
    }

    /**
     * Deduplicates first, which sorts the caller's list in place. Then it truncates file and
     * writes the stored header followed by the entries: SNPs go through DoesSNPPassFilter and all
     * other entries through DoesIndelPassFilter, both using threshold index ir.
     */
    public void write(List<VcfEntry> entries, String file, int ir) throws IOException {
        entries = getUnique(entries);
        final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(vcfHeader.get(file) + "\n");
        for (final VcfEntry v : entries) {
            if (v.isSnp()) {
                if (this.DoesSNPPassFilter(v, ir)) {
                    writer.write(v.toString() + "\n");
                }
            }
            else if (this.DoesIndelPassFilter(v, ir)) {
                writer.write(v.toString() + "\n");
            }
        }
        writer.close();
    }

    /**
     * When filtering is on, an entry passes only if its DP info value and its quality each reach
     * their threshold. Thresholds are taken at index ir, falling back to index 0 when ir is past
     * the array's end. With depth thresholds [10, 20], ir 1 gives 20 and ir 5 gives 10.
     */
    public boolean DoesSNPPassFilter(final VcfEntry vcfEntry, final int ir) {
        if (!this.filters.isAnyFilter) {
            return true;
        }
        if (vcfEntry.getStart() == 12645699) {
            System.out.println("DoesSNPPassFilter 12645699");
        }
        int depth = this.filters.mutationReadDepthTheshold[0];
        if (ir < this.filters.mutationReadDepthTheshold.length) {
            depth = this.filters.mutationReadDepthTheshold[ir];
        }
        // Integer.parseInt throws NumberFormatException when DP is absent or not an integer, so
        // every checked entry needs a numeric DP.
        if (Integer.parseInt(vcfEntry.getInfo("DP")) < depth) {
            return false;
        }
        int quality = this.filters.mutationQualityTheshold[0];
        if (ir < this.filters.mutationQualityTheshold.length) {
            quality = this.filters.mutationQualityTheshold[ir];
        }
        if (vcfEntry.getQuality() < quality) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same checks as for SNPs but uses the indel arrays. All entries pass when indel
     * filtering is switched off.
     */
    public boolean DoesIndelPassFilter(final VcfEntry vcfEntry, final int ir) {
        if (!this.filters.isAnyFilter) {
            return true;
        }
        if (!this.filters.isFilterIndel) {
            return true;
        }
        int depth = this.filters.indelReadDepthTheshold[0];
        if (ir < this.filters.indelReadDepthTheshold.length) {
            depth = this.filters.indelReadDepthTheshold[ir];
        }
        if (Integer.parseInt(vcfEntry.getInfo("DP")) < depth) {
            return false;
        }
        int quality = this.filters.indelQualityTheshold[0];
        if (ir < this.filters.indelQualityTheshold.length) {
            quality = this.filters.indelQualityTheshold[ir];
        }
        if (vcfEntry.getQuality() < quality) {
            return false;
        }
        return true;
    }

    /**
     * Sorts the given list in place by VcfEntry's natural order. It keeps an entry only if it
     * differs from the last kept one in chromosome, start, end or alt string (ignoring case). Only
     * neighbours are compared, so duplicates are dropped only when the sort places them together.
     * Null or empty input is returned unchanged.
     */
    private List<VcfEntry> getUnique(final List<VcfEntry> entries) {
        if (null != entries && !entries.isEmpty()) {
            final List<VcfEntry> entriesn = new ArrayList<VcfEntry>();
            Collections.sort(entries);
            VcfEntry pre = entries.get(0);
            entriesn.add(pre);
            if (entries.size() == 1) {
                return entriesn;
            }
            for (int i = 1; i < entries.size(); ++i) {
                VcfEntry vc = entries.get(i);
                if (vc.getChromosome() != pre.getChromosome() || vc.getStart() != pre.getStart() || vc.getEnd() != pre.getEnd()
                    || !vc.getAltsStr().equalsIgnoreCase(pre.getAltsStr())) {
                    entriesn.add(vc);
                    pre = vc;
                }
            }
            return entriesn;
        }
        return entries;
    }

    @Override
    public String getAlgoName() {
        return "Filter";
    }

    @Override
    public HashMap getOutputInfo() {
        return null;
    }

    @Override
    public List<String> GetOutPut() {
        // The outputs reported are the same VCF paths that were read as inputs.
        return this.vfFiles;
    }
}
