/*
 * Parses one tab-separated copy-number segment line into the position fields inherited from
 * StreamBed, plus gene names, confidence, read depth and an info map of State, Suppress, Notes and
 * HighLight. The pairCNVSeg and AIO flags pick one of three column layouts. The constructor stores
 * these flags before parsing because parse() and parseWithInfo() branch on them, and
 * parseWithInfo() runs parse() first and then reads the trailing columns. write() emits the
 * PairCNVSeg layout and toString() the AIO or plain layout, in the column order parseWithInfo()
 * reads back. Errors inside parse() are printed, and fields assigned before the failure keep their
 * values.
 */
package com.telvizo.mutation.entities;

import com.telvizo.copynumber.entities.StreamBed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single CNV calling entry, read from a PairCNVSeg, AIO or plain segment line.
 */
public class CNVEntry extends StreamBed {

	/**
	 * Placeholder tokens that getInfo() turns back into a space, ';' and '=' inside a Notes value;
	 * write() and toString() print Notes without this decoding.
	 */
	public final static transient String REPLACER_FOR_SPACE = "//\\@";
	public final static transient String REPLACER_FOR_SEMI_COLON = "//\\%";
	public final static transient String REPLACER_FOR_EQUAL = "//\\&";
	/**
	 * null when only parse() ran; parseWithInfo() sets it to '' or the column text, and the
	 * writers print null as ''.
	 */
	private String chrArmIndel;

	/**
	 * Created by parseWithInfo() or lazily by updateInfo(); stays null for entries built with
	 * splitRequired false, and the writers then emit empty info columns.
	 */
	private Map<String, Object> info; // contains notes, state and similar info
											// as key value pairs
	private Set<String> gene;
	/**
	 * Kept apart from the Suppress value in info; neither setter updates the other.
	 */
	private boolean suppress;

	public boolean isSuppress() {
		return suppress;
	}

	public void setSuppress(boolean suppress) {
		this.suppress = suppress;
	}

	/**
	 * Input line; parse() rewrites it for a quote-started PairCNVSeg header, so afterwards it
	 * holds the header with the Gene column added.
	 */
	private String line;
	private int lineNum;// to know from where this entry came
	/**
	 * Set only for AIO entries, from the column after the genes; stays 0 when that column is
	 * absent or not numeric.
	 */
	private double confidence;

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	private boolean isSearchResult = false;

	public boolean isAIOCNVENtry() {
		return isAIOCNVENtry;
	}

	public void setAIOCNVENtry(boolean isAIOCNVENtry) {
		this.isAIOCNVENtry = isAIOCNVENtry;
	}

	private boolean isAIOCNVENtry = false;

	public boolean isPairCNVSeg() {
		return pairCNVSeg;
	}

	public void setPairCNVSeg(boolean pairCNVSeg) {
		this.pairCNVSeg = pairCNVSeg;
	}

	private boolean pairCNVSeg;
	/**
	 * columns of the PairCNVSeg format
	 */
	private String aberration, id;
	/**
	 * Read from PairCNVSeg column 5 through getDouble(), so a non-numeric value leaves 0.
	 */
	private double readDepth;

	/**
	 * With splitRequired false only the core columns are read, so info and chrArmIndel stay null,
	 * and gene stays null except for AIO lines that carry a gene column.
	 */
	public CNVEntry(String line, int lineNum, boolean splitRequired, boolean pairCNVSeg, boolean aioCNVEntry) {
		this.line = line;
		this.lineNum = lineNum;
		setPairCNVSeg(pairCNVSeg); // checking if its PairCNVSeg or not
		setAIOCNVENtry(aioCNVEntry);
		if (!splitRequired) {
			parse();// parsing only the main columns
		} else {
			parseWithInfo();// also parses the gene and info columns
		}
	}

	/**
	 * For PairCNVSeg the trailing columns are gene, chrArmIndel, Notes and Suppress at 8 to 11.
	 * Plain lines have gene at 8, and AIO lines have gene at 9 and confidence at 10. In both of
	 * these, State, Suppress, Notes, HighLight and chrArmIndel follow.
	 */
	private void parseWithInfo() {
		parse();
		info = new HashMap<>();
		String[] entryTokens = line.split("\t");
		// Gene column for PairCNVSeg and plain lines; moved to 9 below for AIO.
		int index = 8;
		if (isPairCNVSeg()) {
			// Needs the twelve columns write() emits. String.split drops trailing empty strings,
			// so a line whose last columns are empty counts as shorter and gets the defaults; a
			// ten-token line sets gene null and Notes ''.
			if (entryTokens.length > 11) {
				try {
					String listEntry = entryTokens[index++];
					// An empty column still yields a one-element set holding "", which getGene()
					// prints as an empty string.
					gene = (new HashSet<>(Arrays.asList(listEntry.split(","))));
				} catch (Exception e) {
					e.printStackTrace();
					gene = null;// Comes here because of overflow or NullPointer exception
				}
				setChrArmIndel(entryTokens[index++]);
				info.put("Notes", entryTokens[index++]);
				try {
					// Boolean.parseBoolean gives false for anything but a case-insensitive "true",
					// so a Boolean is stored here, unlike the other branch, which stores the
					// column text.
					info.put("Suppress", Boolean.parseBoolean(entryTokens[index]));
				} catch (Exception e) {
					info.put("Suppress", false);// defaults to false
				}
			} else {
				// if there are at most 11 tokens, default values are set.
				gene = null;
				setChrArmIndel("");
				info.put("Notes", "");
				info.put("Suppress", false);
			}
		} else {
			if (isAIOCNVENtry()) {
				index = 9;// in aio the gene list is at index 9
			}
			try {
				String listEntry = entryTokens[index++];
				if (listEntry == null) {
					listEntry = "";
				}
				// Replaces whatever set parse() built through setGene() with a plain HashSet of
				// the comma-separated names.
				gene = (new HashSet<>(Arrays.asList(listEntry.split(","))));
				if (isAIOCNVENtry()) {
					// A non-numeric confidence is printed and skipped, as in parse(); index still
					// advances past the confidence column.
					try {
						setConfidence(Double.parseDouble(entryTokens[index++]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// index was already advanced when the read failed, and with so few tokens none of
				// the later columns are read.
				gene = null;// Comes here because of overflow
			}
			// default values
			info.put("State", "Algorithm generated");
			// Defaults are Boolean false and ''; values read below are stored as column text, so
			// Suppress and HighLight may end up a Boolean or a String.
			info.put("Suppress", false);
			info.put("Notes", "");
			info.put("HighLight", false);
			setChrArmIndel("");
			// getting real values w.r.t. the tokens available
			if (entryTokens.length > index) {
				if (entryTokens[index] != null && !entryTokens[index].isEmpty()) {
					info.put("State", entryTokens[index]);
				}
				// index advances even past an empty column so later columns stay aligned with the
				// layout.
				index++;
				if (entryTokens.length > index && entryTokens[index] != null && !entryTokens[index].isEmpty()) {
					info.put("Suppress", entryTokens[index]);
				}
				index++;
				if (entryTokens.length > index && entryTokens[index] != null && !entryTokens[index].isEmpty()) {
					info.put("Notes", entryTokens[index]);
				}
				index++;
				if (entryTokens.length > index && entryTokens[index] != null && !entryTokens[index].isEmpty()) {
					info.put("HighLight", entryTokens[index]);
				}
				index++;
				if (entryTokens.length > index && entryTokens[index] != null && !entryTokens[index].isEmpty()) {
					setChrArmIndel(entryTokens[index]);
				}
			}
		}
	}

	/**
	 * Reads the core columns of the layout chosen by the flags and sets size to the absolute span;
	 * start 1200 and stop 1000 give 200. Header lines are recognised only for PairCNVSeg.
	 */
	private void parse() {
		String quote = "'";
		String geneTxt = "Gene";
		// first set the header
		if (isPairCNVSeg() && (line.startsWith("#") || line.startsWith(quote))) {
			// A quote-started header that does not already end in "Gene" or "Gene\n" gets a Gene
			// column appended. Anything after the first newline is dropped first.
			if (line.startsWith(quote) && !line.endsWith(geneTxt + "\n") && !line.endsWith(geneTxt)) {
				// For a header of the form quote, "id", tab, "chr", newline, the newline and
				// anything after it are cut, then a tab and "Gene" are appended.
				if (line.endsWith("\n")) {
					line = line.substring(0, line.indexOf("\n"));
				}
				line = (line + "\t" + geneTxt);
			}
			setHeaderLine(line);
			return;// header line, nothing more to parse
		}
		try {
			// Clears any header so getHeaderLine() returns null for data lines.
			setHeaderLine(null);
			String[] entryTokens = line.split("\t");
			if (isPairCNVSeg()) {
				setId(entryTokens[0]);
				this.chr = entryTokens[1];
				setStart(Integer.parseInt(entryTokens[2]));
				setStop(Integer.parseInt(entryTokens[3]));
				setAberration(entryTokens[4]);
				// Read depth and score fall back to 0 when non-numeric, while a non-numeric log
				// ratio throws and ends parsing before size is set.
				setReadDepth(getDouble(entryTokens[5]));
				setScore(getDouble(entryTokens[6]));
				setLogRatio(Double.parseDouble(entryTokens[7]));
				setSize(Math.abs(stop - start));
			} else {
				if (isAIOCNVENtry()) {
					this.chr = entryTokens[0];
					this.start = Integer.parseInt(entryTokens[1]);
					this.stop = Integer.parseInt(entryTokens[2]);
					this.logRatio = Double.parseDouble(entryTokens[3]);
					this.scaledLogRatio = Double.parseDouble(entryTokens[4]);
					this.clone = Integer.parseInt(entryTokens[5]);
					this.CN = Double.parseDouble(entryTokens[6]);
					this.isFiltered = false; // by default false
					String state = entryTokens[7];
					// AMP clears both flags, DEL sets del, and LOH or any other value, such as the
					// "NA" toString() can write, sets LOH; DEL and LOH leave the other flag as it
					// was.
					switch (state) {
					case "AMP":
						setDel(false);
						setLOH(false);
						break;
					case "DEL":
						setDel(true);
						break;
					case "LOH":
						setLOH(true);
						break;
					default:
						setLOH(true);
					}

					setSize(Math.abs(stop - start));
					// setting the Gene symbol
					if (entryTokens.length > 9) {
						// Each gene of the comma-separated column goes through setGene so that an
						// annotated name replaces its plain form in the set.
						if (entryTokens[9] != null) {
							// Only annotated names remove a plain one, so "A" then "A:x" leaves
							// only "A:x" while "A:x" then "A" keeps both.
							for (String geneName : entryTokens[9].split(","))
								setGene(geneName);
						}
					}
					if (entryTokens.length > 10) {
						if (entryTokens[10] != null) {
							try {
								// A non-numeric confidence is printed and leaves confidence
								// unchanged.
								setConfidence(Double.parseDouble(entryTokens[10]));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				} else {
					// Plain layout: chr, start, stop, log ratio, point count, copy number and
					// state in columns 0 to 6; the log ratio goes to the field directly, not
					// through setLogRatio().
					this.chr = entryTokens[0];
					this.start = Integer.parseInt(entryTokens[1]);
					this.stop = Integer.parseInt(entryTokens[2]);
					setSize(Math.abs(stop - start));
					this.logRatio = Double.parseDouble(entryTokens[3]);
					this.numPoints = Integer.parseInt(entryTokens[4]);
					this.CN = Double.parseDouble(entryTokens[5]);
					this.isFiltered = false; // by default false
					String state = entryTokens[6];
					switch (state) {
					case "AMP":
						setDel(false);
						setLOH(false);
						break;
					case "DEL":
						setDel(true);
						break;
					case "LOH":
						setLOH(true);
						break;
					default:
						setLOH(true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For PairCNVSeg entries the value goes straight into the field; other entries use StreamBed's
	 * setter. The constructor sets the flag before parse() calls this.
	 */
	@Override
	public void setLogRatio(double logRatio) {
		if (isPairCNVSeg()) {
			this.logRatio = logRatio;
		} else {
			super.setLogRatio(logRatio);
		}
	}

	/**
	 * Returns 0 instead of throwing on non-numeric text, so "NA" gives 0.0; Double.parseDouble
	 * still throws NullPointerException for null.
	 */
	private double getDouble(String str) {
		double dVal = 0;
		try {
			dVal = Double.parseDouble(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return dVal;
	}

	/**
	 * Creates info on first use, so entries parsed without info columns can still take values;
	 * values stored here are Strings.
	 */
	@Override
	public void updateInfo(String key, String value) {
		if (info == null) {
			info = new HashMap<>();
		}
		info.put(key, value);
	}

	/**
	 * Needs info to exist, from parseWithInfo() or updateInfo(). Only a Notes value is decoded, so
	 * "a" plus REPLACER_FOR_SPACE plus "b" returns "a b"; other keys return the stored object
	 * unchanged.
	 */
	public Object getInfo(String key) {
		// for output replacing some chars which may modify the file formatting
		Object value = info.get(key);
		if (value != null && key.equalsIgnoreCase("Notes")) {
			String strVal = (String) value;
			if (strVal.contains(CNVEntry.REPLACER_FOR_SPACE)) {
				strVal = strVal.replace(CNVEntry.REPLACER_FOR_SPACE, " ");
			}
			if (strVal.contains(CNVEntry.REPLACER_FOR_EQUAL)) {
				strVal = strVal.replace(CNVEntry.REPLACER_FOR_EQUAL, "=");
			}
			if (strVal.contains(CNVEntry.REPLACER_FOR_SEMI_COLON)) {
				strVal = strVal.replace(CNVEntry.REPLACER_FOR_SEMI_COLON, ";");
			}
			value = strVal;
		}
		return value;
	}

	/**
	 * The type is DEL, else AMP, else NA, and LOH overrides either, so an entry with del and LOH
	 * both set prints LOH. Size and the comma-joined genes follow, then State, Suppress, Notes,
	 * HighLight and chrArmIndel.
	 */
	private String writeOneSeqCNVEntryStr() {
		String type = "NA";
		if (isDel()) {
			type = "DEL";
		} else if (isAmp()) {
			type = "AMP";
		}
		if (isLOH()) {
			type = "LOH";
		}
		String line = chr + "\t" + getStart() + "\t" + getStop() + "\t" + logRatio + "\t" + getNumPoints() + "\t"
				+ getCN() + "\t"
				+ type + "\t" + getSize() + "\t" + getGene() + "\t";

		if (info == null || info.isEmpty()) {
			// These three tabs, with the tab after the genes and the one added below, give four
			// empty info columns before chrArmIndel.
			line += "\t\t\t";// State, Suppress, Notes, HighLight
		} else {
			line += (info.get("State") != null ? info.get("State").toString() : "") + "\t"// state
					+ (info.get("Suppress") != null ? info.get("Suppress").toString() : "") + "\t"// suppress
					+ (info.get("Notes") != null ? info.get("Notes").toString() : "")// notes
							+ "\t" + (info.get("HighLight") != null ? info.get("HighLight").toString() : "");
		}
		line += "\t" + (getChrArmIndel() == null ? "" : getChrArmIndel());

		return line;
	}

	/**
	 * Same as the plain writer but with scaled log ratio and clone in place of the point count,
	 * and confidence after the genes, which moves State to column 11.
	 */
	private String writeAIOCNVEntryStr() {
		String type = "NA";
		if (isDel()) {
			type = "DEL";
		} else if (isAmp()) {
			type = "AMP";
		}
		if (isLOH()) {
			type = "LOH";
		}
		String line = chr + "\t" + getStart() + "\t" + getStop() + "\t" + logRatio + "\t" + getScaledLogRatio() + "\t"
				+ getClone() + "\t" + CN + "\t"
				+ type + "\t" + getSize() + "\t" + getGene() + "\t" + getConfidence() + "\t";

		if (info == null || info.isEmpty()) {
			line += "\t\t\t";// State, Suppress, Notes, HighLight
		} else {
			line += (info.get("State") != null ? info.get("State").toString() : "") + "\t"// state
					+ (info.get("Suppress") != null ? info.get("Suppress").toString() : "") + "\t"// suppress
					+ (info.get("Notes") != null ? info.get("Notes").toString() : "")// notes
							+ "\t" + (info.get("HighLight") != null ? info.get("HighLight").toString() : "");
		}
		line += "\t" + (getChrArmIndel() == null ? "" : getChrArmIndel());

		return line;
	}

	/**
	 * Writes the entry as a PairCNVSeg line.
	 */
	public String write() {
		// Notes and Suppress default to '' and "false"; Notes is written without the decoding
		// getInfo() does.
		String note = info != null && (info.get("Notes") != null) ? (String) info.get("Notes") : "";
		String suppres = info != null && (info.get("Suppress") != null) ? info.get("Suppress").toString() : "false";
		return getId() + "\t" + chr + "\t" + getStart() + "\t" + getStop() + "\t" + getAberration() + "\t"
				+ getReadDepth() + "\t" + getScore() + "\t" + getLogRatio() + "\t" + getGene() + "\t"
				+ (getChrArmIndel() == null ? "" : getChrArmIndel()) + "\t" + note + "\t" + suppres;
	}

	@Override
	public String toString() {
		// Picks only between the AIO and plain layouts; PairCNVSeg entries are written by write().
		if (isAIOCNVENtry()) {
			return writeAIOCNVEntryStr();
		}
		return writeOneSeqCNVEntryStr();
	}

	public String getAberration() {
		return aberration;
	}

	public void setAberration(String aberraion) {
		this.aberration = aberraion;
	}

	public double getReadDepth() {
		return readDepth;
	}

	public void setReadDepth(double readDepth) {
		this.readDepth = readDepth;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Joins the names with commas in the set's iteration order, so {A, B} may print as "B,A"; a
	 * null or empty set gives "".
	 */
	public String getGene() {
		if (gene != null && !gene.isEmpty()) {
			return gene.stream().reduce((x, y) -> (x + "," + y)).get();
		}
		return "";
	}

	/**
	 * Creates an empty concurrent key set when gene is null and returns the live set, so a
	 * caller's additions change this entry.
	 */
	public Set<String> getGeneList() {
		if (gene == null) {
			gene = ConcurrentHashMap.newKeySet();
		}
		return gene;
	}

	/**
	 * Creates a concurrent key set on first use unless parseWithInfo() already stored a HashSet.
	 * "X(UPSTREAM):y" is cut to "X", which is removed if present before the full name is added;
	 * null or empty names are ignored.
	 */
	public void setGene(String gene) {
		if (this.gene == null) {
			this.gene = ConcurrentHashMap.newKeySet();
		}
		if (gene != null && !gene.isEmpty()) {
			// an annotated gene replaces its plain name, also with upstream or downstream marks
			if (gene.contains(":")) {
				String simpleGene = gene.split(":")[0];
				if (simpleGene.endsWith("(DOWNSTREAM)")) {
					simpleGene = simpleGene.replace("(DOWNSTREAM)", "");
				} else if (simpleGene.endsWith("(UPSTREAM)")) {
					simpleGene = simpleGene.replace("(UPSTREAM)", "");
				}
				if (this.gene.contains(simpleGene)) {
					this.gene.remove(simpleGene);
				}
			}
			// guarded against concurrent access
			try {
				this.gene.add(gene);
			} catch (Exception e) {
				System.out.println("Added for safty while concurrent accessibility - It should never come here");
				e.printStackTrace();
			}
		}
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public int getLineNum() {
		return lineNum;
	}

	public void setLineNum(int lineNo) {
		this.lineNum = lineNo;
	}

	public boolean isSearchResult() {
		return isSearchResult;
	}

	public void setSearchResult(boolean isSearchResult) {
		this.isSearchResult = isSearchResult;
	}

	/**
	 * Set by parse(): the header text for PairCNVSeg header lines, null for data lines.
	 */
	private String headerLine;

	private void setHeaderLine(String line) {
		this.headerLine = line;
	}

	public String getHeaderLine() {
		return headerLine;
	}

	public String getChrArmIndel() {
		return chrArmIndel;
	}

	public void setChrArmIndel(String chrArmIndel) {
		this.chrArmIndel = chrArmIndel;
	}

}
