/*
 * Reads tab-separated loci from a text file and returns them sorted by Locus ordering. Leading
 * comment (#) and blank lines are skipped. The first data line must split into exactly three
 * fields, or nothing is read, and each later non-comment, non-blank line must have at least three.
 * Read errors are printed and whatever was collected before them is still returned.
 */
package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.variants.common.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads genomic coordinates from a tab-separated file.
 */
public class Loci {
    /**
     * Columns are name, start and end. For example "chr1\t100\t200" yields a Locus with name
     * "chr1", the number Utils.ChrAsInt gives for it, 100 and 200. A non-numeric position throws
     * NumberFormatException, which is not caught here.
     */
    static public Locus[] getCoords(final String coordFile) {
        String line;
        final List<Locus> cds = new ArrayList<Locus>();

        try (BufferedReader reader = new BufferedReader(new FileReader(coordFile))) {
            line = reader.readLine();
            while (line != null && (line.startsWith("#") || line.trim().isEmpty())) line = reader.readLine();
            // An empty or all-comment file gives zero fields, which no case matches, so the method
            // returns an empty array.
            String[] split = line == null ? new String[0] : line.split("\t");
            // Only a three-field first line starts reading; a four-field first line also yields an
            // empty result, though later lines may carry extra fields.
            switch (split.length) {
                case 3:
                    int chr = Utils.ChrAsInt(split[0]);
                    cds.add(new Locus(split[0], chr, Integer.parseInt(split[1]), Integer.parseInt(split[2])));
                    line = reader.readLine();
                    // Later comment and blank lines are skipped as the first ones are; every
                    // other line must have at least three columns.
                    while (line != null) {
                        split = line.split("\t");
                        if (!line.startsWith("#") && !line.trim().isEmpty()) {
                            chr = Utils.ChrAsInt(split[0]);
                            cds.add(new Locus(split[0], chr, Integer.parseInt(split[1]), Integer.parseInt(split[2])));
                        }
                        line = reader.readLine();
                    }
                    break;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sorting runs even after an IOException, on the loci gathered so far.
        Collections.sort(cds);
        return cds.toArray(new Locus[]{});
    }

}
