package com.telvizo.genepanel.bean.utils;

import com.telvizo.genepanel.entities.factory.IGPRFactory;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Beans that code outside a job context needs: the entity factory of SureCall-EntityFactory.xml
 * (its context is loaded once, on first use) and the user the pipeline runs as.
 */
public class MostUsedBeans {

	private static ClassPathXmlApplicationContext entityContext;
	private static UserInfo userInfo;

	/**
	 * Synchronized so that concurrent first calls load the context only once; later calls reuse
	 * it.
	 */
	public static synchronized IGPRFactory getIgprFactoryInstance() {
		if (entityContext == null) {
			entityContext = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
		}
		return (IGPRFactory) entityContext.getBean("GPREntityFactory");
	}

	/**
	 * The operating-system user running this process.
	 */
	public static synchronized UserInfo getUserInfo() {
		if (userInfo == null) {
			// Read once; later calls answer the same UserInfo even if the property changes.
			userInfo = new UserInfo(System.getProperty("user.name"));
		}
		return userInfo;
	}
}
