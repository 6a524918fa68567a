package com.telvizo.mutation.steps;

import com.telvizo.surecall.SamBamUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

class BinarySearchWithComparator{

	/**
	 * Outer index is chromosome number minus 1, with X at 22 and Y at 23; each inner list holds
	 * zone upper limits in ascending order.
	 */
	static ArrayList<ArrayList<VariantInterval>> listUL = new ArrayList<ArrayList<VariantInterval>>(24);
	private static Comparator<VariantInterval> chrPosOrder = new Comparator<VariantInterval> (){
		@Override
		public int compare(VariantInterval var, VariantInterval var1) {
			return var.getChrPos().compareTo(var1.getChrPos());
		}
	};
	
	
	
	/**
	 * Takes the list index as a string, not the chromosome name; a non-numeric or out-of-range
	 * value prints the error and returns null.
	 */
	public static ArrayList<VariantInterval> getUpperLimitlistforChromosome(String chromosome) {
		//X chromosome is at index 22
		
		if (chromosome.equalsIgnoreCase("X")){
			return listUL.get(22);
		}
		//Y chromosome comes at last index
		else if (chromosome.equalsIgnoreCase("Y")){
			return listUL.get(23);
		}else {
			try {
				int chromIndex = Integer.valueOf(chromosome);
				return listUL.get(chromIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	
	public static void main(String[] args) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
		sdf.setLenient(false);
		String startStr = sdf.format(new Date());

		System.out.println("START: " + startStr);
		createListForChromosomeInfo("E:\\DATA\\WORK_BACKUP\\DATA_DOWNLOAD\\TABIXREADER", "dbNSFP2.0b3");
		//retrieve the Interval file-name
		String fileName = getFileNameForChrmosomePos("X" , 101381936);
		System.out.println("fileName =" + fileName);
		
		String endStr = sdf.format(new Date());
		System.out.println("END: " + endStr);
		System.exit(0);
		
	}


	

	/**
	 * Binary search finds the first zone whose upper limit is at least pos: a miss returns
	 * -(insertion point) - 1, so -3 becomes insertion point 2. Past the last limit returns null.
	 */
	public static String getFileNameForChrmosomePos(String chromId, int pos) {
		// The chromosome name is first turned into its list index, so "X" becomes "22" and "5"
		// becomes "4".
		ArrayList<VariantInterval> upperLimitList = getUpperLimitlistforChromosome(getIndexforChr(chromId));
		int result = Collections.binarySearch(upperLimitList, new VariantInterval(pos, ""), chrPosOrder);
		if(result < 0) {
			result = Math.abs(result);
			result--;
		}
		if(result == upperLimitList.size()) {
			return null;
		}
		return upperLimitList.get(result).getFileName();
	}
	
	
	/*
	 * Returns 22 for the X chromosome and 23 for the Y chromosome;
	 * for others it returns chromosome - 1
	 */
	private static String getIndexforChr(String chromosome) {
		String index = "";
		if (chromosome.equalsIgnoreCase("X")){
			index = "22";
		}
		//Y chromosome comes at last index
		else if(chromosome.equalsIgnoreCase("Y")){
			index = "23";
		}
		else {
			int chromNumber = Integer.parseInt(chromosome);
			index = (--chromNumber)+"";
		}
		return index;
	}
	
	
	/*
	 * Creates ArrayList<ArrayList<VariantInterval>> which contains list of upper limits for position and corresponding file name.
	 * Data gets loaded only once.
	 * Subsequent calls to this method just returns from beginning. 
	 * For each index/Chromosome this lists contains ArrayList<VariantInterval> 
	 * which will be sorted order of chromosome positions 
	 * so that binary search algorithm can used.
	 * NOTE: X chromosome is stored at index 22 and Y chromosome at index 23
	 * */
	public static void createListForChromosomeInfo(String indexFileBasePath, String indexFileName) {
		// Loading happens once per JVM; later calls return immediately even with other paths or
		// names.
		if(listUL.size() > 0) return;
		int chromIndex = 0;
		final int maxChromNo = 24;
		InputStream din = null;
		try {
			din = SamBamUtil.getStreamReader(indexFileBasePath + "IndexData");
			Properties properties = new Properties();
			properties.load(din);
			while(chromIndex < maxChromNo) {
				ArrayList<VariantInterval> upperLimitList = new ArrayList<VariantInterval>();
				String strKey = "";
				//temporary storage - to create VariantInterval
				String strVal = ""; 
				String chr = getChrNameforindex(chromIndex);
				int count = 1;
				try {
					while(true) {
						// Keys are tried as zone 1, 2, 3 and so on until one is missing, so any
						// gap in zone numbers ends that chromosome's list.
						strKey =  indexFileName + "_variant" + ".chr" + chr + "_z" + count++; //Note: index for zones starts from 1.
						strVal = (String) properties.get(strKey);
						if(strVal == null) {
							break;
						} else {
							// count was already incremented twice past the current zone, so count
							// - 2 is its zero-based position, keeping the list in zone order.
							upperLimitList.add(count - 2, new VariantInterval(Integer.parseInt(strVal), strKey));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A chromosome whose zones fail to parse still gets a list, possibly empty or
				// partial, so indices stay aligned.
				listUL.add(chromIndex, upperLimitList);
				chromIndex++;
			}
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Index file not found: " + indexFileBasePath + "IndexData", e);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load index file: " + indexFileBasePath + "IndexData", e);
		} finally {
			try {
				if (din != null) {
					din.close();
					din = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inverse of getIndexforChr: 22 gives "X", 23 gives "Y", and any other index n gives n + 1.
	 */
	private static String getChrNameforindex(int chromIndex) {
		String chrStr = "";
		switch (chromIndex) {
		
		case 22: chrStr = "X"; break;
		case 23: chrStr = "Y"; break;
		default : chrStr = (chromIndex + 1) +""; break;
		
		}
		return chrStr;
	}


}
