// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.ngs.cancer.algorithms.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class Functions {

	/**
	 * The file's lines with repeated lines left out, in first-seen order.
	 */
	public static List<String> distinctOnAllFields(Path file) throws IOException {
		try (java.util.stream.Stream<String> lines = Files.lines(file)) {
			return lines.distinct().collect(Collectors.toList());
		}
	}
}
