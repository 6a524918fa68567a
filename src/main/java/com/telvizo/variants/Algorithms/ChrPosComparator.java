package com.telvizo.variants.Algorithms;

import com.telvizo.copynumber.entities.DesignFileBed;

import java.util.Comparator;

/**
 * Comparator class for sorting the DesignFileBed objects by chromosome and position.
 */
class ChrPosComparator implements Comparator<DesignFileBed>
{

    /**
     * Orders by chromosome index, then by start.
     */
    @Override
    public int compare(DesignFileBed o1, DesignFileBed o2)
    {
        if(o1.getChrIndex()>o2.getChrIndex())
            return 1;
        if(o1.getChrIndex()<o2.getChrIndex())
            return -1;
        // The start difference could overflow only for starts more than Integer.MAX_VALUE apart.
        return o1.getStart() - o2.getStart();
    }

}
