/*
 * Holds up to 100 line segments and computes their endpoints rotated about the origin, plus
 * crossings between pairs of segments. addLine appends a segment and returns its index.
 * rotationAngle then rotates one stored segment and leaves the result in dX1, dY1, dX2 and dY2,
 * overwriting the result of the previous call. crossLine is static and does not use the stored
 * lines.
 */
package com.valdalia.game.crazybitlees;

public class Dimensions {
    int max=100;
	public float X1[]=new float[max];
	public float Y1[]=new float[max];
	public float X2[]=new float[max];
	public float Y2[]=new float[max];
	public float dX1=0;
	public float dY1=0;
	public float dX2=0;
	public float dY2=0;
	
	public float crossX=0;
	public float crossY=0;
	public float crossC=0;
	
	public int count=0;
	
    void Dimension(){
    		
    }
    
    /**
     * Rotates segment index by ugol degrees: each endpoint keeps its distance from the origin and
     * its retAngle angle is reduced by ugol. Example: endpoint (1,0) with ugol 90 has angle 0,
     * which becomes -90 degrees and gives (0,-1). An index outside 0..count-1 leaves the previous
     * dX and dY values in place.
     */
    public void rotationAngle(float ugol,int index){
    	
    	if (index>=0 && index<count ){
	    	float _c=(float)Math.sqrt(
	    			X1[index]*X1[index]+
	    			Y1[index]*Y1[index]);
	    	float alpha=retAngle(X1[index],
	    			Y1[index]);
	    	float _ugol=(float) (((alpha-ugol)/180f)*Math.PI);
	    	dX1=(float) (_c*Math.cos(_ugol));
	    	dY1=(float) (_c*Math.sin(_ugol));
	    	
	    	_c=(float)Math.sqrt(
	    			X2[index]*X2[index]+
	    			Y2[index]*Y2[index]);
	    	_ugol=(float) (((retAngle(X2[index],Y2[index])-ugol)/180f)*Math.PI);
	    	dX2=(float) (_c*Math.cos(_ugol));
	    	dY2=(float) (_c*Math.sin(_ugol));
    	}
    }
    
	/**
	 * Returns the angle of (X1,Y1) in degrees, 0..360. Positive y takes 360 minus the acos value,
	 * so (0,1) gives 270 and (0,-1) gives 90. At the origin the result is 0.
	 */
	public float retAngle(float X1,float Y1){ 
		float a=Y1; 
		float b=X1;
		float c=(float)Math.sqrt(a*a+b*b);
		float angle=c==0 ? 0 : (float)Math.acos(b/c);
		float koi=180f/(float)Math.PI;
		if(a>0){
			angle=(float) ((2f*Math.PI)-angle);
		}
		return angle*koi;
	}
	
	/**
	 * Stores the segment at the next free index and returns that index, or returns -1 once 100
	 * segments are held.
	 */
	public int addLine(float x1,float y1,float x2,float y2){
        int ret=-1;
        if(count<max){
			X1[count]=x1;
			Y1[count]=y1;
			X2[count]=x2;
			Y2[count]=y2;
            ret=count;
            count++;
        }
        return ret;
	}

    /**
     * Tests whether segments A and B cross strictly: v1 and v2 tell which side of B's line each
     * end of A lies on, and v3 and v4 do the same for B's ends against A's line. Touching,
     * collinear or parallel segments give a product of zero or more and return crosed false with X
     * and Y at 0. Example: (0,0)-(2,2) and (0,2)-(2,0) give v1*v2 = -16 and v3*v4 = -16, then k1 =
     * 1, k2 = -1, b1 = 0 and b2 = 2, so the crossing is (1,1).
     */
    public static Cross crossLine(
			float ax1,float ay1,float ax2,float ay2,
			float bx1,float by1,float bx2,float by2){
		float v1=0,v2=0,v3=0,v4=0;
		Cross retCross=new Cross();
		
		v1=(bx2-bx1) * (ay1-by1) - (by2-by1) * (ax1-bx1);
		v2=(bx2-bx1) * (ay2-by1) - (by2-by1) * (ax2-bx1);
		v3=(ax2-ax1) * (by1-ay1) - (ay2-ay1) * (bx1-ax1);
		v4=(ax2-ax1) * (by2-ay1) - (ay2-ay1) * (bx2-ax1);
		if (v1*v2>= 0 || v3*v4>= 0) return retCross;   
		retCross.crosed=true;
		float k1=0;
		float k2=0;
		int special=0;
		
		// A vertical segment has no slope, so X is taken from it and special records which segment
		// it is; both cannot be vertical here, because parallel segments were already rejected.
		if(ax2-ax1==0){retCross.X=ax1;special=1;}else{k1=(ay2-ay1)/(ax2-ax1);}
		if(bx2-bx1==0){retCross.X=bx1;special=2;}else{k2=(by2-by1)/(bx2-bx1);}
		
		// Where a vertical line meets a horizontal one, they cross at the horizontal line's
		// constant y.
		if(special==1 && k2==0){
			retCross.Y=by1;
		}else if(special==2 && k1==0){
			retCross.Y=ay1;
		}else{
			float b1 = ay1-k1*ax1; 
			float b2 = by1-k2*bx1; 
			// X is solved from the two slope-intercept forms only when neither segment is
			// vertical; otherwise Y is computed from the non-vertical line at the known X.
			if(special==0) retCross.X = (b2-b1)/(k1-k2); 
			if(special==1){
				retCross.Y = retCross.X*k2+b2;
			}else if(special==2){
				retCross.Y = retCross.X*k1+b1;
			}else{
				retCross.Y = retCross.X*k1+b1;
			}
		}
		
		return retCross;  
	}
    
}
