package com.telvizo.variants.Algorithms;

import com.telvizo.variants.Algorithms.params.IParams;

import java.util.HashMap;

/**
 * interface for algorithm classes.
 * TODO: define how clients may query execution status.
 * TODO: consider thread-less implementation
 *
 * @param <V>
 */
public interface Algorithm<V,V1> {
    /**
     * Used to set on-demand algorithm's parameters
     *
     * @param parameters the parameters object that corresponds to the algorithm.
     * @throws Exception When the parameters object does not conform with the algorithm
     */
    void setParameters(IParams parameters) throws Exception;

    /**
     * Returns the parameter object for the algorithm. This parameter object needs to be
     * corresponding to the algorithm type.
     *
     * @return parameter object.
     */
    IParams getParameters();

    /**
     * PreProcess includes operations that need to be performed before the algorithm is executed.
     * it consists of all operations that need to be cleared before execution can continue.
     * only if all pre-conditions are satisfactory, the execute algorithm is called.
     * Several of the pre-condition are specific to each algorithm, so each algorithm implements it's own version of preProcess().
     *
     * @return true if no errors and the algorithm can proceed execution.
     */
    boolean PreProcess();


    /**
     * run the specific application algorithm, to do this,
     * the parameters are set to be used during the algorithm run
     * @return true if algorithm finished
     */
    boolean Process() throws Exception;


    /**
     * @return unique name (key) to represent this class of algorithms
     */
    String getAlgoName();

    /**
     * return parameters that can be extracted as Output from the algorithm. for reporter
     *
     * @return will be used by the reporter to store intemediate/output information.
     */
    HashMap<? extends Object, ? extends Object> getOutputInfo();

    /** return the meaningful output of the algorithm in whatever data structure
     * considered most convenient. Application will have to know how to parse this object's data
     * @return the main output data from the execution of this algorithm
     */
    V1 GetOutPut();



}
