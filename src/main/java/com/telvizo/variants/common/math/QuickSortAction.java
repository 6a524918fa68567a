/*
 * Sorts an array of Comparable in place with a fork/join quicksort: ranges larger than a threshold
 * are split and one half is forked, mid-sized ranges are sorted by plain recursion, and short
 * ranges by insertion sort. Each task registers with one shared Phaser when built; subtasks arrive
 * and deregister when done, while the task spanning the whole array arrives and waits, so its
 * compute returns only after all forked subtasks have finished.
 */
package com.telvizo.variants.common.math;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.Locus;

import java.io.IOException;
import java.util.concurrent.Phaser;
import java.util.concurrent.RecursiveAction;

public class QuickSortAction<V> extends RecursiveAction {

    Phaser phaser;
    Comparable<V>[] arr = null;

    public Comparable<V>[] getArr() {
        return arr;
    }

    public void setArr(Comparable<V>[] arr) {
        this.arr = arr;
    }

    int left;
    int right;
    /**
     * Ranges whose right minus left exceeds this are split into forked subtasks; smaller ones are
     * sorted in the current thread.
     */
    int process = 1000;

    QuickSortAction(Phaser phaser, Comparable<V>[] comparables, int process) {
        this(phaser, comparables, 0, comparables.length - 1, process);
    }

    QuickSortAction(Phaser phaser, Comparable<V>[] arr, int left, int right, int process) {
        this.phaser = phaser;
        this.arr = arr;
        this.left = left;
        this.right = right;
        // Registration happens in the constructor, before fork, so the waiting root cannot advance
        // the phase while a forked subtask is still pending.
        this.phaser.register();
        this.process = process;
    }

    /**
     * Hoare-style partition: the left scan stops at an element not less than the pivot, the right
     * scan at one not greater, and they are swapped until the scans cross. Entries before the
     * returned index are not greater than the pivot and entries from it on are not less. The pivot
     * is taken from the range, so the first left scan stops inside it.
     */
    private int partition(int left, int right, Comparable<V> pivot) {
        int leftIndex = left - 1;
        int rightIndex = right + 1;
        while (true) {
            while (arr[++leftIndex].compareTo((V)pivot) < 0);
            while (rightIndex > left && (arr[--rightIndex]).compareTo((V)pivot) > 0);
            if (leftIndex >= rightIndex) {
                return leftIndex;
            } else {
                if (rightIndex >= arr.length) {
                    rightIndex = arr.length - 1;
                }
                swap(leftIndex, rightIndex);
            }
        }
    }

    private void insertionSort(int left, int right) {
        for (int i = left; i < (right + 1); i++) {
            for (int j = i; j > left && (arr[j - 1]).compareTo((V)arr[j]) > 0; j--) {
                swap(j, j - 1);
            }
        }
    }

    private void swap(int index1, int index2) {
        Comparable<V> out = arr[index1];
        arr[index1] = arr[index2];
        arr[index2] = out;
    }

    @Override
    protected void compute() {
        // With process 1000, a range of 1002 elements (right - left = 1001) is split; 1001
        // elements or fewer are sorted here.
        if ((right - left) > this.process) {
            int index = partition(left, right, getPivot(arr, left, right));
            // The left half runs asynchronously while this thread sorts the right half directly.
            leftSorter(index).fork();
            rightSorter(index).compute();
        } else if ((right - left) > 7) {
            recurSort(left, right);
        } else if ((right - left) > 0) {
            insertionSort(left, right);
        }
        if (isRoot()) {
            phaser.arriveAndAwaitAdvance();
        } else {
            phaser.arriveAndDeregister();
        }
    }

    /**
     * Recognises the root by its range covering the whole array, not by a flag.
     */
    private boolean isRoot() {
        return  arr.length == (right - left + 1);
    }

    private QuickSortAction leftSorter(int index) {
        return new QuickSortAction(phaser, arr, left, index - 1, process);
    }

    private QuickSortAction rightSorter(int index) {
        return new QuickSortAction(phaser, arr, index, right, process);
    }

    /**
     * Same tiers as compute but without forking, recursing on both sides of the partition index.
     */
    private void recurSort(int leftIdx, int rightIdx) {
        if ((rightIdx - leftIdx) > 7) {
            int index = partition(leftIdx, rightIdx, getPivot(arr, leftIdx, rightIdx));
            recurSort(leftIdx, index - 1);
            recurSort(index, rightIdx);
        } else if ((rightIdx - leftIdx) > 0) {
            insertionSort(leftIdx, rightIdx);
        }
    }

    public static void main(String[] args) {

        final String path = "C:\\Users\\sampleuser\\Desktop\\customSortTest.txt";
        try {
            Locus[] unsortedArray = Locus.getCoordsUnsorted(path);
            QuickSortAction<Locus> sortAction = new QuickSortAction<>(new Phaser(), unsortedArray, 1000);
            SureCallFJPool.GetFJPool().invoke(sortAction);
            Locus[] arr = (Locus[])sortAction.getArr();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For more than 7 elements the pivot is the median of the first, middle and last entries;
     * above 40 each of those is itself a median of three entries spaced len/8 apart. For len = 80,
     * s = 10, so the left sample is the median of offsets 0, 10 and 20 from leftIdx.
     */
    private Comparable getPivot(Comparable[] comparables, int leftIdx, int rightIdx) {
        int len = rightIdx - leftIdx + 1;
        int m = leftIdx + (len >> 1);
        if (len > 7) {
            int l = leftIdx;
            int n = leftIdx + len - 1;
            if (len > 40) {
                int s = len/8;
                l = med3(comparables, l, l + s, l + (2*s));
                m = med3(comparables, m - s,  m,  m + s);
                n = med3(comparables, n - (2*s), n - s,  n);
            }
            m = med3(comparables, l, m, n);
        }

        return comparables[m];
    }

    /**
     * Returns the index, not the value, of the median of the three entries.
     */
    private static int med3(Comparable[] arr, int a, int b, int c) {
        return (arr[a].compareTo( arr[b]) < 0 ?
                (arr[b].compareTo( arr[c]) < 0 ? b : arr[a].compareTo( arr[c]) < 0 ? c : a) :
                (arr[b].compareTo( arr[c]) > 0 ? b : arr[a].compareTo( arr[c]) > 0 ? c : a));
    }

}
