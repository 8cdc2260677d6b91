package eg;

import fit.ColumnFixture;

/**
 * A sample fixture: FitNesse fills in the two inputs of each row and checks quotient().
 */
public class Division extends ColumnFixture {
	public double numerator;
	public double denominator;

	public double quotient() {
		return numerator / denominator;
	}
}
