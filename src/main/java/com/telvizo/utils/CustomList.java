package com.telvizo.utils;

import java.util.ArrayList;

/**
 * A list of strings that are read in groups of three (the HGVS genomic, coding DNA and protein
 * names of one transcript): its text is each group in parentheses, the groups separated by
 * commas, "(g1,c1,p1),(g2,c2,p2)"; empty for an empty list.
 */
public class CustomList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < size(); i++) {
			// Every third item opens a group, and a short last group is kept. For example, [a, b,
			// c, d] gives "(a,b,c),(d)".
			if (i % 3 == 0)
				text.append(i == 0 ? "(" : "),(");
			else
				text.append(',');
			text.append(get(i));
		}
		return text.length() == 0 ? "" : text.append(')').toString();
	}
}
