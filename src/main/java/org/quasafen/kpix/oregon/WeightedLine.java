package org.quasafen.kpix.oregon;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a line (slope, intercept) from sums over points weighted by the square of each weight.
 */
public class WeightedLine {
    //this class takes in an array assumed to be a list of points (x_i,y_i,w_i)
    //and returns a line slope, intercept from weighted sums of the points
    
    private double[][] input;
    private double slope;
    private double intercept;
    private double ww; // = sum(w^2)
    private double wwy;
    private double wwxx;
    private double wwyx;
    private double wwx;
    private int N; //number of data points
    
    private List<Double> Ws = new ArrayList<Double>();
    private List<Double> Xs = new ArrayList<Double>();
    private List<Double> Ys = new ArrayList<Double>();
    
    public WeightedLine(){
        ww = 0;
        wwy = 0;
        wwxx = 0;
        wwyx = 0;
        wwx = 0;
    }
    
    /**
     * Appends to the point lists, while N takes the length of this call's data. Call reset()
     * between data sets.
     */
    public void inputData(double[][] data){
        //expects rows of (x, y, w)
        input = data;
        N = input.length;
        for(int j=0;j<N;j++){
            Xs.add(input[j][0]);
            Ys.add(input[j][1]);
            Ws.add(input[j][2]);
        }
    }
    public void processData(){
        for(int j=0;j<N;j++){
            ww += Math.pow(Ws.get(j),2);
            wwy += Math.pow(Ws.get(j),2)*Ys.get(j);
            wwxx += Math.pow(Ws.get(j),2)*Math.pow(Xs.get(j),2);
            wwyx += Math.pow(Ws.get(j),2)*Ys.get(j)*Xs.get(j);
            wwx += Math.pow(Ws.get(j),2)*Xs.get(j);
        }//sums for each matrix element of Ax=b
        
        // Ratios of determinants. det is zero when there are no points or all weighted x are
        // equal, giving an infinite or NaN slope and intercept.
        double det = Math.pow(wwx,2)-wwxx*ww;
        double det_m = wwy*wwx-wwyx*ww;
        double det_b = wwx*wwyx-wwxx*wwy;
        slope= det_m/det;
        intercept = det_b/det;
    }
        
    
    public double returnSlope(){
        return slope;
    }
    public double returnIntercept(){
        return intercept;
    }
    public double[] returnLine(){
        double[] line = new double[2];
        line[0] = slope;
        line[1] = intercept;
        return line;
    }
        
    /**
     * Clears points and sums. slope, intercept and N keep their old values until the next
     * inputData/processData.
     */
    public void reset(){
        Xs.clear();
        Ys.clear();
        Ws.clear();
        ww = 0;
        wwy = 0;
        wwxx = 0;
        wwyx = 0;
        wwx = 0;
    }
}
