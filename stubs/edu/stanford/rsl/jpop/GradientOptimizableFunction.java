/*
 * Stand-in for the jpop optimizer's GradientOptimizableFunction, which no package registry serves.
 * It holds only the members that this project's fit functions implement.
 */
package edu.stanford.rsl.jpop;

/**
 * A function that the {@link FunctionOptimizer} minimises with its value and its gradient. The data
 * may be split into processing blocks; the function value is the sum over all blocks.
 */
public interface GradientOptimizableFunction {

	void setNumberOfProcessingBlocks(int number);

	int getNumberOfProcessingBlocks();

	/** The function value at x over the given block. */
	double evaluate(double[] x, int block);

	/** The gradient at x over the given block. */
	double[] gradient(double[] x, int block);
}
