/**
 * This implementation of a {@link GaussianOptimizationFunction} represents a 
 * function which is the sum of three gaussians. The parameter vector consists 
 * of the means and standard deviations of the gaussians. 
 *
 */
public class SimpleGaussianOptimizationFunction extends 
        ScalableGaussianOptimizationFunction {
    
    double[] yvalues;
    
    /**
     * Fixed weights of 1, so each Gaussian adds with unit area and only the six means and standard
     * deviations are fitted. The array is shared by all instances.
     */
    static final double[] scalefactors = { 1, 1, 1 };
    
    public SimpleGaussianOptimizationFunction (double[] xvalues, 
            double[] yvalues) {
        super(xvalues, yvalues);
    }
    
    @Override
    public double evaluate(double[] params, int block) {
        // Only means and standard deviations; the weights come from scalefactors.
        if (params.length != 6) {
            throw new IllegalArgumentException("Wrong number of parameters " +
                    "for evaluation!");
        }
        
        return evaluate(params, scalefactors, block);

    }
    
    /**
     * Evaluates the triple gaussian for a given x with the given parameters. 
     * @param x
     * @param params
     * @return evaluation at x
     */
    static double evaluateTripleGaussian(double x, double[] params) {
        
        if (params.length != 6) {
            throw new IllegalArgumentException("Wrong number of paramters for "
                    + "gradient calculation!");
        }
        
        // Calls the inherited three-argument version with the fixed weights.
        return evaluateTripleGaussian(x, params, scalefactors);
    }
    
    /**
     * Gradient of the leastsquare result with respect to the means and 
     * standard deviations. See also 
     * {@link #evaluateBasisFunction(double, double[])}. 
     */
    @Override
    public double[] gradient(double[] params, int block) {

        // Six entries, laid out like params. The parent's weight derivatives are left out because
        // the weights are fixed.
        double[] result = new double[6];
        
        for (int j = 0; j < 3; j++) {
            
            result[j * 2] = 
                calculateGradientRespToMean(params, scalefactors, j);
            result[j * 2 + 1] = 
                calculateGradientRespToStandardDev(params, scalefactors, j);
            
        }
        
        return result;
    }
    

    /*
     * Evaluates the triple gaussian for a given x with the given parameters.
     */
    @Override
    public double evaluateBasisFunction(double x, double[] params) {
        
        if (params.length != 6) {
            throw new IllegalArgumentException("Wrong number of paramters for "
                    + "gradient calculation!");
        }
        
        return evaluateTripleGaussian(x, params);
        
    }
}
