/*
 * Annotates variant calls from a VCF, following the Algorithm order of PreProcess then Process.
 * PreProcess either accepts entries set by the caller or, when useFileNotEntries is set, loads the
 * entries and header from inputVCFPath, which later calls need. Process builds a source argument
 * list from the AnnotatorParams flags. When GWAS is usable it runs the SureCall annotate command,
 * and when dbNSFP is usable it runs a sorted dbNSFP annotation over the input file; both are given
 * the params output path. The category-result methods of AlgorithmResultProvider return null or do
 * nothing here, and isResultProvider reports the flag only when categories and at least one source
 * are set.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.snpSift.SnpSiftCmdAnnotateSortedDbNSFP;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.variants.Algorithms.params.AnnotatorParams;
import com.telvizo.variants.Algorithms.params.Categories;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.effects.SureCallAnnotateCommand;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * cmdline reference:
 * java -jar snpSift.jar annotate config.file_10.txt input.vcf
 *************************************************************
 * java -jar SnpSift.jar annotate [options] <database.txt> <file.vcf>
 * Example: java -jar SnpSift.jar annotate -id dbSnp3.txt input.vcf
 * Options:
 * 	-v             : Verbose
 * 	-a             : Annotate all fields (if no fields annotfrom dbSnp file are specified)
 * 	-id            : Create and ID field using dbSnp ID 
 * 	-info <string> : Comma separated list of info field names to be added
 * 	-name <string> : Add a prefix string to annotation field name
 * 	-q             : Quiet mode. Do not show annotated vcf file
 * 	-noId          : Do not annotate ID fields
 * 	-date          : Show logs with date and time
 *************************************************************
 * for efficient interval annotation, file should be sorted on position
 *
 */
public class Annotator implements Algorithm,AlgorithmResultProvider {
    /**
     * Compared case-insensitively with the params algorithm name, so only params built for
     * "Annotator" are accepted.
     */
    private String AlgoName = "Annotator";
    private static Logger objLogger = Logger.getLogger(Annotator.class.getName());

    Categories categories = null;
    private AnnotatorParams params;
    private List<VcfEntry> entries = null;
    private String inputVCFPath = null;
    private String vcfHeader = null;
    /**
     * When true, PreProcess replaces any set entries with those loaded from inputVCFPath.
     */
    private boolean useFileNotEntries = false;
    private SureCallAnnotateCommand command = null;
    /**
     * Cleared by PreProcess and Process when categories or sources are missing; isResultProvider
     * checks those conditions again.
     */
    private boolean resultProvider = false;

    public Annotator(IParams parameters) throws Exception {
        try {
            // A non-AnnotatorParams object fails this cast with ClassCastException, and a
            // mismatched algorithm name throws; both reach the caller unchanged.
            params = (AnnotatorParams) parameters;
            if (!params.getAlgoName().equalsIgnoreCase(AlgoName)) {
                throw new Exception("wrong parameters");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public String getInputVCFPath() {
        return inputVCFPath;
    }

    public void setInputVCFPath(String inputFile) {
        this.inputVCFPath = inputFile;
    }


    /**
     * checks for input data availability
     * TODO: extend
     */
    @Override
    public boolean PreProcess() {
        boolean startProcess = true;

        // Empty or absent categories only disable result providing; they do not stop processing.
        if (categories == null || categories.NumberofCategories() == 0) {
            resultProvider = false;
        }
        // Fails only when no entries are set and the file route is off or has no path; with
        // useFileNotEntries and a path, entries may be null here because they are loaded below.
        if (entries == null && (!useFileNotEntries || inputVCFPath == null)) {
            objLogger.error("Please set entries or vcf File Name",
                    new Exception("Please set enties or vcf File Name"));
            return false;

        }
        if (useFileNotEntries) {
            boolean gotFile = BamUtil.checkFile(inputVCFPath);
            if (!gotFile) {
                objLogger.error("the input VCF" + inputVCFPath + " does not exist",
                        new Exception("the input VCF" + inputVCFPath + " does not exist"));
                return false;
            }
            // The header is kept with the entries because the GWAS annotate command receives both.
            VcfFileIterator vcfIt = new VcfFileIterator(inputVCFPath);
            entries = vcfIt.load();
            vcfHeader = vcfIt.getHeader();
        }

        return startProcess;
    }

    @Override
    public boolean Process() throws Exception {
        // Process does not call PreProcess itself, so entries and header must already be set or
        // loaded.
        if (!params.isGwasUsable() && !params.isCosmicUsable()
                && !params.isDbNSFPUsable()) {
            resultProvider = false;
        }

        // Requires getNumAnnotationSources() of at least 4, since slots 0 to 3 are always written,
        // and a disabled source leaves null in its slot. Example: with 4 slots and only dbNSFP
        // usable, sources is "-v", null, null, "dbNSFP".
        String[] sources = new String[params.getNumAnnotationSources()];
        sources[0] = "-v";
        if (params.isGwasUsable()) {
            sources[1] = "GWAS";
        } else { sources[1] = null; }

        if (params.isCosmicUsable()) {
            sources[2] = "COSMIC";
        } else { sources[2] = null; }

        if (params.isDbNSFPUsable()) {
            sources[3] = "dbNSFP";
        } else { sources[3] = null; }
        //------------------------------------------------------------------
        //get surecall and custom sources
        //------------------------------------------------------------------
        String[] currentSources = params.getOtherSources();
        if (currentSources != null && currentSources.length > 0) {
            // Slots from 4 up take the value at the same index of getOtherSources(), so that array
            // is indexed in step with sources rather than packed from 0.
            for (int i = 4; i < sources.length; i++) {
                sources[i] = currentSources[i];
            }
        }
        if (params.isGwasUsable()) {
            // Reads its databases before annotating into the output path; COSMIC and dbNSFP appear
            // only as names in its source list.
            command = new SureCallAnnotateCommand(entries, vcfHeader, params.getOutputVCFPath(), sources);
            command.setVcfFile(inputVCFPath);
            command.readDbs();
            command.annotate(params.getOutputVCFPath());
        }

        /**
         * write dbNSFP annotated output
         */
        if (params.isDbNSFPUsable()) {
            try {
                // The dbNSFP run gets its own three arguments (verbose flag, database folder and
                // input VCF path), so it reads the file rather than the loaded entries.
                sources = new String[3];
                sources[0] = "-v";
                sources[1] = params.getDbNSFPFolder();
                sources[2] = inputVCFPath;
                final SnpSiftCmdAnnotateSortedDbNSFP dbNSFP = new SnpSiftCmdAnnotateSortedDbNSFP(sources);
                // Any exception here is caught, so Process still returns true.
                dbNSFP.run(params.getOutputVCFPath());
            } catch (Exception e) {
                //TODO: log error
            }

        }

        //TODO: write output info
        return true;
    }

    @Override
    public String getAlgoName() {
        return AlgoName;
    }

    @Override
    public HashMap<? extends Object, ? extends Object> getOutputInfo() {
        return null;
    }

    @Override
    public IParams getParameters() {
        return params;
    }

    @Override
    public void setParameters(IParams parameters) throws Exception {
        try {
            params = (AnnotatorParams) parameters;
            if (!params.getAlgoName().equalsIgnoreCase(AlgoName)) {
                throw new Exception("wrong parameters");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void writeCategoriesResults(String categoriesOutPutDir,
                                       String categoryLabel, String separator) throws Exception {


    }

    @Override
    public List<VcfEntry> GetCategoriesResultsAsList(String categoryXML)
            throws Exception {
        return null;
    }

    @Override
    public List<VcfEntry> GetCategoriesResultsAsList(String vcfFile,
                                                     String categoryXML) throws Exception {
        return null;
    }

    @Override
    public void DoRecategorization(String categoriesXMLFile,
                                   String categoryDir, Categories categories) {
        // TODO May or may not need to include this

    }

    @Override
    public InputStream GetCategoriesResults(String categoriesXMLFile,
                                            String categoryDir) throws Exception {
        // TODO May or may not need to include this

        return null;
    }

    @Override
    public InputStream GetCategoriesResults(String categoriesXMLFile,
                                            String categoryDir, String categoryHeader) throws Exception {
        // TODO May or may not need to include this - TODO: exclude reading from file?
        return null;
    }

    public static void main(String[] args) {
        try {
            // Uses args[2] both as a params argument and as the dbNSFP folder; fewer than three
            // args throws, and the exception is printed.
            AnnotatorParams params = new AnnotatorParams(args[0], args[1], args[2], null);
            // Four slots match the fixed -v, GWAS, COSMIC and dbNSFP positions that Process fills.
            params.setNumAnnotationSources(4);
            params.setGwasUsable(false);
            params.setDbNSFPUsable(true);
            params.setDbNSFPFolder(args[2]);
            params.setOutputVCFPath("H:\\temp\\ForTesting\\Job134368944570828626375\\intersectGwas.vcf");
            Annotator annotator = new Annotator(params);
            annotator.setInputVCFPath("H:\\temp\\ForTesting\\Job134368944570828626375\\pileupOutPut.vcf");
            annotator.setUseFileNotEntries(true);
            // PreProcess must run first so Process has the loaded entries and header; its result
            // is not checked here.
            annotator.PreProcess();
            annotator.Process();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    public String getVcfHeader() {
        return vcfHeader;
    }

    public void setVcfHeader(String vcfHeader) {

        this.vcfHeader = vcfHeader;
    }

    public boolean isUseFileNotEntries() {
        return useFileNotEntries;
    }

    public void setUseFileNotEntries(boolean useFileNotEntries) {
        this.useFileNotEntries = useFileNotEntries;
    }

    public boolean isResultProvider() {
        // The flag is cleared when no source is usable, so setResultProvider(true) is needed again
        // once a source becomes usable.
        if (!params.isGwasUsable() && !params.isCosmicUsable()
                && !params.isDbNSFPUsable()) {
            resultProvider = false;
            return false;
        }
        // Null categories yield false without changing the flag.
        if (categories == null) {
            return false;
        }
        return resultProvider;
    }

    public void setResultProvider(boolean resultProvider) {
        this.resultProvider = resultProvider;
    }

    public List<VcfEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<VcfEntry> entries) {
        this.entries = entries;
    }

    public Categories getCategories() {
        return categories;
    }

    public void setCategories(Categories categories) {
        this.categories = categories;
    }

    @Override
    public Object GetOutPut() {
        return null;
    }

}
