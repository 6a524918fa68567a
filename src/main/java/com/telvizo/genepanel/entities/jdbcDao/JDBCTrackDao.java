package com.telvizo.genepanel.entities.jdbcDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "trackPgDao": the intervals of a saved track (track_interval), one row per BED line, with
 * the track id and the track type.
 */
public class JDBCTrackDao extends AbstractJDBCDao {

	private static final Map<String, String> STATEMENTS = new HashMap<>();
	static {
		// values: track id, track type, chromosome, start, end, name (4th BED column or none)
		STATEMENTS.put("INSERT_TRACK_IN_PG_DB",
				"INSERT INTO track_interval (track_id, track_type, chromosome, start_position, end_position, name) "
						+ "VALUES (?, ?, ?, ?, ?, ?)");
	}

	public JDBCTrackDao() {
		super(STATEMENTS);
	}

	/**
	 * INSERT_TRACK_IN_PG_DB: the value is the track's BED file and the criterion TYPE its type;
	 * every interval line is inserted (header, track and browser lines, and lines whose start or
	 * end is not a number, are not intervals).
	 */
	@Override
	public int updateEntityData(String trackID, String queryName, Object value, Map<String, ?> criteria) {
		if ("INSERT_TRACK_IN_PG_DB".equals(queryName)) {
			Object type = criterion(criteria, "TYPE");
			// The value must be a File. The TYPE criterion is stored unchanged on every row of the
			// track.
			return updateBatch(queryName, readIntervals((File) value, trackID, type));
		}
		return super.updateEntityData(trackID, queryName, value, criteria);
	}

	private static List<Object[]> readIntervals(File bedFile, String trackID, Object type) {
		List<Object[]> rows = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(bedFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// These lines are skipped before splitting, so they never reach the column count
				// check.
				if (line.isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) {
					continue;
				}
				String[] columns = line.split("\t");
				// Fewer than three tab separated columns cannot hold chromosome, start and end.
				if (columns.length < 3) {
					continue;
				}
				int start;
				int end;
				try {
					// Coordinates are stored as the BED file has them, with no shift between zero
					// and one based.
					start = Integer.parseInt(columns[1].trim());
					end = Integer.parseInt(columns[2].trim());
				} catch (NumberFormatException e) {
					// A line with a non-numeric start or end is dropped silently, like a header.
					continue;
				}
				// The chromosome is trimmed and the name is not. Without a fourth column the name
				// column gets null.
				rows.add(new Object[] { trackID, type, columns[0].trim(), start, end, columns.length > 3 ? columns[3] : null });
			}
		} catch (IOException e) {
			// The batch runs only after the whole file is read, so a read failure inserts nothing.
			throw new UncheckedIOException(e);
		}
		return rows;
	}
}
