/*
 * Holds settings for a run on top of Parameters and produces fixed command-line argument arrays
 * for it.
 */
package com.telvizo.variants.Algorithms;

import java.util.ArrayList;
import java.util.List;

public class EffectParams extends Parameters
{
  public String effectsConfig = null;
  public String genomeRefFolder = null;
  boolean multiThreaded = true;
  boolean overrideClassification = true;

  /**
   * Only this constructor fills the two folder fields with fixed paths; the string constructor
   * leaves them null.
   */
  public EffectParams()
  {
    super();
    effectsConfig = "H:\\CC_ws\\MutationPipeline\\config\\";
    genomeRefFolder = "H:\\ClearC_code\\GenePanelReporter\\data\\GenomeReferences\\";
  }

  public EffectParams(String paramString)
  {
    super(paramString);
  }

  /**
   * Built only from constants, so the result does not depend on this object's fields.
   */
  public String[] getCommand()
  {
    List args = new ArrayList();
    args.add("eff");
    args.add("-v");
    args.add("-stats");
    args.add("H:/temp/test.html");
    args.add("hg19");
    args.add("H:/temp/input.vcf");
    return ((String[])args.toArray(new String[0]));
  }

  public String[] getbuildCommand(String database)
  {
    List args = new ArrayList();
    args.add("download");
    args.add("-v");
    args.add(database);
    return ((String[])args.toArray(new String[0]));
  }
}
