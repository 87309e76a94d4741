/*
 * Stand-in for the jpop optimizer's FunctionOptimizer, which no package registry serves. It holds
 * only the members that this project calls and hands the minimisation on to the non-linear
 * conjugate gradient optimizer of Apache Commons Math 3.
 */
package edu.stanford.rsl.jpop;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.SimpleValueChecker;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunctionGradient;
import org.apache.commons.math3.optim.nonlinear.scalar.gradient.NonLinearConjugateGradientOptimizer;

/**
 * Minimises a {@link GradientOptimizableFunction} from an initial point.
 */
public class FunctionOptimizer {

	public enum OptimizationMode { Gradient }

	/** How the last optimisation ended. Only EvaluationBudgetExhausted marks a failure. */
	public enum TerminationCode { OptimalSolution, GradientSmall, StepsizeSmall, LowestPointFound, EvaluationBudgetExhausted }

	/** Function evaluations one optimisation may spend, line searches included. */
	static final int MAX_EVALUATIONS = 5000;

	private final int dimension;
	private double[] initialX;
	private TerminationCode terminationCode;
	/** The lowest point evaluated so far, and its value. */
	private double[] lowestX;
	private double lowestValue;

	public FunctionOptimizer(int dimension) {
		this.dimension = dimension;
	}

	public void setInitialX(double[] initialX) {
		if (initialX.length != dimension) {
			throw new IllegalArgumentException("Initial x has " + initialX.length + " entries, expected " + dimension);
		}
		this.initialX = initialX.clone();
	}

	/** Gradient is the only mode there is. */
	public void setOptimizationMode(OptimizationMode mode) {
	}

	public TerminationCode getTerminationCode() {
		return terminationCode;
	}

	/**
	 * @return the minimiser found from the initial x; if the evaluation budget ran out, the lowest
	 *         point evaluated so far
	 */
	public double[] optimizeFunction(final GradientOptimizableFunction function) {
		lowestX = initialX.clone();
		lowestValue = Double.POSITIVE_INFINITY;
		MultivariateFunction value = new MultivariateFunction() {
			public double value(double[] x) {
				double sum = 0;
				for (int block = 0; block < function.getNumberOfProcessingBlocks(); block++) {
					sum += function.evaluate(x, block);
				}
				if (sum < lowestValue) {
					lowestX = x.clone();
					lowestValue = sum;
				}
				return sum;
			}
		};
		MultivariateVectorFunction gradient = new MultivariateVectorFunction() {
			public double[] value(double[] x) {
				double[] sum = new double[dimension];
				for (int block = 0; block < function.getNumberOfProcessingBlocks(); block++) {
					double[] g = function.gradient(x, block);
					for (int i = 0; i < dimension; i++) {
						sum[i] += g[i];
					}
				}
				return sum;
			}
		};
		NonLinearConjugateGradientOptimizer optimizer = new NonLinearConjugateGradientOptimizer(
				NonLinearConjugateGradientOptimizer.Formula.POLAK_RIBIERE, new SimpleValueChecker(1e-10, 1e-10));
		try {
			double[] result = optimizer.optimize(new MaxEval(MAX_EVALUATIONS), new ObjectiveFunction(value),
					new ObjectiveFunctionGradient(gradient), GoalType.MINIMIZE, new InitialGuess(initialX)).getPoint();
			terminationCode = TerminationCode.OptimalSolution;
			return result;
		} catch (TooManyEvaluationsException e) {
			terminationCode = TerminationCode.EvaluationBudgetExhausted;
			return lowestX;
		}
	}
}
