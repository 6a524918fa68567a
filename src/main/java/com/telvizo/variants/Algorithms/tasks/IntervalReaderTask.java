/*
 * Reads BED files into one IntervalList by fork/join recursion over the file array. currentsize is
 * the index of the last file a task covers. compute peels that last file off into a leaf task and
 * recurses on the rest until a task's size reaches 0; that task's DoTask then parses
 * files[currentsize]. Sibling results are unioned under the shared SAMFileHeader by Merge, which
 * also appends them to the intervals list handed to subtasks. ReadBedFile picks a column layout
 * from the first data line and applies it to the whole file.
 */
package com.telvizo.variants.Algorithms.tasks;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RecursiveTask;

/**
 * The input type is an array of BED file paths and the result type is one IntervalList.
 */
public class IntervalReaderTask extends RecursiveTask<IntervalList> implements
                ISureCallTask<String[], IntervalList> {

        private static final long serialVersionUID = -7020288364153983842L;

        private String[] files = null;

        /**
         * compute reads directly only when the size is below this, that is 0 or less. Because the
         * size is a last index, size 0 means a task with a single file.
         */
        volatile int ACCEPTABLESIZE = 1;
        /**
         * Index of the last file this task covers: files.length - 1 from the constructor, and -1
         * for an empty array.
         */
        volatile int currentsize = -1;

        /**
         * Every IntervalList built by this task and its subtasks uses this header, so all merged
         * lists share one header.
         */
        private SAMFileHeader header = new SAMFileHeader();

        public List<IntervalList> getIntervals() {
                return intervals;
        }

        public void setIntervals(List<IntervalList> intervals) {
                this.intervals = intervals;
        }

        /**
         * Collects the inputs of each Merge. GetTaskSplit hands this same list to its subtasks.
         */
        private List<IntervalList> intervals = null;

        /**
         * @return the header
         */
        public SAMFileHeader getHeader() {
                return header;
        }

        /**
         * @param header the header to set
         */
        public void setHeader(SAMFileHeader header) {
                this.header = header;
        }

        public IntervalReaderTask(String[] files, SAMFileHeader header) {
                // Stores the last index, not the count: three files give 2.
                this.currentsize = files.length - 1;
                this.files = files;
                this.intervals = new ArrayList<IntervalList>();
                this.header = header;
        }

        @Override
        public int GetTaskSize() {
                return this.currentsize;
        }

        @Override
        public void SetTaskSize(int size) {
                this.currentsize = size;
        }

        @Override
        public ISureCallAction<IntervalList> getSubAction(int taskIndex) {
                return null;
        }

        @Override
        public void DoAction() {

        }

        @Override
        public String[] ConvertInput(IntervalList V1) {
                return null;
        }

        @Override
        public IntervalList Merge(IntervalList V, IntervalList V1) {
                // A null or empty list is replaced by a new one. In that case the inputs are
                // appended to the new list rather than to a list received through setIntervals.
                if (this.intervals == null || this.intervals.isEmpty()) {
                        this.intervals = new ArrayList<IntervalList>();
                }

                if (V != null)
                        this.intervals.add(V);
                if (V1 != null)
                        this.intervals.add(V1);

                // Returns a fresh empty list only when both inputs are null; otherwise it returns
                // a union of the non-null inputs.
                if (V == null && V1 == null) {
                        return new IntervalList(this.header);
                } else {
                        // Example: inputs holding 2 and 3 intervals give a new list of 5 built
                        // with addall, the first input's intervals before the second's.
                        IntervalList merged = new IntervalList(this.header);
                        if (V != null)
                                merged.addall(V.getIntervals());
                        if (V1 != null)
                                merged.addall(V1.getIntervals());
                        return merged;
                }
        }

        @Override
        public List<ISureCallTask<String[], IntervalList>> GetSubTasks(int taskIndex) {
                return null;
        }

        @Override
        public List<ISureCallTask<String[], IntervalList>> GetTaskSplit(int size) {
                List<ISureCallTask<String[], IntervalList>> tasks =
                                new ArrayList<ISureCallTask<String[], IntervalList>>();

                // For size n > 0 the task splits into the last file alone and the first n files.
                // compute passes its own size, so the first n files are every file but the last.
                // Example with [a, b, c] and n = 2: t gets [c] and t2 gets [a, b].
                if (size > 0) {
                        String[] temp = new String[size];
                        System.arraycopy(this.files, 0, temp, 0, temp.length);

                        String[] temp2 = new String[1];
                        temp2[0] = this.files[this.files.length - 1];

                        IntervalReaderTask t = new IntervalReaderTask(temp2, this.header);
                        IntervalReaderTask t2 = new IntervalReaderTask(temp, this.header);
                        // Both subtasks receive this task's intervals list.
                        t.setIntervals(this.intervals);
                        // Sizes are set as last indices of the new arrays. t gets 0 and reads at
                        // once. t2 gets n - 1 and splits again while that is still positive, so
                        // [a, b] becomes [b] and [a].
                        t.SetTaskSize(temp2.length - 1);

                        t2.SetTaskSize(temp.length - 1);
                        t2.setIntervals(this.intervals);

                        tasks.add(t);
                        tasks.add(t2);
                } else if (size == 0) {
                        String[] temp = new String[1];
                        temp[0] = this.files[0];
                        IntervalReaderTask t = new IntervalReaderTask(temp, this.header);

                        String[] temp2 = new String[0];
                        IntervalReaderTask t2 = new IntervalReaderTask(temp2, this.header);

                        t.setIntervals(this.intervals);
                        t2.setIntervals(this.intervals);

                        t.SetTaskSize(0);
                        t2.SetTaskSize(0);

                        tasks.add(t);
                        tasks.add(t2);
                }
                return tasks;
        }

        @Override
        public List<ISureCallTask<String[], IntervalList>> GetTasksOfSize(int size,
                        int chunkSizePerTask) {
                return null;
        }

        @Override
        public IntervalList DoTask() {
                // Starts as an empty list under the header. ReadBedFile fills and returns it, and
                // it stays empty if reading fails.
                IntervalList intervalList = new IntervalList(this.header);
                try {
                        // Opening and reading errors are printed and an empty list for the header
                        // is returned; other exceptions reach compute(), which passes them on.
                        intervalList = ReadBedFile(this.files[this.currentsize], intervalList);
                } catch (FileNotFoundException e) {
                        e.printStackTrace();
                } catch (IOException e) {
                        e.printStackTrace();
                }
                return intervalList;
        }


        protected IntervalList ReadBedFile(String file, IntervalList interval)
                        throws FileNotFoundException, IOException {

                // Appends intervals to the given list and returns it. try-with-resources closes
                // the file on every path.
                try (BufferedReader bf = new BufferedReader(new FileReader(file));) {
                        String content = null;

                        // skip comment and blank lines at the top
                        while ((content = bf.readLine()).startsWith("#") || content.trim().isEmpty())
                                ;

                        // The number of tab-separated fields on the first data line selects the
                        // layout for every later line. Later lines' own field counts are not
                        // checked again.
                        String[] words = content.split("\t");
                        int lineSizes = 0;
                        boolean orientation = false;
                        String targetName = null;
                        // 3 or 4 fields give chromosome, start and end only. 6 or more fields also
                        // give strand and name. 1, 2 or 5 fields throw IOException.
                        switch (words.length) {
                                case 3: {
                                        // The 0-based start column is shifted to 1-based; the end
                                        // column is used as given.
                                        interval.add(new Interval(words[0], Integer.parseInt(words[1]) + 1,
                                                        Integer.parseInt(words[2])));
                                        // Reads to the end of the file. Each later line is split,
                                        // skipped if it is a comment or blank, and otherwise added
                                        // the same way as the first.
                                        content = bf.readLine();
                                        while (content != null) {
                                                lineSizes++;
                                                words = content.split("\t");
                                                if (!content.startsWith("#") && !content.trim().isEmpty())
                                                        interval.add(new Interval(words[0], Integer.parseInt(words[1]) + 1,
                                                                        Integer.parseInt(words[2])));
                                                content = bf.readLine();
                                        }
                                        break;
                                }
                                case 4: {
                                        // Same as the three-field layout: the fourth column is not
                                        // read.
                                        interval.add(new Interval(words[0], Integer.parseInt(words[1]) + 1,
                                                        Integer.parseInt(words[2])));
                                        content = bf.readLine();
                                        while (content != null) {
                                                lineSizes++;
                                                words = content.split("\t");
                                                if (!content.startsWith("#") && !content.trim().isEmpty())
                                                        interval.add(new Interval(words[0], Integer.parseInt(words[1]) + 1,
                                                                        Integer.parseInt(words[2])));
                                                content = bf.readLine();
                                        }
                                        break;

                                }

                                case 6: {
                                        // Strand '+' maps to orientation false and anything else
                                        // to true, and the fourth column becomes the interval
                                        // name. Example: "chr1, 99, 200, geneA, 0, -" gives
                                        // chr1:100-200 with orientation true and name geneA.
                                        if (words[5].trim().equalsIgnoreCase("+")) {
                                                orientation = false;
                                        } else {
                                                orientation = true;
                                        }
                                        // In the 6-field case the strand and name are read from
                                        // every line.
                                        interval.add(new Interval(words[0], Integer.parseInt(words[1]) + 1,
                                                        Integer.parseInt(words[2]), orientation, words[3]));
                                        content = bf.readLine();
                                        while (content != null) {
                                                lineSizes++;
                                                words = content.split("\t");
                                                if (!content.startsWith("#") && !content.trim().isEmpty()) {
                                                        // The same strand rule, applied to each line as one
                                                        // expression.
                                                        orientation = !words[5].trim().equalsIgnoreCase("+");
                                                        interval.add(new Interval(words[0], Integer.parseInt(words[1]) + 1,
                                                                        Integer.parseInt(words[2]), orientation, words[3]));
                                                }
                                                content = bf.readLine();
                                        }
                                        break;
                                }


                                default: {


                                        // Lines with more than six fields, such as twelve-column
                                        // BED, use the same strand and name columns and ignore the
                                        // rest.
                                        if (words.length > 6) {
                                                if (words[5].trim().equalsIgnoreCase("+")) {
                                                        orientation = false;
                                                } else {
                                                        orientation = true;
                                                }
                                                interval.add(new Interval(words[0], Integer.parseInt(words[1]) + 1,
                                                                Integer.parseInt(words[2]), orientation, words[3]));
                                                content = bf.readLine();
                                                while (content != null) {
                                                        words = content.split("\t");
                                                        if (!content.startsWith("#") && !content.trim().isEmpty()) {
                                                                orientation = !words[5].trim().equalsIgnoreCase("+");
                                                                interval.add(new Interval(words[0], Integer.parseInt(words[1]) + 1,
                                                                                Integer.parseInt(words[2]), orientation, words[3]));
                                                        }
                                                        content = bf.readLine();
                                                }
                                                break;
                                        } else {
                                                // Reached for 1, 2 or 5 fields. DoTask catches and
                                                // prints this IOException and then returns its empty
                                                // list.
                                                throw new IOException("invalid bed file");
                                        }
                                }

                        }



                }
                return interval;
        }

        @Override
        public IntervalList ConvertOutput(String[] files) {
                return null;
        }

        @Override
        protected IntervalList compute() {
                // Makes sure intervals is non-null before GetTaskSplit passes it on or Merge
                // appends to it.
                if (this.intervals == null || this.intervals.isEmpty()) {
                        this.intervals = new ArrayList<IntervalList>();
                }
                // Default result, replaced on both paths below.
                IntervalList result = new IntervalList(this.header);

                // Size 0 is a single-file leaf, and a negative size comes from an empty file
                // array.
                if (this.GetTaskSize() < ACCEPTABLESIZE) {
                        try {
                                result = this.DoTask();
                        } catch (Exception e) {
                                // A failed leaf fails the read.
                                e.printStackTrace();
                                throw new RuntimeException(e);
                        }
                } else {
                        List<ISureCallTask<String[], IntervalList>> tasks =
                                        this.GetTaskSplit(this.GetTaskSize());
                        // tasks.get(0) is the last-file leaf, which is forked to the pool.
                        // tasks.get(1) holds the remaining files and is computed in this thread
                        // before the leaf is joined.
                        IntervalReaderTask task1 = (IntervalReaderTask) tasks.get(0);
                        IntervalReaderTask task2 = (IntervalReaderTask) tasks.get(1);

                        task1.fork();
                        IntervalList task2Result = task2.compute();
                        IntervalList task1Result = task1.join();

                        // The remaining files' result goes first, so the union keeps file order.
                        // For [a, b, c] it lists a's intervals, then b's, then c's.
                        result = this.Merge(task2Result, task1Result);
                }
                return result;
        }
}
