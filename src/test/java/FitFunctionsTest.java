/*
 * Fits the two Gaussian fit functions with FunctionOptimizer to samples of a known sum of three
 * Gaussians and checks the recovered parameters. It also compares each function's gradient with
 * central differences of its value. It then runs the TestGauss and TestHelpingMethods mains,
 * capturing their printed output to look for their success lines.
 */
import static org.junit.Assert.*;

import edu.stanford.rsl.jpop.FunctionOptimizer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The fit functions handed to the optimizer, and the two self-checks. */
public class FitFunctionsTest {

	/**
	 * Sample positions 0 to 99, one per index.
	 */
	static final double[] X = new double[100];
	static {
		for (int i = 0; i < X.length; i++) X[i] = i;
	}

	/** Three Gaussians with means 20, 50 and 80 and deviation 5, sampled at X. */
	static double[] samples(double[] weights) {
		double[] y = new double[X.length];
		for (int i = 0; i < X.length; i++) {
			// The parameters are mean and deviation pairs; the weights are passed separately.
			y[i] = ScalableGaussianOptimizationFunction.evaluateTripleGaussian(X[i],
					new double[] { 20, 5, 50, 5, 80, 5 }, weights);
		}
		return y;
	}

	static double[] fit(GaussianOptimizationFunction function, double[] start) {
		FunctionOptimizer optimizer = new FunctionOptimizer(start.length);
		optimizer.setInitialX(start);
		optimizer.setOptimizationMode(FunctionOptimizer.OptimizationMode.Gradient);
		double[] fitted = optimizer.optimizeFunction(function);
		// A run that exhausts the evaluation budget fails the test here instead of silently giving
		// the lowest point found.
		assertEquals(FunctionOptimizer.TerminationCode.OptimalSolution, optimizer.getTerminationCode());
		return fitted;
	}

	@Test
	public void optimizerRecoversTheMeansOfThreeGaussians() {
		// The scalable function takes 9 parameters, six means and deviations followed by three
		// weights. The start is off by up to 4 in the means and uses 16 for every deviation.
		double[] scalable = fit(new ScalableGaussianOptimizationFunction(X, samples(new double[] { 300, 500, 400 })),
				new double[] { 16, 16, 48, 16, 80, 16, 400, 400, 400 });
		assertArrayEquals(new double[] { 20, 5, 50, 5, 80, 5, 300, 500, 400 }, scalable, 0.05);
		// Sampled with unit weights, because this function's 6 parameters hold means and
		// deviations only.
		double[] simple = fit(new SimpleGaussianOptimizationFunction(X, samples(new double[] { 1, 1, 1 })),
				new double[] { 16, 8, 48, 8, 80, 8 });
		assertArrayEquals(new double[] { 20, 5, 50, 5, 80, 5 }, simple, 0.05);
	}

	static void assertGradientMatchesDifferences(GaussianOptimizationFunction function, double[] p) {
		double[] gradient = function.gradient(p, 0);
		assertEquals(p.length, gradient.length);
		for (int i = 0; i < p.length; i++) {
			double[] up = p.clone(), down = p.clone();
			up[i] += 1e-5;
			down[i] -= 1e-5;
			double difference = (function.evaluate(up, 0) - function.evaluate(down, 0)) / 2e-5;
			// Step 1e-5 on each side; the tolerance is 1e-4 relative to the difference, but never
			// below 1e-4 absolute.
			assertEquals("entry " + i, difference, gradient[i], 1e-4 * Math.max(1, Math.abs(difference)));
		}
	}

	@Test
	public void gradientsAgreeWithFiniteDifferences() {
		double[] y = samples(new double[] { 300, 500, 400 });
		assertGradientMatchesDifferences(new ScalableGaussianOptimizationFunction(X, y),
				new double[] { 22, 6, 47, 4, 83, 7, 250, 450, 420 });
		assertGradientMatchesDifferences(new SimpleGaussianOptimizationFunction(X, y),
				new double[] { 22, 6, 47, 4, 83, 7 });
	}

	static String output(Runnable main) {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			main.run();
		} finally {
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	public void selfChecksSucceed() {
		String gauss = output(() -> TestGauss.main(new String[0]));
		assertTrue(gauss, gauss.contains("Test 'Test Values Correct' successful"));
		assertTrue(gauss, gauss.contains("Test 'Gauss' successful"));
		String helpers = output(() -> TestHelpingMethods.main(new String[0]));
		assertTrue(helpers, helpers.contains("Test 'HelpingMethods' successfull"));
	}
}
