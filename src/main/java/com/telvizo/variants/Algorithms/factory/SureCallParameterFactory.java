/*
 * Loads Spring bean definitions from the given XML Resource through XmlBeanFactory, optionally
 * under a parent BeanFactory. Both constructors only pass their arguments to the superclass, and
 * createSNPCallerParameters returns null on every call.
 */
package com.telvizo.variants.Algorithms.factory;

import com.telvizo.variants.Algorithms.params.SNPCallerParameters;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.Resource;

public class SureCallParameterFactory extends XmlBeanFactory
{

    public SureCallParameterFactory(Resource resource) throws BeansException
    {
        super(resource);
    }
    
    public SureCallParameterFactory(Resource resource,BeanFactory beanFactory) throws BeansException
    {
        super(resource,beanFactory);
    }

    public SNPCallerParameters createSNPCallerParameters()
    {

        return null;
    }
    
    public static void main(String[] args) {

    }

}
