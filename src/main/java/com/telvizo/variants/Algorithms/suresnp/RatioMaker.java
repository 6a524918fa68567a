/*
 * Turns VCF pileup records into per-base depth and allele counts for design regions read from a
 * probe file, then writes per-region medians and builds a histogram of them. MakeRatios parses the
 * regions and, depending on pileupType, runs either the single-sample path or the paired path.
 * Both paths walk the regions with NormalizeRegion, which pulls entries forward from a
 * VcfFileIterator and keeps entries that may matter to later regions in the shared overlapBuffer.
 * Normalize then divides alt and ref counts by the ratio value at each base, and overlapping split
 * regions are folded together first. The iterators and buffer are instance state, so one
 * RatioMaker runs one pass at a time, and the buffer is reset between files.
 */
package com.telvizo.variants.Algorithms.suresnp;

import ca.mcgill.mcb.pcingola.fileIterator.SeekableBufferedReader;
import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.common.NaNRemoveRefill;
import com.telvizo.variants.common.Utils;
import com.telvizo.variants.common.math.ErrorFunction;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RatioMaker {

	/**
	 * Picks the mode in MakeRatios: 0 runs one sample, 1 runs a sample against a normal, and any
	 * other value makes MakeRatios return the parsed regions untouched.
	 */
	public int pileupType =0;
	/**
	 * Opened by the two run paths; NormalizeRegion without an iterator argument reads vf, so vf
	 * must be open before it is called, and vf_normal is used only by the paired path.
	 */
	private VcfFileIterator vf =null,vf_normal = null;
	/**
	 * Holds the histogram of the non-X values from the paired path; only MakeDistributions assigns
	 * it, so it stays null after a single-sample run.
	 */
	private List<float[]> dist = null ;

	public List<float[]> getDist() {
		return dist;
	}



	public void setDist(List<float[]> dist) {
		this.dist = dist;
	}



	//we need a buffer for the region that has been seen by vf or vf_normal but hasnt been used yet.
	private List<VcfEntry> overlapBuffer = new ArrayList<VcfEntry>();



	/**
	 * Fixes the mode for later MakeRatios calls; the buffer starts empty.
	 */
	public RatioMaker(int pileupType)
	{
		this.pileupType=pileupType;
		overlapBuffer = new ArrayList<VcfEntry>();

	}

	/**
	 * Drops carried-over entries; the paired path calls it after each file so that entries read
	 * from the sample file are not matched against the normal file's regions.
	 */
	public void ResetBuffer(){
		overlapBuffer = new ArrayList<VcfEntry>();
	}




	/**
	 * Inputs are checked first, so a null or empty file array or probe path throws before anything
	 * is read; all regions are parsed as amplicons before dispatching on pileupType.
	 */
	public List<DesignRegion> MakeRatios(String[] inputf,String outputfile,String probefile) throws Exception
	{
		if(inputf==null || inputf.length==0 || probefile==null || probefile.isEmpty()){
			throw new Exception( " need inputs");
		}

		RegionsParser rp = new RegionsParser(probefile,Region.RegionType.AMPLICON);

		List<DesignRegion> region_list = new ArrayList<DesignRegion>();
		// A parse error is only printed, and processing goes on with the regions read before it.
		try{
			while(rp.hasNext())
			{
				region_list.add(rp.next());
			}

		}
		catch(Exception d)
		{
			d.printStackTrace();
		}

		switch(pileupType)
		{
		case 0:
			// Only inputf[0] is read here; the single-sample path updates region_list in place, so
			// the list returned below carries its counts.
			MakeRatiosSingleSample(inputf[0],outputfile,region_list);
			break;
		case 1:
			if(inputf.length!=2)
			{
				throw new Exception ("incorrect number of files for pair");
			}
			// Pair mode replaces the list with new normalized clones.
			region_list = MakeRatiosPair(inputf,outputfile,region_list);
			break;
		default:
			break;
		}

		return region_list;
	}








	/**
	 * Fills two independent copies of the regions, one from each file, divides the sample depth by
	 * the normal depth, divides counts by that ratio, and writes the medians.
	 */
	private List<DesignRegion> MakeRatiosPair(String[] inputf, String outputfile,
			List<DesignRegion> region_list2) throws Exception {


		//make separate copies for the two samples so they don't share region objects
		List<DesignRegion> region_list_copy = new ArrayList<DesignRegion>(region_list2.size());
		List<DesignRegion> region_list_normal_copy = new ArrayList<DesignRegion>(region_list2.size());

		for(int j=0; j<region_list2.size() ; j++)
		{
			DesignRegion d = region_list2.get(j);
			// Null regions are dropped from both copies, so the copies stay index-aligned with
			// each other but not necessarily with region_list2.
			if(d !=null)
			{
				region_list_normal_copy.add(d.clone());
				region_list_copy.add(d.clone());
			}
		}

		String file1 = inputf[0];
		String file2 = inputf[1];

		SeekableBufferedReader sf1 = new SeekableBufferedReader(file1);
		SeekableBufferedReader sf2 = new SeekableBufferedReader(file2);

		// The header has to be consumed before NormalizeRegion starts pulling data lines.
		this.vf = new VcfFileIterator(sf1);
		this.vf.readHeader();

		this.vf_normal = new VcfFileIterator(sf2);
		this.vf_normal.readHeader();



		// The constant scales every normal value in the divisor used by NormalizeRegionPair.
		List<DesignRegion> normalizedPair =  NormalizeRegionPair(region_list_copy,region_list_normal_copy,0.6589786f);
		// At this point the ratio arrays hold sample/normal ratios, so Normalize divides alt and
		// ref counts by those ratios, not by depths.
		List<DesignRegion> normalized = Normalize(normalizedPair);

		MakeDistributions(outputfile,normalized);
		return normalized;
	}






	/**
	 * Splits the non-filtered regions into chrX and the rest, and reduces each region to the
	 * medians of its NaN-free ratio, alt and ref arrays. Both groups are scaled by the median of
	 * the non-X group and written as tab-separated lines to two files, and then a histogram is
	 * built for each group.
	 */
	private void MakeDistributions(String outputfile, List<DesignRegion> normalized) throws Exception  {

		// The name is joined with a backslash, so outputfile is used as a directory.
		String auroutputfile = outputfile+"\\"+"outputRatio.txt";
		String auroutputfile2 = outputfile+"\\"+"outputRatioXY.txt";
		BufferedWriter br = new BufferedWriter(new FileWriter(auroutputfile));
		BufferedWriter auroutput2 = new BufferedWriter(new FileWriter(auroutputfile2));
		NaNRemoveRefill nanRemover = new NaNRemoveRefill();

		//per region we take the median value of the logratio, altlr and reflr.


		List<Float> altLr = new ArrayList<Float>();
		List<Float> logRatio = new ArrayList<Float>();
		List<Float> refLr = new ArrayList<Float>();

		List<Float> XaltLr = new ArrayList<Float>();
		List<Float> XlogRatio = new ArrayList<Float>();
		List<Float> XrefLr = new ArrayList<Float>();


		List<Integer> start = new ArrayList<Integer>();
		List<Integer> Xstart = new ArrayList<Integer>();

		List<String> Xchr = new ArrayList<String>();
		List<String> Chr = new ArrayList<String>();


		String tab = "\t";

		for(int i=0;i<normalized.size();i++)
		{

			DesignRegion d = normalized.get(i);

			if(d !=null && !d.isFiltered()){



				// A region that throws is skipped silently. All list adds come after every
				// computation, so each region adds to all five lists or to none, which keeps them
				// index-aligned for the write loops.
				try{
					String Chrstring = d.getChr();
					// Only a name equal to chrX, ignoring case, goes to the X lists; chrY and
					// every other chromosome fall through to the main lists.
					if(Chrstring.equalsIgnoreCase("chrX") && !Chrstring.equalsIgnoreCase("chrY")){


						float[] LogRatioD = d.getLogratio();
						LogRatioD = nanRemover.onlyRemoveNaNs(LogRatioD);


						float[] altlr = d.getAltLr();
						altlr = nanRemover.onlyRemoveNaNs(altlr);

						float[] reflr = d.getRefLr();
						reflr = nanRemover.onlyRemoveNaNs(reflr);


						float medlogratio = Utils.calcMedianfloatArray(LogRatioD);
						float medaltlr = Utils.calcMedianfloatArray(altlr);
						float medreflr = Utils.calcMedianfloatArray(reflr);


						// Regions whose median ratio is zero or below are left out; a NaN median
						// is kept, since NaN <= 0 is false.
						if(medlogratio <=0){
							continue;
						}


						XlogRatio.add(medlogratio);
						XaltLr.add(medaltlr);
						XrefLr.add(medreflr);

						Xstart.add(d.getStart());
						Xchr.add(Chrstring);
						continue;

					}




					float[] LogRatioD = d.getLogratio();

					LogRatioD = nanRemover.onlyRemoveNaNs(LogRatioD);

					float[] altlr = d.getAltLr();
					altlr = nanRemover.onlyRemoveNaNs(altlr);

					float[] reflr = d.getRefLr();
					reflr = nanRemover.onlyRemoveNaNs(reflr);


					float medlogratio = Utils.calcMedianfloatArray(LogRatioD);
					float medaltlr = Utils.calcMedianfloatArray(altlr);
					float medreflr = Utils.calcMedianfloatArray(reflr);

					if(medlogratio <= 0){
						continue;
					}

					logRatio.add(medlogratio);
					altLr.add(medaltlr);
					refLr.add(medreflr);

					start.add(d.getStart());
					Chr.add(Chrstring);

				}
				catch(Exception l)
				{
				}
			}

		}


		float[] areaLogRatio  = Utils.arrayListToFloatArray(logRatio);
		int[] areaStart  = Utils.arrayListToIntArray(start);
		// The median of the non-X medians is the reference for both groups below.
		float medGenomeRatio = Utils.calcMedianfloatArray(areaLogRatio);

		
		
		
		float[] areaLogRatioX  = Utils.arrayListToFloatArray(XlogRatio);
		int[] areaStartX  = Utils.arrayListToIntArray(Xstart);		
		float medGenomeRatioX = Utils.calcMedianfloatArray(areaLogRatioX);
		
		
		// Each value becomes log2(value / reference): medians 2, 4 and 8 give reference 4, then
		// 0.5, 1 and 2, then -1, 0 and 1. With a zero reference the values are written as plain
		// ratios with no log.
		if(medGenomeRatio != 0){
			//convert to normalize by genome
			areaLogRatio= Utils.log2(Utils.scalarDivide(    areaLogRatio,medGenomeRatio));
			areaLogRatioX= Utils.log2(Utils.scalarDivide(    areaLogRatioX,medGenomeRatio));

		}



		for(int k=0;k<areaLogRatio.length;k++)
		{
			// Columns are chromosome, region start, scaled ratio, median alt and median ref; index
			// k lines up across the five lists.
			br.write(Chr.get(k) + tab + start.get(k) +  tab  + areaLogRatio[k]  + tab + altLr.get(k) + tab + refLr.get(k)  +  "\n" );
		}

		br.close();

		for(int k=0;k<areaLogRatioX.length;k++)
		{
			auroutput2.write(Xchr.get(k)+ tab + Xstart.get(k) +  tab  + areaLogRatioX[k]  + tab + XaltLr.get(k) + tab + XrefLr.get(k)  +  "\n" );
		}


		auroutput2.close();




		// Sorting a copy leaves areaLogRatio in region order.
		float[] sortedArray = new float[areaLogRatio.length];
		System.arraycopy(areaLogRatio,0,sortedArray,0,areaLogRatio.length);
		Arrays.sort(sortedArray);

		// The divisor 2*sqrt(2)*erfinv(0.5) is about 1.349, the interquartile range of a standard
		// normal, so bandwidth estimates a standard deviation from the IQR.
		float iqr = Utils.calcIQR(sortedArray,25);
		float bandwidth = (float)(iqr/(2*Math.sqrt(2)*ErrorFunction.errorFunctionInverse(.5)));
		// The bin count is 2/bandwidth, clamped to 8..12 and truncated. Bandwidth 0.2 gives 10,
		// 0.1 gives 20 and then 12, and 0.5 gives 4 and then 8. A zero IQR gives Infinity and so
		// 12, while a NaN IQR passes through Math.max and Math.min and casts to 0.
		int auto_binsize = (int) Math.min(12, Math.max(8, 2/bandwidth));


		float[] sortedArrayX = new float[areaLogRatioX.length];
		System.arraycopy(areaLogRatioX,0,sortedArrayX,0,areaLogRatioX.length);
		Arrays.sort(sortedArrayX);
		



		float iqr_x = Utils.calcIQR(sortedArrayX,25);
		float bandwidth_x = (float)(iqr_x/(2*Math.sqrt(2)*ErrorFunction.errorFunctionInverse(.5)));

		// The X values use the same bin rule with their own IQR.
		int auto_binsize_x = (int) Math.min(12, Math.max(8, 2/bandwidth_x));


		// Only the non-X histogram is kept in dist; the return value of the X call is discarded.
		this.dist =  Utils.getXYforPdf(sortedArray, auto_binsize, true,"distAuto_test.txt","snpdata_test.txt");
		Utils.getXYforPdf(sortedArrayX, auto_binsize_x, true,"distXY.txt","snpdataXY.txt");





	}



	/**
	 * Reads the sample file for all regions, then the normal file for all regions, then replaces
	 * each sample ratio value base by base with sample / (scaleFactor * normal). A region that
	 * throws is printed and left out of its pass.
	 */
	private List<DesignRegion> NormalizeRegionPair(List<DesignRegion> region_list,
			List<DesignRegion> region_list_normal, float scaleFactor) throws Exception {

		List<DesignRegion> all_regions = new ArrayList<DesignRegion> (region_list.size());;
		List<DesignRegion> all_regions_normal2 = new ArrayList<DesignRegion> (region_list_normal.size());;



		//1st everything from the aberrant sample
		for(int i=0;i<region_list.size();i++)
		{

			DesignRegion d = region_list.get(i);

			try{
				if(d !=null)
				{
					// The two-argument variant fills a clone and reads from the given iterator;
					// its result is cloned again before it is stored.
					DesignRegion d2 = NormalizeRegion(d,this.vf);
					all_regions.add(d2.clone());
				}
			}
			catch(Exception l){
				l.printStackTrace();				
			}

		}


		// Closing and resetting here keeps entries buffered from the sample file out of the normal
		// pass.
		this.vf.close();
		this.ResetBuffer();



		//then everything from the normal sample
		for(int i=0;i<region_list_normal.size();i++)
		{
			DesignRegion d = region_list_normal.get(i);
			try{
				if(d !=null)
				{
					DesignRegion d2 = NormalizeRegion(d,this.vf_normal);
					all_regions_normal2.add(d2.clone());
				}

			}
			catch(Exception l)
			{
				l.printStackTrace();

			}
		}


		this.vf_normal.close();
		this.ResetBuffer();

		// The pairing below is by index, so both lists must hold the same number of regions.
		if(all_regions.size() != all_regions_normal2.size())
		{
			throw new Exception ("expect same size");
		}



		for(int k=0;k<all_regions.size();k++)
		{
			DesignRegion aberrantRegion = all_regions.get(k);
			DesignRegion normalRegion = all_regions_normal2.get(k);

			float[] abberantLogRatio = aberrantRegion.getLogratio();
			float[] normalLogRatio = normalRegion.getLogratio();


			//we want to normalize by the normal genome logratio.
			for(int i=0;i<abberantLogRatio.length;i++)
			{
				// Sample depth 60 and normal depth 50 give 60 / (0.6589786 * 50), about 1.82, and
				// a zero normal depth gives NaN. The normal array must be at least as long as the
				// sample array, because an index error here is not caught.
				float normalizedRatio = Float.NaN;
				float val = abberantLogRatio[i];
				float normalval = normalLogRatio[i];
				if(normalval != 0)
				{
					normalizedRatio = val/(scaleFactor * normalval);
				}
				abberantLogRatio[i] = normalizedRatio;
			}

			aberrantRegion.setLogratio(abberantLogRatio);
			all_regions.set(k, aberrantRegion);

		}


		return all_regions;
	}






	/**
	 * Fills each region in place from one VCF, divides counts by depth, writes the non-X regions
	 * whose median ratio value is at least 20 to outputRatio.txt, and builds a histogram whose
	 * result is not kept.
	 */
	private void MakeRatiosSingleSample(String inputfile,String outputfile,List<DesignRegion> region_list) throws Exception
	{

		//entries read past the current region are held in overlapBuffer for the next region

		this.vf = new VcfFileIterator(new SeekableBufferedReader(inputfile));
		this.vf.readHeader();






		for(int i=0;i<region_list.size();i++)
		{

			DesignRegion d = region_list.get(i);
			try{
				if(d !=null)
				{
					// The no-iterator variant reads this.vf and fills d's own arrays, and it may
					// return early with d marked filtered. If it throws, the original entry stays
					// at index i.
					DesignRegion d2 = NormalizeRegion(d);
					region_list.set(i, d2);
				}

			}
			catch(Exception l)
			{

				l.printStackTrace();
			}
		}


		this.vf.close();


		// Normalize skips filtered regions, and so does the loop below.
		List<DesignRegion> all_regions = Normalize(region_list);



		String auroutputfile = outputfile+"\\"+"outputRatio.txt";
		String auroutputfile2 = outputfile+"\\"+"outputRatioXY.txt";
		BufferedWriter br = new BufferedWriter(new FileWriter(auroutputfile));
		BufferedWriter auroutput2 = new BufferedWriter(new FileWriter(auroutputfile2));



		//per region we take the median value of the logratio, altlr and reflr.


		List<Float> altLr = new ArrayList<Float>();
		List<Float> logRatio = new ArrayList<Float>();
		List<Float> refLr = new ArrayList<Float>();
		List<Integer> start = new ArrayList<Integer>();
		List<String> Chr = new ArrayList<String>();



		String tab = "\t";


		for(int i=0;i<all_regions.size();i++)
		{

			DesignRegion d = all_regions.get(i);

			if(d !=null && !d.isFiltered()){


				try{
					String Chrstring = d.getChr();

					// This test keeps every chromosome except chrX, chrY included.
					if(!Chrstring.equalsIgnoreCase("chrX") || Chrstring.equalsIgnoreCase("chrY")){

						new NaNRemoveRefill();
						float[] LogRatioD = d.getLogratio();
						LogRatioD = NaNRemoveRefill.onlyRemoveNaNs(LogRatioD);


						float[] altlr = d.getAltLr();
						altlr = NaNRemoveRefill.onlyRemoveNaNs(altlr);

						float[] reflr = d.getRefLr();
						reflr = NaNRemoveRefill.onlyRemoveNaNs(reflr);


						float medlogratio = Utils.calcMedianfloatArray(LogRatioD);
						float medaltlr = Utils.calcMedianfloatArray(altlr);
						float medreflr = Utils.calcMedianfloatArray(reflr);


						// The ratio array here holds the DP sums added in NormalizeRegion, scaled
						// only inside split stretches, so this drops regions whose median summed
						// depth is under 20, the same cutoff as the per-entry DP check.
						if(medlogratio < 20)
						{

							continue;

						}



						logRatio.add(medlogratio);
						altLr.add(medaltlr);
						refLr.add(medreflr);
						start.add(d.getStart());
						Chr.add(Chrstring);
						continue;

					}

				}
				catch(Exception l)
				{
				}
			}

		}


		float[] areaLogRatio  = Utils.arrayListToFloatArray(logRatio);
		int[] areaStart  = Utils.arrayListToIntArray(start);
		float medGenomeRatio = Utils.calcMedianfloatArray(areaLogRatio);


		//for a single sample, dont normalize by anything



		for(int k=0;k<areaLogRatio.length;k++)
		{
			// Values are written as raw medians, without the log2 step of the paired path.
			br.write(Chr.get(k) + tab + start.get(k) +  tab  + areaLogRatio[k]  + tab + altLr.get(k) + tab + refLr.get(k) +   "\n" );
		}

		br.close();







		float[] sortedArray = new float[areaLogRatio.length];
		System.arraycopy(areaLogRatio,0,sortedArray,0,areaLogRatio.length);
		Arrays.sort(sortedArray);

		float iqr = Utils.calcIQR(sortedArray,25);
		float bandwidth = (float)(iqr/(2*Math.sqrt(2)*ErrorFunction.errorFunctionInverse(.5)));
		// This is the same 8..12 bin rule as in MakeDistributions.
		int auto_binsize = (int) Math.min(12, Math.max(8, 2/bandwidth));



		// The return value is discarded, so dist is not set in this mode.
		Utils.getXYforPdf(sortedArray, auto_binsize, true,"snpDataSingle.txt","distSingle.txt");



	}




	/**
	 * Adds the counts of the entries of this.vf that fall in dr to dr's own arrays, sharing
	 * overlapBuffer with the calls for neighbouring regions. Buffered entries are matched first,
	 * then new entries are read until one ends the region or the file ends. Reading is forward
	 * only, and entries passed over are not kept, so regions need to come in the VCF's order. An
	 * entry with DP under 20 marks dr filtered and returns at once.
	 */
	private DesignRegion NormalizeRegion(DesignRegion dr) throws IOException
	{

		int pointerepresent =0;



		float[] LogRatioD = dr.getLogratio();
		float[] Altlr = dr.getAltLr();
		float[] Reflr = dr.getRefLr();
		String region_chr = dr.getChr();
		int region_start = dr.getStart();
		int region_end = dr.getEnd();

		int new_start = Integer.MIN_VALUE;

		List<VcfEntry> temp_overlap = new ArrayList<VcfEntry>();


		//first check the entries left over from the previous region
		if(!overlapBuffer.isEmpty()){
			// When the buffer is rebuilt below, only an entry with status -1 survives; entries
			// counted, skipped, or not reached after a -1 or -4 break are all dropped.
			bufferLoop:
			for(VcfEntry r: overlapBuffer)
			{

				int status = dr.getIntersectStatus(r, region_start, region_end, region_chr);

				switch(status)
				{

				case -1:

					//keep it for the next region and stop scanning the buffer
					temp_overlap.add(r);

					break bufferLoop;

				case 0:

					// An entry without DP4 is skipped, and it is gone from the buffer afterwards
					// as well.
					String my_value = r.getInfo("DP4");
					if(my_value==null || my_value.isEmpty())
					{
						break;
					}

					// A missing DP makes Float.parseFloat throw, which leaves the method; the
					// callers print it.
					float DP = Float.parseFloat(r.getInfo("DP"));

					// This return skips the buffer rebuild, so overlapBuffer keeps all its entries
					// for the next call, and no new lines are read.
					if(DP<20){
						dr.setFiltered(true);
						return dr;
					}


					// DP4 holds four counts in the standard order ref forward, ref reverse, alt
					// forward, alt reverse. Fields 0 and 1 go to ref and fields 2 and 3 go to alt
					// for every base from overlap start to overlap end inclusive, indexed from the
					// region start.
					String[] arr = my_value.split(",");

					//DP is only counted where the summed DP4 counts agree with it within the threshold
					float error_threshold = 2;
					float error = 0;
					int overlap_start = dr.getOverlap_start();
					int overlap_end = dr.getOverlap_end();
					for(int j=overlap_start;j<=overlap_end;j++)
					{
						int j_index = j - region_start;
						Altlr[j_index] = Altlr[j_index] + (Float.parseFloat(arr[2]) + Float.parseFloat(arr[3]));
						Reflr[j_index]  = Reflr[j_index] + (Float.parseFloat(arr[0]) + Float.parseFloat(arr[1]));
						// The check uses the running totals at the base. With DP4 10,12,5,3 and DP
						// 30 on a base still at zero, alt 8 plus ref 22 equals 30, so 30 is added
						// to the ratio array. A second such entry on that base gives 60 against 30
						// and is not counted.
						error =   Math.abs((Altlr[j_index]+ Reflr[j_index]) - DP);
						if(error <= error_threshold)
						{
							LogRatioD[j_index] += DP;
						}

					}
					break;

				case -2:
					break;

				case -3:
					break;

				case -4:
				default:
					break bufferLoop;

				}
			}

			// After the rebuild the buffer holds only the entry kept by the -1 case, if there was
			// one.
			overlapBuffer = new ArrayList<VcfEntry>();
			overlapBuffer.addAll(temp_overlap);
		}

		readLoop:
		while(vf.hasNext())
		{

			VcfEntry s = vf.next();



			// Unlike the buffer scan, this uses the one-argument status check.
			int status = dr.getIntersectStatus(s);
			switch(status)
			{

			case -1:
				//hold onto it for the next region
				overlapBuffer.add(s);
				break readLoop;

			case 0:


				String my_value = s.getInfo("DP4");
				if(my_value==null || my_value.isEmpty())
				{
					break;
				}

				float DP = Float.parseFloat(s.getInfo("DP"));

				if(DP<20){
					dr.setFiltered(true);
					return dr;
				}
				String[] arr = my_value.split(",");

				//DP is only counted where the summed DP4 counts agree with it within the threshold
				float error_threshold = 2;
				float error = 0;
				int overlap_start = dr.getOverlap_start();
				int overlap_end = dr.getOverlap_end();
				for(int j=overlap_start;j<=overlap_end;j++)
				{
					int j_index = j - region_start;
					Altlr[j_index] = Altlr[j_index] + (Float.parseFloat(arr[2]) + Float.parseFloat(arr[3]));
					Reflr[j_index]  = Reflr[j_index] + (Float.parseFloat(arr[0]) + Float.parseFloat(arr[1]));
					error =   Math.abs((Altlr[j_index]+ Reflr[j_index]) - DP);
					if(error <= error_threshold)
					{
						LogRatioD[j_index] += DP;
					}

				}

				// A counted entry is also buffered, so the next region checks it first and can
				// count it too if it overlaps there.
				overlapBuffer.add(s);

				break;

			// Entries with status -2 or -3 are consumed from the iterator and kept nowhere.
			case -2:
				break;

			case -3:
				break;

			case -4:
				//total region passed
				dr.setLogratio(LogRatioD);
				dr.setAltLr(Altlr);
				dr.setRefLr(Reflr);

				// Once the region is passed, the entry that ended it is kept in the buffer with the
				// counted entries, for the next region.
				overlapBuffer.add(s);

				return dr;

			// Any other status stops reading; that entry is neither counted nor buffered.
			default:
				break readLoop;

			}

		}

		// Reached at end of file, or after a -1 or an unknown status.
		dr.setLogratio(LogRatioD);
		dr.setAltLr(Altlr);
		dr.setRefLr(Reflr);

		return dr;
	}



	/**
	 * Runs the same walk as NormalizeRegion(dr) and shares overlapBuffer, with three differences:
	 * it reads the given iterator, and it fills a clone while leaving dr untouched. Also, a DP
	 * under 20 marks the clone filtered but goes on counting instead of returning, and on status
	 * -4 it returns without the setter calls at the end.
	 */
	private DesignRegion NormalizeRegion(DesignRegion dr,VcfFileIterator vfi) throws IOException
	{

		DesignRegion d_clone = dr.clone();

		int pointerepresent =0;



		float[] LogRatioD = d_clone.getLogratio();
		float[] Altlr = d_clone.getAltLr();
		float[] Reflr = d_clone.getRefLr();
		String region_chr = d_clone.getChr();
		int region_start = d_clone.getStart();
		int region_end = d_clone.getEnd();

		int new_start = Integer.MIN_VALUE;

		List<VcfEntry> temp_overlap = new ArrayList<VcfEntry>();


		//first check the entries left over from the previous region
		if(!overlapBuffer.isEmpty()){
			bufferLoop:
			for(VcfEntry r: overlapBuffer)
			{

				int status = d_clone.getIntersectStatus(r, region_start, region_end, region_chr);

				switch(status)
				{

				case -1:

					//keep it for the next region and stop scanning the buffer
					temp_overlap.add(r);

					break bufferLoop;

				case 0:

					String my_value = r.getInfo("DP4");
					if(my_value==null || my_value.isEmpty())
					{
						break;
					}

					float DP = Float.parseFloat(r.getInfo("DP"));

					// There is no early return here, so the entry is still counted after the clone
					// is marked filtered.
					if(DP<20){
						d_clone.setFiltered(true);
					}


					String[] arr = my_value.split(",");

					//DP is only counted where the summed DP4 counts agree with it within the threshold
					float error_threshold = 2;
					float error = 0;
					int overlap_start = d_clone.getOverlap_start();
					int overlap_end = d_clone.getOverlap_end();
					for(int j=overlap_start;j<=overlap_end;j++)
					{
						int j_index = j - region_start;
						Altlr[j_index] = Altlr[j_index] + (Float.parseFloat(arr[2]) + Float.parseFloat(arr[3]));
						Reflr[j_index]  = Reflr[j_index] + (Float.parseFloat(arr[0]) + Float.parseFloat(arr[1]));
						error =   Math.abs((Altlr[j_index]+ Reflr[j_index]) - DP);
						if(error <= error_threshold)
						{
							LogRatioD[j_index] += DP;
						}

					}

					break;

				case -2:
					break;

				case -3:
					break;

				case -4:
				default:
					break bufferLoop;

				}
			}

			overlapBuffer = new ArrayList<VcfEntry>();
			overlapBuffer.addAll(temp_overlap);
		}

		VcfEntry prevSnp=null;





		readLoop:
		while(vfi.hasNext())
		{
			VcfEntry s = vfi.next();


			int status = d_clone.getIntersectStatus(s);
			switch(status)
			{

			case -1:
				//hold onto it for the next region
				overlapBuffer.add(s);
				break readLoop;

			case 0:

				String my_value = s.getInfo("DP4");
				if(my_value==null || my_value.isEmpty())
				{
					break;
				}

				float DP = Float.parseFloat(s.getInfo("DP"));

				if(DP<20){
					d_clone.setFiltered(true);

				}
				String[] arr = my_value.split(",");

				//DP is only counted where the summed DP4 counts agree with it within the threshold
				float error_threshold = 2;
				float error = 0;
				int overlap_start = d_clone.getOverlap_start();
				int overlap_end = d_clone.getOverlap_end();
				for(int j=overlap_start;j<=overlap_end;j++)
				{
					int j_index = j - region_start;
					Altlr[j_index] = Altlr[j_index] + (Float.parseFloat(arr[2]) + Float.parseFloat(arr[3]));
					Reflr[j_index]  = Reflr[j_index] + (Float.parseFloat(arr[0]) + Float.parseFloat(arr[1]));
					error =   Math.abs((Altlr[j_index]+ Reflr[j_index]) - DP);
					if(error <= error_threshold)
					{
						LogRatioD[j_index] += DP;
					}

				}

				overlapBuffer.add(s);

				break;

			case -2:
				break;

			case -3:
				break;

			case -4:

				//total region passed
				overlapBuffer.add(s);
				return d_clone;

			default:
				break readLoop;

			}

		}

		d_clone.setLogratio(LogRatioD);
		d_clone.setAltLr(Altlr);
		d_clone.setRefLr(Reflr);

		return d_clone;
	}





	/**
	 * Divides each base's alt and ref counts by the ratio value at the same base, in list order,
	 * updating the regions in place. A split region that intersects a split previous region first
	 * has the shared stretch rescaled by the ratio of the two regions' medians. Null and filtered
	 * regions are skipped, but they still serve as prev for the next index.
	 */
	private List<DesignRegion> Normalize(List<DesignRegion> region_list) {

		DesignRegion prev = null;

		// The loop starts at 0; the region at index 0 has no prev and is normalized as a whole
		// row.
		for(int j=0;j<region_list.size();j++)
		{

			// prev is the list neighbour even when it is null or filtered.
			prev = j > 0 ? region_list.get(j-1) : null;
			DesignRegion this_d = region_list.get(j);

			if(this_d == null || this_d.isFiltered())	continue;

			int dstart = this_d.getStart();
			int dend = this_d.getEnd();

			float[] LogRatio = this_d.getLogratio();

			float[] altlr = this_d.getAltLr();
			float[] reflr = this_d.getRefLr();

			//a split region that overlaps the previous one
			if(this_d.isSplit() && prev != null && prev.isSplit()){
				if(prev.intersects(this_d)){



					int split_s = this_d.getSplit_start();
					int split_e = this_d.getSplit_end();

					float[] altlr_prev = prev.getAltLr();
					float[] reflr_prev = prev.getRefLr();
					float[] LogRatio_prev = prev.getLogratio();


					int prev_start = prev.getStart();
					int prev_end = prev.getEnd();


					//ratio of the median values of the two regions

					float Ratio = Utils.calcMedianfloatArray(LogRatio) / Utils.calcMedianfloatArray(LogRatio_prev);

					// With medians 40 here and 80 in prev, Ratio is 0.5; in the split stretch a
					// value of 40 here becomes 20, and a value of 80 in prev becomes 80 * (1 -
					// 0.5) = 40.
					float numalt_region = Utils.calcMedianfloatArray(altlr);
					float numalt_prev = Utils.calcMedianfloatArray(altlr_prev);

					float numref_region = Utils.calcMedianfloatArray(reflr);
					float numref_prev = Utils.calcMedianfloatArray(reflr_prev);



					float altlr_normalize=1,reflr_normalize=1;



					//we fold the two regions together proportional to the scale
					for(int c =split_s;c<split_e;c++)
					{
						// The indexes are clamped to the last element, so positions past an
						// array's end all fall on that element.
						int index_region = Math.min(c-dstart, LogRatio.length-1);
						int index_prev = Math.min(c-prev_start, LogRatio_prev.length-1);
						LogRatio[index_region] = LogRatio[index_region] * Ratio;
						LogRatio_prev[index_prev] = LogRatio_prev[index_prev] * (1-Ratio);

						// A zero ratio value leaves the counts undivided instead of dividing by
						// zero.
						if(LogRatio[index_region]!=0){
							altlr[index_region] = altlr[index_region] * altlr_normalize/ LogRatio[index_region];
							reflr[index_region] = reflr[index_region] * reflr_normalize/ LogRatio[index_region];
						}
						if(LogRatio_prev[index_prev] !=0)
						{
							altlr_prev[index_prev] = altlr_prev[index_prev] * (1 - altlr_normalize) / LogRatio_prev[index_prev];
							reflr_prev[index_prev] = reflr_prev[index_prev] * (1-reflr_normalize) / LogRatio_prev[index_prev];
						}
					}





					for(int c =dstart;c<split_s;c++)
					{
						int index_region = Math.min(c-dstart, LogRatio.length-1);

						if(LogRatio[index_region] != 0){
							altlr[index_region] = altlr[index_region] / LogRatio[index_region];
							reflr[index_region] = reflr[index_region] / LogRatio[index_region];

						}
					}



					// The loops cover the parts outside the shared split stretch and apply the
					// plain per-base division to them; prev's parts are divided here only if prev
					// was skipped as filtered in the prior iteration.
					for(int c =split_e;c<dend;c++)
					{
						int index_region = Math.min(c-dstart, LogRatio.length-1);
						if(LogRatio[index_region] != 0){
							altlr[index_region] = altlr[index_region] / LogRatio[index_region];
							reflr[index_region] = reflr[index_region] / LogRatio[index_region];
						}
					}


					if(prev.isFiltered()){
					for(int c =prev_start;c<split_s;c++)
					{		
						int index_prev = Math.min(c-prev_start, LogRatio_prev.length-1);
						if(LogRatio_prev[index_prev] !=0)
						{		
							altlr_prev[index_prev] = altlr_prev[index_prev] / LogRatio_prev[index_prev];
							reflr_prev[index_prev] = reflr_prev[index_prev] / LogRatio_prev[index_prev];
						}

					}


					for(int c =split_e;c<prev_end;c++)
					{
						int index_prev = Math.min(c-prev_start, LogRatio_prev.length-1);
						if(LogRatio_prev[index_prev] != 0){
							altlr_prev[index_prev] = altlr_prev[index_prev] / LogRatio_prev[index_prev];
							reflr_prev[index_prev] = reflr_prev[index_prev] / LogRatio_prev[index_prev];
						}


					}




					}

					//store all the results into this_d and prev

					this_d.setLogratio(LogRatio);
					this_d.setAltLr(altlr);
					this_d.setRefLr(reflr);


					prev.setLogratio(LogRatio_prev);
					prev.setAltLr(altlr_prev);
					prev.setRefLr(reflr_prev);


					// Both neighbours are written back, and continue skips the whole-row division
					// for this region.
					region_list.set(j, this_d);
					region_list.set(j-1, prev);

					continue;

				}



			}

			//not split regions, then just normalize to whole rows
			for(int c =0;c<LogRatio.length;c++)
			{

				//normalized by the value in that exact location
				if(LogRatio[c] != 0){
					// Alt 8, ref 22 and ratio value 30 at a base give 8/30 ≈ 0.267 and 22/30 ≈
					// 0.733; bases with a zero ratio value keep their raw counts.
					altlr[c] = altlr[c]/LogRatio[c];
					reflr[c] = reflr[c]/LogRatio[c];
				}


			}



			this_d.setLogratio(LogRatio);
			this_d.setAltLr(altlr);
			this_d.setRefLr(reflr);

			region_list.set(j, this_d);





		}
		return region_list;

	}



	/**
	 * Runs the paired mode on two fixed input files with a fixed output directory and probe file,
	 * prints any exception, and then prints done.
	 */
	public static void main(String[] args) {
		RatioMaker RP = new RatioMaker(1);

		String[] inputFiles = new String[] {"C:\\agilent\\Agilent_SureCall_1.0.1.0\\Client\\SAM_Utilities\\test.out","C:\\agilent\\Agilent_SureCall_1.0.1.0\\Client\\SAM_Utilities\\RefMale.out"};


		String outfile = "C:\\agilent\\Agilent_SureCall_1.0.1.0\\Client\\SAM_Utilities\\";
		String probe = "C:\\Users\\user\\test.probe.bed";

		try{
			RP.MakeRatios(inputFiles, outfile, probe);
		}
		catch(Exception p)
		{
			p.printStackTrace();
		}
		System.out.println("done");

	}



}
