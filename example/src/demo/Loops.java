package demo;

/**
 * A small class to analyze with the Costa menu.
 * @costaContext demo.Loops
 */
public class Loops {

	private int last;

	/**
	 * Adds two numbers and keeps the result.
	 * @costaAnalyze true
	 * @costaCheck ub = 20
	 */
	public int add(int a, int b) {
		last = a + b;
		return last;
	}

	/**
	 * Sums the numbers below n.
	 */
	public static int sum(int n) {
		int s = 0;
		for (int i = 0; i < n; i++) {
			s += i;
		}
		return s;
	}
}
