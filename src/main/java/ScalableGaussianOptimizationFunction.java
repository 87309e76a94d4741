import java.util.Arrays;

/**
 * This implementation of a {@link GaussianOptimizationFunction} represents a 
 * function which is the sum of three weighted gaussians. The parameter vector 
 * consists of the means and standard deviations of the gaussians and the 
 * weights of which the gaussians are added. 
 * Right here there are only 3 gaussians supported.
 *
 */
public class ScalableGaussianOptimizationFunction implements
        GaussianOptimizationFunction {
    
    /**
     * Both arrays are kept as given, not copied. Entry i of each forms one sample point.
     */
    double[] yvalues;
    double[] xvalues;
        
    public ScalableGaussianOptimizationFunction (double[] xvalues, 
            double[] yvalues) {
        if (yvalues.length != xvalues.length) {
            throw new IllegalArgumentException("Length of x-value array and " +
                    "y-value array is different");
        }
        this.yvalues = yvalues;
        this.xvalues = xvalues;
    }
    
    /**
     * This constructor is not setting the arrays and consequently not 
     * recommended!
     */
    public ScalableGaussianOptimizationFunction () {
        
    }
    
    /**
     * The whole data set is one block; the block argument is never read.
     */
    @Override
    public void setNumberOfProcessingBlocks(int number) {
        throw new UnsupportedOperationException("Setting the number of " +
        		"processing blocks is not supported by this function.");
    }

    @Override
    public int getNumberOfProcessingBlocks() {
        return 1;
    }

    @Override
    public double evaluate(double[] params, int block) {
        // Layout: params[0..5] hold mean and standard deviation of Gaussian 0, 1 and 2 in turn,
        // and params[6..8] hold their weights.
        if (params.length != 9) {
            throw new IllegalArgumentException("Wrong number of parameters " +
            		"for evaluation!");
        }
        
        double[] mainParams = Arrays.copyOf(params, 6);
        double[] scalefactors = new double[] {params[6], params[7], params[8]};
        
        return evaluate(mainParams, scalefactors, block);
    }
    
    /**
     * This calculates the leastsquare result for a triple gaussian with the 
     * given parameter vector.
     * @param params parameter vector, length 6
     * @param scalefactors scale factors for the gaussians, weights
     * @param block (not used)
     * @return result of the leastsquare calculation.
     */
    protected double evaluate(double[] params, double[] scalefactors, 
        int block) {
        
        if (params.length != 6 || scalefactors.length != 3) {
            throw new IllegalArgumentException("Wrong number of parameters " +
                    "for evaluation!");
        }
        
        double leastSquareResult = 0.0;
        
        // Sum of squared residuals over all sample points; with no points the result is 0.
        for (int i = 0; i < yvalues.length; i++) {
            leastSquareResult += (yvalues[i] - 
                evaluateTripleGaussian(xvalues[i], params, scalefactors)) *
                (yvalues[i] - 
                        evaluateTripleGaussian(xvalues[i], params, scalefactors));
        }
        
        return leastSquareResult;
    }
    
    /**
     * Gradient of the leastsquare result with respect to the means, standard 
     * deviations and weights. See also 
     * {@link #evaluateBasisFunction(double, double[])}. 
     */
    @Override
    public double[] gradient(double[] params, int block) {

        if (params.length != 9) {
            throw new IllegalArgumentException("Wrong number of paramters for "
                    + "gradient calculation!");
        }
        
        double[] mainParams = Arrays.copyOf(params, 6);
        double[] scalefactors = new double[] {params[6], params[7], params[8]};
        
        // Same layout as params: entry 2i is the derivative for mean i, 2i+1 for standard
        // deviation i, and 6+i for weight i.
        double[] result = new double[9];
        
        for (int i = 0; i < 3; i++) {
            
            result[i * 2] = 
                calculateGradientRespToMean(mainParams, scalefactors, i);
            
            result[i * 2 + 1] = 
                calculateGradientRespToStandardDev(mainParams, scalefactors, i);
            
            result[6 + i] = calculateGradientRespToAlpha(mainParams, 
                    scalefactors, i);
        }
        
        return result;
    }
    
    /**
     * Evaluates the triple gaussian at x.
     * @param x
     * @param params parameter vector, means and std devs
     * @param scalefactors Weights for the gaussians
     * @return evaluation at x
     */
    static double evaluateTripleGaussian(double x, double[] params, 
            double[] scalefactors) {
        double result = 0;
        
        for(int i = 0; i < 3; i++) {
            // Gaussian i reads its mean from params[2i] and its standard deviation from
            // params[2i+1].
            result += scalefactors[i] * evaluateGaussian(x, params[i * 2], 
                    params[i * 2 + 1]);
        }
        
        return result;
    }
    
    /**
     * Normal density with unit area. At x equal to the mean with standard deviation 1 it gives
     * 1/sqrt(2π) ≈ 0.399. A standard deviation of 0 divides by zero.
     */
    static double evaluateGaussian(double x, double mean, double standardDev) {
        return (1 / (standardDev * Math.sqrt(Math.PI * 2))) * 
        Math.pow(Math.E, -0.5 * ((x - mean) * (x - mean) / 
                (standardDev * standardDev)));
    }
    
    static double evaluateGaussian(double x, double mean, double standardDev, 
        double scaling) {
        return scaling * ((1 / (standardDev * Math.sqrt(Math.PI * 2))) * 
                Math.pow(Math.E, -0.5 * ((x - mean) * (x - mean) / 
                        (standardDev * standardDev))));
    }
    
    /**
     * 
     * @param params
     * @param scalefactors
     * @param respGradientNo The number of the gaussian whose mean is used for 
     * gradient calculation. Has to be between 0 and 2.
     * @return value of the gradient
     */
    protected double calculateGradientRespToMean(double[] params, 
        double[] scalefactors, int respGradientNo) {
        
        double respMean = params[respGradientNo * 2];
        double respStandDev = params[respGradientNo * 2 + 1];
        double respAlpha = scalefactors[respGradientNo];
        
        double gradientResult = 0;
        
        for (int i = 0; i < yvalues.length; i++) {
            // d/dμ of (y − f)² is 2(y − f)·(−α·dg/dμ), with dg/dμ = g·(x − μ)/σ².
            gradientResult += 2 * (yvalues[i] - 
                    evaluateTripleGaussian(xvalues[i], params, scalefactors)) * 
                    -respAlpha * evaluateGaussian(xvalues[i], respMean, 
                    respStandDev) * 
                    (xvalues[i] - respMean) / (respStandDev * respStandDev);
        }
        return gradientResult;
    }
    
    /**
     * 
     * @param params
     * @param scalefactors
     * @param respGradientNo The number of the gaussian whose standard 
     * deviation is used for gradient calculation. Has to be between 0 and 2.
     * @return value of the gradient
     */
    protected double calculateGradientRespToStandardDev(double[] params, 
        double[] scalefactors, int respGradientNo) {
        
        double respMean = params[respGradientNo * 2];
        double respStandDev = params[respGradientNo * 2 + 1];
        double respAlpha = scalefactors[respGradientNo];
        
        double gradientResult = 0;
        
        for (int i = 0; i < yvalues.length; i++) {
            // Uses dg/dσ = g·((x − μ)²/σ³ − 1/σ). The minus from −df/dσ is folded in by swapping
            // the two terms in the bracket.
            gradientResult += 
                2 * (yvalues[i] - evaluateTripleGaussian(xvalues[i], params, 
                        scalefactors)) * respAlpha * 
                        evaluateGaussian(xvalues[i], respMean, respStandDev) * 
                        (1 / respStandDev - ((xvalues[i] - respMean) * 
                                (xvalues[i] - respMean) / (respStandDev * 
                                        respStandDev * respStandDev)));
        }
        
        return gradientResult;
    }
    
    /**
     * 
     * @param params
     * @param scalefactors
     * @param respGradientNo The number of the gaussian whose weight is used 
     * for gradient calculation. Has to be between 0 and 2.
     * @return value of the gradient
     */
    protected double calculateGradientRespToAlpha(double[] params, 
        double[] scalefactors, int respGradientNo) {
        
        double respMean = params[respGradientNo * 2];
        double respStandDev = params[respGradientNo * 2 + 1];
        
        double gradientResult = 0;
        
        for (int i = 0; i < yvalues.length; i++) {
            // The weight enters linearly, so df/dα is the unweighted Gaussian g itself.
            gradientResult += 2 * (yvalues[i] - 
                evaluateTripleGaussian(xvalues[i], params, scalefactors)) * 
                    -evaluateGaussian(xvalues[i], respMean, respStandDev);
        }
        
        return gradientResult;
    }
    
    /*
     * Evaluates the triple gaussian for a given x with the given parameters.
     */
    @Override
    public double evaluateBasisFunction(double x, double[] params) {
        if (params.length != 9) {
            throw new IllegalArgumentException("Wrong number of parameters for " +
                    "the evaluation of the function!");
        }
        
        // Split the same way as in evaluate, so a fitted 9-entry vector can be passed as is.
        double[] mainParams = Arrays.copyOf(params, 6);
        double[] scalefactors = new double[] {params[6], params[7], params[8]};

        return evaluateTripleGaussian(x, mainParams, scalefactors);
    }
}
