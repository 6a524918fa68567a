package com.telvizo.utils;

import java.util.ArrayList;

/**
 * A list of strings.
 */
public class CustomList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;
}
