/*
 * Groups the per-sample pileups of one pedigree at a single locus and runs their post-processing
 * together. PostProcessPedigreePileups only proceeds when the list holds exactly TRIO_SIZE pileups
 * that all share the first pileup's chromosome index, start and stop.
 */
package com.telvizo.mutation.entities.pileup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocusPedigreePileup {

  private List<LocusPileup> pedigreePileups;
  /**
   * Number of pileups a pedigree must hold before PostProcessPedigreePileups will run.
   */
  public static final Integer TRIO_SIZE = 3;

  /**
   * Stores the list as given; size and locus checks wait until PostProcessPedigreePileups.
   */
  public LocusPedigreePileup(List<LocusPileup> pedigreePileups) throws Exception {
    this.pedigreePileups = pedigreePileups;
  }

  /**
   * Returns false without touching any pileup when the list is null, has other than three entries,
   * or any entry's locus differs from the first. Otherwise each pileup is post-processed in list
   * order and true is returned.
   */
  public boolean PostProcessPedigreePileups() throws IOException {
    Integer chrIndex = 0;
    Integer start = 0;
    Integer stop = 0;

    if (pedigreePileups == null || pedigreePileups.size() != TRIO_SIZE) {
      return false;
    }

    chrIndex = pedigreePileups.get(0).getLocus().getChrIndex();
    start = pedigreePileups.get(0).getLocus().getStart();
    stop = pedigreePileups.get(0).getLocus().getStop();
    
    // validate locus values are consistent
    for (LocusPileup ped : pedigreePileups) {
      if ((ped.getLocus().getChrIndex() != chrIndex) || (ped.getLocus().getStart() != start) || (ped.getLocus().getStop() != stop)) {
        return false;
      }
    }
    
    // A new list receives the same pileup objects in the same order and then replaces the stored
    // one.
    List<LocusPileup> ppList = new ArrayList<LocusPileup>();
    
    for (int pi=0; pi < pedigreePileups.size(); pi++) {
      LocusPileup lp = pedigreePileups.get(pi);
      lp.PostProcessPileups();
      ppList.add(lp);
    }
    setPedigreePileups(ppList);
    
    return true;
  }

  public List<LocusPileup> getPedigreePileups() {
    return pedigreePileups;
  }

  public void setPedigreePileups(List<LocusPileup> pedigreePileups) {
    this.pedigreePileups = pedigreePileups;
  }
}
