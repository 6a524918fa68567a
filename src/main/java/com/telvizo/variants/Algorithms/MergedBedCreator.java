package com.telvizo.variants.Algorithms;

import com.telvizo.copynumber.entities.DesignFileBed;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Builds a list of non-overlapping intervals from beds added in start order.
 */
class MergedBedCreator
{
    private ArrayList<DesignFileBed> intvList = null;
    private ArrayList<DesignFileBed> prepareIntvLst()
    {
        if (intvList != null)
            return intvList;
        else
        {
            intvList = new ArrayList<>();
            return intvList;
        }
    }

    /**
     *
     * @param bed - the bed to be merged to the last interval
     *            preconditions: each newly added bed has a start position >=  end position of the last bed added
     * @return this creator
     */
    public MergedBedCreator add(DesignFileBed bed)
    {
        ArrayList<DesignFileBed> intvs = prepareIntvLst();
        if (intvs.size() == 0)
            intvs.add(bed); // no mergeBed is needed
        else
        {
            // Only the last interval is checked. That is enough only when the sorted-input
            // precondition holds; otherwise overlaps stay separate.
            DesignFileBed last = intvs.get(intvs.size()-1);
            if (last.intersects(bed)) // we need mergeBed
            {
                DesignFileBed merged = last.mergeBed(bed);
                intvs.set(intvs.size()-1, merged);
            }
            else
                intvs.add(bed);
        }
        return this;
    }
    /**
     * Appends the other creator's intervals without merging them. Overlaps at the join are kept as
     * they are.
     */
    public MergedBedCreator merge(MergedBedCreator mergedBedCreator)
    {
        if (Objects.requireNonNull(mergedBedCreator).intvList != null)
            prepareIntvLst().addAll(mergedBedCreator.intvList);
        return this;
    }

    /**
     * Null until something has been added or merged.
     */
    public ArrayList<DesignFileBed> getIntvList()
    {
        return intvList;
    }

    
}
