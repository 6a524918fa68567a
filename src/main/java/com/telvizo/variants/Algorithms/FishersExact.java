/*
 * Computes Fisher's exact test p-values for a 2x2 table {a, b; c, d}, using a table of log
 * factorials built once in the constructor. getP gives the hypergeometric probability of a single
 * table. The tail methods start from the observed table and step through the tables with the same
 * row and column totals, moving one count along the diagonal per step and summing getP for each.
 * Any table whose total exceeds maxSize yields NaN.
 */
package com.telvizo.variants.Algorithms;

public class FishersExact {

	private static final boolean DEBUG = false;

	int maxSize;
	/**
	 * Logs keep the products within range, since raw factorials exceed the double range past 170.
	 */
	private double[] f;

	public FishersExact(int maxSize) {
		this.maxSize = maxSize;
		this.f = new double[this.maxSize + 1];

		this.f[0] = 0;
		double d = 1;

		// f[i] holds log(i!)
		for (int i = 1; i <= this.maxSize; i++)
			this.f[i] = (this.f[(i - 1)] + Math.log(i));
	}

	/**
	 * Returns (a+b)!(c+d)!(a+c)!(b+d)! / (a!b!c!d!n!), computed through the logs. For {2,1,3,0}:
	 * 3!·3!·5!·1! = 4320 over 2!·1!·3!·0!·6! = 8640, giving 0.5. A negative cell throws on the
	 * array index, and the catch turns that into NaN.
	 */
	public final double getP(int a, int b, int c, int d) {
		try {
			int n = a + b + c + d;

			if (n > this.maxSize) {
				return Double.NaN;
			}

			return Math.exp(this.f[(a + b)] + this.f[(c + d)]
					+ this.f[(a + c)] + this.f[(b + d)]
					- (this.f[a] + this.f[b] + this.f[c] + this.f[d] + this.f[n]));
		} catch (Exception e) {
		}
		return 0.0D / 0.0D;
	}

	/**
	 * Sums the tail on the side the table leans toward: if a*d >= b*c the result matches
	 * getRightTailedP, otherwise getLeftTailedP.
	 */
	public final double getCumlativeP(int a, int b, int c, int d) {
		if (a + b + c + d > this.maxSize) {
			return (0.0D / 0.0D);
		}

		double cumulativeP = getP(a, b, c, d);

		if (a * d >= b * c) {
			int a2 = a;
			int b2 = b;
			int c2 = c;
			int d2 = d;

			int counter = c2 < b2 ? c2 : b2;

			for (int i = 0; i < counter; i++) {
				a2 = a2 + 1;
				b2 = b2 - 1;
				c2 = c2 - 1;
				d2 = d2 + 1;

				cumulativeP += getP(a2, b2, c2, d2);
			}
			System.out.println("");
		}

		if (a * d < b * c) {
			int a2 = a;
			int b2 = b;
			int c2 = c;
			int d2 = d;

			int counter = a2 < d2 ? a2 : d2;

			for (int i = 0; i < counter; i++) {
				a2 = a2 - 1;
				b2 = b2 + 1;
				c2 = c2 + 1;
				d2 = d2 - 1;

				cumulativeP += getP(a2, b2, c2, d2);
			}

		}

		return cumulativeP;
	}

	/**
	 * Raises a and d while lowering b and c, stopping after min(b, c) steps when one of them
	 * reaches zero. For {2,1,3,0}, one step reaches {3,0,2,1}, also 0.5, so the result is 1.0.
	 */
	public final double getRightTailedP(int a, int b, int c, int d) {
		if (a + b + c + d > this.maxSize) {
			return (0.0D / 0.0D);
		}
		double rightTailedP = getP(a, b, c, d);

		int a2 = a;
		int b2 = b;
		int c2 = c;
		int d2 = d;

		int counter = c < b ? c : b;

		for (int i = 0; i < counter; i++) {
			a2++;
			b2--;
			c2--;
			d2++;

			rightTailedP += getP(a2, b2, c2, d2);

		}

		return rightTailedP;
	}

	/**
	 * Mirror of the right tail, stepping min(a, d) times; for {2,1,3,0}, d is 0, so the result is
	 * just getP, 0.5.
	 */
	public final double getLeftTailedP(int a, int b, int c, int d) {
		if (a + b + c + d > this.maxSize) {
			return (0.0D / 0.0D);
		}
		double leftTailedP = getP(a, b, c, d);
		int a2 = a;
		int b2 = b;
		int c2 = c;
		int d2 = d;

		int counter = a < d ? a : d;

		for (int i = 0; i < counter; i++) {
			a2--;
			b2++;
			c2++;
			d2--;

			leftTailedP += getP(a2, b2, c2, d2);

		}

		return leftTailedP;
	}

	/**
	 * Adds every table with the same margins whose probability is no greater than the observed
	 * one, allowing for rounding. For {1,0,0,1}: 0.5, plus {0,1,1,0} at 0.5, gives 1.0.
	 */
	public final double getTwoTailedP(int a, int b, int c, int d) {
		if (a + b + c + d > this.maxSize) {
			return (0.0D / 0.0D);
		}
		double twoTailedP = 0.0;

		double p = getP(a, b, c, d);

		int a2 = a;
		int b2 = b;
		int c2 = c;
		int d2 = d;

		twoTailedP += p;

		int counter = c < b ? c : b;

		for (int i = 0; i < counter; i++) {
			a2++;
			b2--;
			c2--;
			d2++;

			double pnew = getP(a2, b2, c2, d2);

			// The relative tolerance keeps tables whose probability equals the observed one but
			// differs in the last bits of the log sums.
			if (pnew <= p * (1 + 1e-7)) {
				twoTailedP += pnew;
			}

		}
		a2 = a;
		b2 = b;
		c2 = c;
		d2 = d;

		counter = a2 < d2 ? a2 : d2;

		for (int i = 0; i < counter; i++) {
			a2--;
			b2++;
			c2++;
			d2--;
			double pnew = getP(a2, b2, c2, d2);
			if (pnew <= p * (1 + 1e-7)) {
				twoTailedP += pnew;
			}

		}

		return twoTailedP;
	}

	/**
	 * Prints the cumulative and three tail p-values for fifteen sample tables, with maxSize 100.
	 */
	public static void main(String args[]) {
		int[][] tables = new int[15][4];

		tables[0] = new int[] { 2, 3, 6, 4 };
		tables[1] = new int[] { 2, 1, 3, 0 };
		tables[2] = new int[] { 3, 0, 2, 1 };
		tables[3] = new int[] { 1, 2, 0, 3 };
		tables[4] = new int[] { 3, 1, 1, 3 };
		tables[5] = new int[] { 1, 3, 3, 1 };
		tables[6] = new int[] { 0, 1, 1, 0 };
		tables[7] = new int[] { 1, 0, 0, 1 };
		tables[8] = new int[] { 11, 0, 0, 6 };
		tables[9] = new int[] { 10, 1, 1, 5 };
		tables[10] = new int[] { 5, 6, 6, 0 };
		tables[11] = new int[] { 9, 2, 2, 4 };
		tables[12] = new int[] { 6, 5, 5, 1 };
		tables[13] = new int[] { 8, 3, 3, 3 };
		tables[14] = new int[] { 7, 4, 4, 2 };

		FishersExact fishers = new FishersExact(100);

		for (int i = 0; i < tables.length; i++) {
			System.out.println("\na=" + tables[i][0] + " b=" + tables[i][1]
					+ " c=" + tables[i][2] + " d=" + tables[i][3]);

			System.out.print("*****Original algorithm: ");

			double cumulativeP = fishers.getCumlativeP(tables[i][0],
					tables[i][1], tables[i][2], tables[i][3]);
			System.out.println("\tcumulativeP = " + cumulativeP);

			System.out.print("*****Left Tailed: ");
			double leftTailedP = fishers.getLeftTailedP(tables[i][0],
					tables[i][1], tables[i][2], tables[i][3]);
			System.out.println("\tleftTailedP = " + leftTailedP);

			System.out.print("*****Right Tailed: ");
			double rightTailedP = fishers.getRightTailedP(tables[i][0],
					tables[i][1], tables[i][2], tables[i][3]);
			System.out.println("\trightTailedP = " + rightTailedP);

			System.out.print("*****Two Tailed: ");
			double twoTailedP = fishers.getTwoTailedP(tables[i][0],
					tables[i][1], tables[i][2], tables[i][3]);
			System.out.println("\ttwoTailedP = " + twoTailedP);
		}
	}
}
