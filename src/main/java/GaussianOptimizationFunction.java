import edu.stanford.rsl.jpop.GradientOptimizableFunction;

/**
 * A GradientOptimizableFunction that is used to store everything
 * needed to perform function optimization with the jpop
 * function optimizer.
 * 
 * Implementations provide the function to optimize and
 * give the necessary supplements for the optimizer
 * like gradient and function value for given arguments.
 */
public interface GaussianOptimizationFunction extends GradientOptimizableFunction {
	
	/**
	 * The basis function used for the Gaussian model function estimation.
	 * @param x	The position at which the model function is evaluated
	 * @param p	The parameter vector of the model function
	 * @return The estimated function value at x
	 */
	double evaluateBasisFunction(double x, double[] p);
}
