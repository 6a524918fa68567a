package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.Algorithms.params.Categories;

import java.io.InputStream;
import java.util.List;

/**
 * an interface to provide methods for results provided by the algorithm.
 * The intent of the interface is to let job-related code simply call
 * the various methods (whatever the algorithm class used),
 * then the methods are routed to the relevant algorithm implementation.
*/

@Deprecated
public interface AlgorithmResultProvider {
    /**
       * write results for categories to filesystem
       * @param categoriesOutPutDir :the directory where to write the data
       * @param categoryLabel : the category with .txt/csv/vcf being the extension
       * @param separator
       */
    public void writeCategoriesResults(String categoriesOutPutDir, String categoryLabel,String separator) throws Exception;
    /**
     * get from the results the list of variants associated with the categories
     * @param categoryXML : the categories definition
     * @return List<VcfEntry> - based on the categories specified
     */
    public List<VcfEntry> GetCategoriesResultsAsList(String categoryXML) throws Exception;

    /**
     * Same as the one-argument form but reads the variants from the given VCF file rather than
     * from results already held.
     */
    public List<VcfEntry> GetCategoriesResultsAsList(String vcfFile,String categoryXML) throws Exception;
    /**
     * @param categoriesXMLFile : the identifier of the algorithm for which the categories were generated
     * @param categoryDir
     * @param categories        : the object holding the set of categories
     */
    void DoRecategorization(String categoriesXMLFile ,String categoryDir, Categories categories);

    /**
     * @param categoriesXMLFile
     * @param categoryDir
     * @return
     * @throws Exception
     */
    InputStream GetCategoriesResults(String categoriesXMLFile , String categoryDir) throws Exception;

    /**
     * @param categoriesXMLFile
     * @param categoryDir
     * @param categoryHeader
     * @return
     * @throws Exception
     */
    InputStream GetCategoriesResults(String categoriesXMLFile , String categoryDir, String categoryHeader) throws Exception;



}
