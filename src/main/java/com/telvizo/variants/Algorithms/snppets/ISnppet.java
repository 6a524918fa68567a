/*
 * An Algorithm that also accepts job parameters and chooses its own chunk size.
 */
package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.variants.Algorithms.Algorithm;

public interface ISnppet extends Algorithm {
    void setParameters(SureCallJobArguements snppetParameters) throws Exception;
    int decideChunk();
}
