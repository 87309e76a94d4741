public class TestGauss{

	/**
	 * Samples of the normal density with mean 0.5 and deviation 0.25 at x = 0.00, 0.01, ..., 0.99.
	 * The peak at index 50 (x = 0.5) is 1/(0.25*sqrt(2*PI)) = 1.5957691, and the values mirror
	 * around it.
	 */
	final static double[] yvalues_1 = new double[]{ 0.21596387,0.23376378,0.25262625,0.27257426,0.29362725,0.31580063,0.33910545,0.36354792, 
			0.38912908,0.41584438,0.44368334,0.47262918,0.50265855,0.53374122,0.56583986,0.59890986,0.63289916,0.66774817,0.70338972,0.73974912,
			0.77674422,0.81428555,0.85227659,0.890614,0.92918802,0.9678829,1.0065774,1.0451452,1.0834559,1.1213752,1.1587662,1.1954896,
			1.231405,1.2663716,1.3002491,1.3328984,1.3641832,1.3939701,1.4221301,1.4485395,1.4730806,1.4956424,1.5161221,1.5344252,1.5504665,
			1.5641708,1.5754734,1.5843208,1.5906708,1.594493,1.5957691,1.594493,1.5906708,1.5843208,1.5754734,1.5641708,1.5504665,1.5344252,
			1.5161221,1.4956424,1.4730806,1.4485395,1.4221301,1.3939701,1.3641832,1.3328984,1.3002491,1.2663716,1.231405,1.1954896,1.1587662,
			1.1213752,1.0834559,1.0451452,1.0065774,0.9678829,0.92918802,0.890614,0.85227659,0.81428555,0.77674422,0.73974912,0.70338972,
			0.66774817,0.63289916,0.59890986,0.56583986,0.53374122,0.50265855,0.47262918,0.44368334,0.41584438,0.38912908,0.36354792,0.33910545,
			0.31580063,0.29362725,0.27257426,0.25262625,0.23376378 };

	/**
	 * Must stay below yvalues_1, because static fields initialise in text order and the length is
	 * read here.
	 */
	final static double[] xvalues_1 = getXValues(yvalues_1.length, 0.0, 0.01);

	final static double mean_1 = 0.5; final static double stddev_1 = 0.25;

	static ScalableGaussianOptimizationFunction gauss = new ScalableGaussianOptimizationFunction();

	/**
	 * Test Gauss1D
	 */
	public static void main(String[] args){
		// First this checks the table against the independent formula, then checks the class
		// against the table. Both tests run even if the first one fails.
		boolean works = testIfCorrectTestValues();
		if(!works){ System.err.println("Test failed - at least one test value was not calculated correctly - test setup is not correct!"); }
		else{ System.out.println("Test 'Test Values Correct' successful"); }

		works = testIfGaussianIsCalculatedCorrectly();
		if(!works){ System.err.println("Test failed - at least one value of the Gauss function was not calculated correctly"); }
		else{ System.out.println("Test 'Gauss' successful"); }
	}

	private static double[] getXValues(int length, double start, double stepsize){
		double[] xvalues = new double[length];
		// Each x is computed from the index instead of summed step by step, so rounding does not
		// build up. For example, i = 50 with step 0.01 gives 0.5.
		for(int i = 0; i < length; ++i){ xvalues[i] = start + i*stepsize; }
		return xvalues;
	}

	public void run(String arg) {
		int valueSize = 100;
		double[] xvalues = new double[valueSize];		
		for(int i = 0; i < valueSize; ++i){ xvalues[i] = i; }

		//TODO: Den Gauss drauf anwenden

		getValuesOfTripleGaussian(xvalues);
	}

	private double[] getValuesOfTripleGaussian(double[] xvalues) {
		double[] yvalues = new double[xvalues.length];
		return yvalues;
	}
	
	/**
	 * params holds three (mean, deviation) pairs in order, so it needs at least 6 entries. Each
	 * curve is unscaled and the three are added.
	 */
	static double evaluateTripleGaussian(double x, double[] params){
		double result = 0;
		for(int i = 0; i < 3; ++i){
			result += evaluateGaussian(x, params[i*2], params[i*2 + 1]);
		}
		return result;
	}



	/**
	 * evaluation, but scaled - multiplyed by scaling factor
	 */
	static double evaluateGaussian(double x, double m, double dev, double f){
		return ScalableGaussianOptimizationFunction.evaluateGaussian(x, m, dev, f);
	}
	
	/**
	 * just a convenience function - calls the evaluateGaussian function with normalized evaluation (scaling = 1)
	 */
	static double evaluateGaussian(double x, double m, double dev){ 
		// A scale of 1 gives the normalised density, which is what the table was built against.
		return evaluateGaussian(x, m, dev, 1);
	}

	/**
	 * Test function, because normal function template does not help - we want to compare it with normalized evaluation
	 * but not calculating the function again as its used originally -> otherwise we would need to put code that was previously outside the scope
	 * inside the scope and could provoke slight changes
	 * -> this way we use the function independently and then compare the new, independent implementation with the result
	 */
	static double testTestValues(double x, double m, double dev){
		// This repeats the density formula independently of the tested class. At x = m with dev =
		// 0.25 it gives 1.5957691.
		return ( 1 / (dev*Math.sqrt(2*Math.PI) ) ) * Math.pow(Math.E, -0.5 *  (((x-m) * (x-m))/(  (dev*dev) ) ) );
	}

	/**
	 * Test if the test values, that are placed at the top of this plugin are calculated correctly
	 * If this is not the case, there may be a typo in the top test values that makes the tests farse
	 */
	static boolean testIfCorrectTestValues(){
		for(int i = 0; i < yvalues_1.length; ++i){
			// A value passes when it lies within 0.00001 of the table entry, bounds included. The
			// first miss stops the check.
			if(testTestValues(xvalues_1[i], mean_1, stddev_1) + 0.00001 < yvalues_1[i] ||
					testTestValues(xvalues_1[i], mean_1, stddev_1) - 0.00001 > yvalues_1[i]){
				System.err.println("Wrong Value calculated!");
				return false;
			}
		}
		return true;
	}

	/**
	 * Test if the evaluation of the Gauss works the way it should
	 */
	static boolean testIfGaussianIsCalculatedCorrectly(){
		for(int i = 0; i < yvalues_1.length; ++i){
			if(evaluateGaussian(xvalues_1[i], mean_1, stddev_1) + 0.00001 < yvalues_1[i] ||
					evaluateGaussian(xvalues_1[i], mean_1, stddev_1) - 0.00001 > yvalues_1[i]){
				System.err.println("Wrong Value calculated!");
				return false;
			}
		}
		return true;
	}
}
