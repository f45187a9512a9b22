package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

public class Clean2D extends MarvinModule implements StereoConstants {
    private long timeLimit = 10000L;
    /** 1: print diagnostic messages */
    private static int Error;

    static double calcDist(MolBond mb1, MolBond mb2){
		
		double min=999.0;

		
		MolAtom ma1=mb1.getAtom1();
		MolAtom ma2=mb1.getAtom2();
		
		double a1x=ma1.getX();
		double a1y=ma1.getY();
		double a2x=ma2.getX();
		double a2y=ma2.getY();
		
		MolAtom ma3=mb2.getAtom1();
		MolAtom ma4=mb2.getAtom2();
		
		double a3x=ma3.getX();
		double a3y=ma3.getY();
		double a4x=ma4.getX();
		double a4y=ma4.getY();
		
		
		double a1a2x = a2x-a1x;
		double a1a3x = a1x-a3x;
		double a1a2y = a2y-a1y;
		double a1a3y = a1y-a3y;
		
		double a3a4x = a4x-a3x;
		double a3a4y = a4y-a3y;
		
		double a2a3x = a3x-a2x;
		double a2a3y = a3y-a2y;

		double a2a4x = a4x-a2x;
		double a2a4y = a4y-a2y;
		
		//segment a1-a2 , segment a3-a4
		double a1a2 = a1a2x*a1a2x+a1a2y*a1a2y;
		double length = Math.sqrt(a1a2);
		double scalarproduct=(-a1a3x)*a1a2x+(-a1a3y)*a1a2y;
		double len=scalarproduct/a1a2;
		// Projection parameter along a1-a2: 0 at a1, 1 at a2. Only a foot of the perpendicular
		// inside the segment counts. A zero-length bond gives NaN here, so every range test fails.
		if(len>=0.0 && len<=1.0){ 
			min=Math.abs((a1a2x*a1a3y-a1a2y*a1a3x)/length);
		}
		
		double dest901=(a4x-a1x)*a1a2x+(a4y-a1y)*a1a2y;
		len = dest901/a1a2;
		if(len>=0.0 && len<=1.0) {
			double tempmin=Math.abs(((a1y-a4y)*a1a2x-(a1x-a4x)*a1a2y)/length);
			min = Math.min(min,tempmin);
		}
		
		
		
		double a3a4 = a3a4x*a3a4x+a3a4y*a3a4y;
		double length2 = Math.sqrt(a3a4);
		scalarproduct=a1a3x*a3a4x+a1a3y*a3a4y;
		len=scalarproduct/a3a4;
		if(len>=0.0 && len<=1.0){ 
			double tempmin=Math.abs((-a1a3y*a3a4x-(-a1a3x)*a3a4y)/length2);
			min=Math.min(min,tempmin);
		}
		
		
		scalarproduct=(a2x-a3x)*a3a4x+(a2y-a3y)*a3a4y;
		len=scalarproduct/a3a4;
		if(len>=0.0 && len<=1.0){
			double tempmin=Math.abs((a2a3y*a3a4x-a2a3x*a3a4y)/length2);
			// this distance only counts up to 1.0
			if(tempmin<=1.0)
				min=Math.min(min,tempmin);
		}
		
		
		
		// Stays at the 999.0 sentinel only if no perpendicular foot fell inside either segment.
		if(min<998.0)
			return min;
		
		
		// no perpendicular foot inside a segment: fall back to end point distances
		double dist01;
		double dist02;
		
		scalarproduct=(-a1a3x)*a1a2x+(-a1a3y)*a1a2y;
		len=scalarproduct/length;
		if(len<0.0)
			dist01=Math.sqrt(a1a3x*a1a3x +a1a3y*a1a3y);
		else if(len>1.0)
			dist01=Math.sqrt((a2x-a3x)*(a2x-a3x)+(a2y-a3y)*(a2y-a3y));
		else
			dist01=(a1a3y*a1a2x-a1a3x*a1a2y)/length;
		
		
		scalarproduct=(a4x-a1x)*a1a2x+(a4y-a1y)*a1a2y;
		len=scalarproduct/length;
		if(len<0.0)
			dist02=Math.sqrt((a1x-a4x)*(a1x-a4x)+(a1y-a4y)*(a1y-a4y));
		else if (len>1.0)
			dist02=Math.sqrt((a2x-a4x)*(a2x-a4x)+(a2y-a4y)*(a2y-a4y));
		else
			dist02=((a1y-a4y)*a1a2x-(a1x-a4x)*a1a2y)/length;
		
		min=Math.min(Math.abs(dist01),Math.abs(dist02));
			

		
		
		double dist12;
		double dist11;
		

		scalarproduct=a1a3x*a3a4x+a1a3y*a3a4y;
		len=scalarproduct/length2;	
		if(len<0.0)
			dist12=Math.sqrt((-a1a3x)*(-a1a3x)+(-a1a3y)*(-a1a3y));
		else if (len>1.0)
			dist12=Math.sqrt((a4x-a1x)*(a4x-a1x)+(a4y-a1y)*(a4y-a1y));
		else
			dist12=(-a1a3y*a3a4x-(-a1a3x)*a3a4y)/length2;
		
		scalarproduct=(a2x-a3x)*a3a4x+(a2y-a3y)*a3a4y;
		len=scalarproduct/length2;	
		if(len<0.0)
			dist11=Math.sqrt(a2a3x*a2a3x+a2a3y*a2a3y);
		else if (len>1.0)
			dist11=Math.sqrt(a2a4x*a2a4x+a2a4y*a2a4y);
		else
			dist11=(a2a3y*a3a4x-a2a3x*a3a4y)/length2;
		
		min=Math.min(min,Math.min(Math.abs(dist12),Math.abs(dist11)));	
		
		
		return min;
	}	
    
    
    public static boolean crossing(MolBond bond0, MolBond bond1){	   
    	
    	final double le=0.01;
    	
    		MolAtom a11;
    		MolAtom a12;
    		MolAtom a21;
    		MolAtom a22;
    		double xrange1left,xrange1right,xrange2left,xrange2right;
    		
    		a11=bond0.getAtom1();
    		a12=bond0.getAtom2();
    		a21=bond1.getAtom1();
    		a22=bond1.getAtom2();
    		
    		xrange1left=a11.getX();
    		xrange1right=a12.getX();
    		
    		double a11y=a11.getY();
    		double a12y=a12.getY();
    		
    		xrange2left=a21.getX();
    		xrange2right=a22.getX();
    		
    		double a21y=a21.getY();
    		double a22y=a22.getY();
    		
    		if(xrange1right<xrange1left){
    			double tmp=xrange1left;
    			xrange1left=xrange1right;
    			xrange1right=tmp;
    		}
    		if(xrange2right<xrange2left){
    			double tmp=xrange2left;
    			xrange2left=xrange2right;
    			xrange2right=tmp;
    		}
    		
    		// Bounding-box prefilter: bonds whose x or y ranges do not touch cannot cross.
    		if(!overlap(xrange1left,xrange1right,xrange2left,xrange2right))
    			return false;

    		double yrange1left=a11y;
    		double yrange1right=a12y;
    		
    		if(a12y<a11y){
    			double tmp=yrange1left;
    			yrange1left=yrange1right;
    			yrange1right=tmp;
    		}
    		
    		double yrange2left=a21y,yrange2right=a22y;
    		if(a22y<a21y){
    			double tmp=yrange2left;
    			yrange2left=yrange2right;
    			yrange2right=tmp;
    		}
    		
    		if(!overlap(yrange1left,yrange1right,yrange2left,yrange2right))
    			return false;
    		    		
    		
    		double a11a12x=a12.getX()-a11.getX();
    		double a21a22x=a22.getX()-a21.getX();
    		
    		double a11a12y=a12y-a11y;
    		double a21a22y=a22y-a21y;
    		
    		double a11x=a11.getX();
    		double a12x=a12.getX();
    		double a21x=a21.getX();
    		
    		double m1=a11a12y/a11a12x;
    		double m2=a21a22y/a21a22x;
    		
    		// x coordinate of the intersection of the two lines
    		double ax=0.0;
    		// A vertical bond has an infinite slope, so the intersection x is taken from that
    		// bond's own x instead. Parallel non-vertical bonds divide by zero, and the resulting
    		// infinite or NaN ax fails the range test.
    		if(a11a12x!=0.0 && a21a22x!=0.0)
    			ax=((a11x*m1-a21x*m2)+a21y-a11y)/(m1-m2);
    		else
    		{
    			if(a11a12x==0.0)
    				ax=a12x;		
    			if(a21a22x==0.0)
    				ax=a21x;		
    		}
    		
    		
    		// Only the x of the intersection is tested, widened by le = 0.01 on each side so that
    		// touching ends count as crossing.
    		if(ax>=xrange1left-le && ax<=xrange1right+le && ax>=xrange2left-le && ax<=xrange2right+le)
    			return true;
    		else
    			return false;
	}
    
    
    
    
    
    /**
     * Inclusive overlap of [low1,high1] and [low2,high2]; each pair must already be ordered low <=
     * high.
     */
    static boolean overlap(double low1, double high1,double low2, double high2){ 
    	
    	if (low1<=low2 )
    		if (high1>=low2)
    			return true;
    		else
    			return false;
    	else
    	    if (low1<=high2)
    	    	return true;
    	    else
    	    	return false;

    }
    
    
    /**
     * Counts equal pairs among the four values. Three equal values give 3 pairs and return true.
     * Two separate pairs such as a==b, c==d give 2 and return false.
     */
    static boolean common3(int a,int b,int c,int d)
	{
		
		int num=0;
		
		
		if(a==b)
			num++;
		if(a==c)
			num++;
		if(a==d)
			num++;
		
		if(b==c)
			num++;
		if(b==d)
			num++;
		
		if(c==d)
			num++;
		
		
		if(num>2)
			return true;
		else
			return false;
			
	}
    
    static double convertToPos(double x){
		if(Double.isNaN(x)==true)
			return 0.0;     
		// Java % keeps the sign of the dividend, so inputs below -2π stay negative and recurse.
		// For example -5π gives -π, then π. The result lies in [0, 2π).
		double ret= (x + Math.PI*2.0)%(Math.PI*2.0);
		if(ret>=0.0)
			return ret;
		else
			return convertToPos(ret);
	}    
    
    static double round(double d){
		if(d<0.001 && d>-0.001)
			return 0.0;
		return d;
	}    
    
	static void copy(double sourcematrix[][],double destmatrix[][]){
		
		// Copies sourcematrix.length entries per row, so the matrices are treated as square and
		// dest must be at least as large.
		for(int x0=sourcematrix.length-1;x0>=0;x0--){
			
			System.arraycopy(sourcematrix[x0],0,destmatrix[x0],0,sourcematrix.length);
			
		}
		
	}	  
    
 
    
	static boolean timeLimit(long startAllJobTime,
            				 long timeLimitAllJob,
            				 long startCurrentJobTime,
            				 long timeLimitCurrentJob){
		
		// A positive all-job limit takes precedence; the current-job limit is then never checked.
		// Non-positive limits disable a check.
		if(timeLimitAllJob>0){
			boolean ret=(startAllJobTime+timeLimitAllJob<System.currentTimeMillis());
			if(ret){
				if(Error==1)
					System.err.println("Time limit "+timeLimitAllJob/1000+"s reached.");
			}
			return ret;
		}
		
		if(timeLimitCurrentJob>0){
			boolean ret=(startCurrentJobTime+timeLimitCurrentJob<System.currentTimeMillis());
			if(ret){
				if(Error==1)
					System.err.println("Time limit "+timeLimitCurrentJob/1000+"s reached.");
			}
			return ret;
		}
		
		return false;
	}    
    
    static final void fillCoordinates(int atomOrder[],
			  						  double coord[],
			  						  BondTable bt,
			  						  double bondAngles[][],
			  						  MoleculeGraph ms){
		
		
		double point1[]=new double[2];
		double point2[]=new double[2];
		double destpoint[]=new double[2];
		
		int len=atomOrder.length;
		
		// coord holds interleaved x,y pairs and needs at least max(4, 2*len) entries. The first
		// atom sits at the origin and the second one bond length of 1.54 away on the x axis.
		coord[0]=0.0;
		coord[1]=0.0;
		coord[2]=1.54;
		coord[3]=0.0;
		
		
		
		for(int x=2;x<len;x++){
			
			// Angle between the bonds (x-2,x-1) and (x-1,x), looked up by bond index. Consecutive
			// atoms in atomOrder must be bonded.
			double bondangle=bondAngles[bt.getBondIndex(atomOrder[x-2],atomOrder[x-1])][bt.getBondIndex(atomOrder[x-1],atomOrder[x])];
			
			
			point1[0]=coord[(x-2)*2];
			point1[1]=coord[(x-2)*2+1];
			
			point2[0]=coord[(x-1)*2];
			point2[1]=coord[(x-1)*2+1];
			
			setXY(point1,point2,destpoint,bondangle);
			
			
			coord[x*2]=destpoint[0];
			coord[x*2+1]=destpoint[1];
			
			
		}
		
		
		
	}

    static final boolean rectangleCheck(double coordinates[],int len, double expectedratio){
		
		DPoint3 centrumatom = new DPoint3(coordinates[0],coordinates[1],0.0);
        double angle= centrumatom.angle2D(coordinates[2*len-2],coordinates[2*len-1]);

        CTransform3D ctransform = new CTransform3D();
        ctransform.setIdentity();
        ctransform.setRotation(0.0, 0.0, 1.0, -angle);
        ctransform.setRotationCenter(centrumatom);

        transform(coordinates,ctransform);
        
        
        
        // The ±1000 start values assume all coordinates lie inside that range.
        double minX=1000.0;
        double maxX=-1000.0;
        
        double minY=1000.0;
        double maxY=-1000.0;
        
        for(int y=0;y<len;y++){
			double atomX=coordinates[y*2];
			double atomY=coordinates[y*2+1];
			
			if(atomX>maxX)
				maxX=atomX;	
			else if(atomX<minX)
				minX=atomX;
			
			if(atomY>maxY)
				maxY=atomY;	
			else if(atomY<minY)
				minY=atomY;	
		}
        
        
        double ratio=Math.abs((maxX-minX)/(maxY-minY));
        
        
        // Folded to at most 1, so orientation does not matter. A result of true means the box is
        // flatter than expectedratio.
        if(ratio>1.0)
        	ratio=1.0/ratio;
        
              	
        if(ratio<expectedratio)
        		return true;
        else
        		return false;
	}       
    
    /**
     * atoms must already hold six non-null points; only their fields are overwritten.
     */
    static void initHEXAGON(DPoint3 atoms[]){
		
		atoms[0].x=0.0;
		atoms[0].y=0.0;
		atoms[0].z=0.0;

		atoms[1].x=0.0;
		atoms[1].y=1.54;
		atoms[1].z=0.0;

		// Bond length 1.54 with 120° angles: 1.54·cos30° ≈ 1.33368 across, and 1.54 + 1.54·sin30°
		// = 2.31 up.
		atoms[2].x=1.3336791159999999;
		atoms[2].y=2.31;
		atoms[2].z=0.0;

		atoms[3].x=2.6673582319999998;
		atoms[3].y=1.54;
		atoms[3].z=0.0;

		atoms[4].x=2.6673582319999998;
		atoms[4].y=0.0;
		atoms[4].z=0.0;

		atoms[5].x=1.3336791159999999;
		atoms[5].y=-0.77;
		atoms[5].z=0.0;         		
   		
	}    
    
    static void initPENTAGON(DPoint3 atoms[]){
		
		atoms[0].x=0.0;
		atoms[0].y=0.0;
		atoms[0].z=0.0;

		atoms[1].x=0.0;
		atoms[1].y=1.54;
		atoms[1].z=0.0;

		// Bond length 1.54 with 108° angles: 1.54·sin72° ≈ 1.46463, 1.54·cos72° ≈ 0.47586, and
		// 1.46463 + 1.54·sin36° ≈ 2.36981.
		atoms[2].x=1.4646324000000002;
		atoms[2].y=2.01586;
		atoms[2].z=0.0;		

		atoms[3].x=2.3698136;
		atoms[3].y=0.77;
		atoms[3].z=0.0;

		atoms[4].x=1.4646324000000002;
		atoms[4].y=-0.47586;
		atoms[4].z=0.0;         		
   		
	}        
    
    
	/* Returns true if an atom has a NaN coordinate or two atoms nearly coincide. */
	public static boolean checkMolCollapsion(MoleculeGraph molgraph){
    	
    	return checkMolCollapsion(molgraph,null);
    	
    }
	
	
	public static boolean checkMolCollapsion(MoleculeGraph molgraph,int molgraphInfo[]){
		
		int len=molgraph.getAtomCount();
		
		
		for(int x=0;x<len;x++){
			
			MolAtom atom1=molgraph.getAtom(x);
			double mainatomx=atom1.getX();
			double mainatomy=atom1.getY();
			
			// A NaN on the outer atom is reported whatever its flag. So an atom skipped here as
			// atom2 is still caught when it becomes atom1.
			if(Double.isNaN(mainatomx)==true || Double.isNaN(mainatomy)==true){
				return true;
			}
			
			
			// pairs where both atoms carry flag 0x2000 are not checked
			boolean checkstatus1=true;
			
			if(molgraphInfo!=null){
				
				if((molgraphInfo[x] & 0x2000) != 0)
					checkstatus1=false;
				else
					checkstatus1=true;				
			}
			
			
			
			for(int y=x+1;y<len;y++){
				
				MolAtom atom2=molgraph.getAtom(y);
				
				double atom2x=atom2.getX();
				double atom2y=atom2.getY();
				
				
				boolean checkstatus2=true;
				
				if(molgraphInfo!=null){
					
					if((molgraphInfo[y] & 0x2000) != 0)
						checkstatus2=false;
					else
						checkstatus2=true;				
				}				
				
				
				
				
				if(checkstatus1==true || checkstatus2==true){
					
					if(Double.isNaN(atom2x)==true || Double.isNaN(atom2y)==true){
						return true;
					}					
					
					// Coincidence test is a box, not a circle: both |dx| and |dy| must be below
					// 0.0154, which is 1% of the 1.54 bond length.
					if(Math.abs(mainatomx-atom2x)<0.0154 && Math.abs(mainatomy-atom2y)<0.0154)
						return true;
				}
				
				
			}				
			
		}

		return false;
		
	}
	
	
	
	
    static void correctStructure(MoleculeGraph molgraph){
		
		// One tenth of the 1.54 bond length. Successive NaN coordinates get 0, 0.154, 0.308 and so
		// on, so repaired atoms do not land on the same point.
		double distance=0.15400000000000003;
		
		double startx=0.0;
		double starty=0.0;
		int len=molgraph.getAtomCount();
		MolAtom atom1;
		
		
		int x=0;
		do{
			
			atom1=molgraph.getAtom(x);		
			double mainatomx=atom1.getX();
			double mainatomy=atom1.getY();
			boolean changed=false;
			
			if(Double.isNaN(mainatomx)==true){
				atom1.setX(startx);
				startx+=distance;
				changed=true;
			}
			
			if(Double.isNaN(mainatomy)==true){
				atom1.setY(starty);
				starty+=distance;
				changed=true;
			}						

			
			for(int y=x+1;y<len && changed==false;y++){
				
				MolAtom atom2=molgraph.getAtom(y);
				
				double atom2x=atom2.getX();
				double atom2y=atom2.getY();
				
				
				if(Double.isNaN(atom2x)==true){
					atom2.setX(startx);
					atom2x=atom2.getX();
					startx+=distance;
					changed=true;
				}
				
				
				// Loop exits as soon as one change is made, and the outer loop then restarts from
				// atom 0. Each pass repairs at most one atom or pair.
				if(Double.isNaN(mainatomy)==true){
					atom2.setY(starty);
					atom2y=atom2.getY();
					starty+=distance;	
					changed=true;
				}				
				
				
				
				if(Math.abs(mainatomx-atom2x)<0.0154 && Math.abs(mainatomy-atom2y)<0.0154){
					
					// Moves the second atom 0.0154 + 0.154 = 0.1694 along both x and y. That takes
					// it outside the 0.0154 coincidence box around the first atom.
					atom2.setX(mainatomx+0.0154+distance);
					atom2.setY(mainatomy+0.0154+distance);
					changed=true;
				}
					
					
			}			
			
			
			x++;
			// restart the scan from the first atom after any change
			if(changed==true)
				x=0;
			
		}while(x<len);
        
    	
		return;
		
	}  
    
	
	static boolean fragsAtTheSamePlace(MoleculeGraph m1[]){
		
		
		int len=m1.length;
		
		for(int x=0;x<len;x++){
			
			MoleculeGraph m2=m1[x];
			DPoint3 centrum1=m2.calcCenter();
			
			for(int y=x+1;y<len;y++){
				
				MoleculeGraph m3=m1[y];
				
				// Only fragments with the same atom count are compared; centers closer than 0.154
				// count as the same place.
				if(m2.getAtomCount()==m3.getAtomCount()){
				
					DPoint3 centrum2=m3.calcCenter();
					
					double dist=centrum1.distance2D(centrum2);
					
					if(dist<0.154)
						return true;
				
				}
				
			}
			
		}		
		
		return false;
		
	}
	
	
	static void bondCrossArrangement(MoleculeGraph m, int NEED2Dwork[]){
		
		BitSet toberelodedbonds=null;
		BitSet vertical1=null;
		
		
		int bondcount=m.getBondCount();
		
		for(int x=0;x<bondcount;x++){
			
			MolBond mb=m.getBond(x);
			
			MolAtom a1=mb.getAtom1();
			MolAtom a2=mb.getAtom2();
			
			
			int atom1id=m.indexOf(a1);
			int atom2id=m.indexOf(a2);
			
			int atom1state=NEED2Dwork[atom1id];
			int atom2state=NEED2Dwork[atom2id];
			
			// bonds whose both atoms carry flag 0x200000
			if((atom1state & 0x200000)!=0 && (atom2state & 0x200000)!=0){
				
				if(toberelodedbonds==null)
					toberelodedbonds=new BitSet(bondcount);
				
				toberelodedbonds.set(x);
				
				double dist = Math.abs(a1.getX()-a2.getX());
				if(dist<=0.001){
        	    	if(vertical1==null)
        	    		vertical1=new BitSet(bondcount);
        	    	vertical1.set(x);
					
				}
				
			}
			
		}
		
		// move vertical bonds behind the other flagged bonds
		if(vertical1!=null){
			
			MolBond newbonds[]=new MolBond[bondcount];
			
			for(int x=0;x<bondcount;x++){
				newbonds[x]=m.getBond(x);
			}
			
			
			// Clearing the vertical bits leaves only the flagged bonds that are not vertical.
			toberelodedbonds.xor(vertical1);
			
			for (int i = vertical1.nextSetBit(0); i >= 0; i = vertical1.nextSetBit(i + 1)) {

				// Each vertical bond is swapped with the highest-indexed remaining non-vertical
				// flagged bond, and that bond is then cleared, so it is used once. The loop stops
				// once no such bond lies after index i, so vertical bonds only ever move toward
				// the end of the order.
				int switchpos = toberelodedbonds.length()-1;
				
				if ((switchpos <= i))
					break;
				
				toberelodedbonds.clear(switchpos);
				
				MolBond mb=newbonds[i];
				newbonds[i]=newbonds[switchpos];
				newbonds[switchpos]=mb;
								

			}
		
			m.sortBondsAccordingTo(newbonds);
			
		}
		
		return;
		
	}
    
	
    static BitSet getSmallringBondSet(Molecule m){
		
		BitSet b=new BitSet();
		BondTable bt=m.getBondTable();
		
		
		int[][] rings;
		
		
		rings=m.getSSSR();
		
		for(int x=0;x<rings.length;x++){
			int ringsize=rings[x].length;
			
			if(ringsize<8){
				
				for(int z=0;z<ringsize;z++){
					int from=rings[x][z];
					// The modulo adds the ring-closing bond from the last atom back to the first.
					int to=rings[x][ (z+1) % ringsize ];
					int bondindex=bt.getBondIndex(from,to);
					
					b.set(bondindex);
				}
				
			}
			
		}				
		
		return b;
		
	}
	
	
	
	
	/**
	 * Adds atoms and bonds to m and writes new indices into atomMapping, so both arguments are
	 * changed by the call.
	 */
	static boolean cisTransInformationCheck(MoleculeGraph m,MoleculeGraph m2, int atomMapping[],BitSet smallRingbondSet){
		
		
		// add a hydrogen for every bond end that has no mapped atom
		int len=m2.getBondCount();
		
		for(int x=0;x<len;x++){
			
			MolBond mbond1=m2.getBond(x);
			MolAtom a1=mbond1.getAtom1();
			MolAtom a2=mbond1.getAtom2();
			
			int atom1id=m2.indexOf(a1);
			int atom2id=m2.indexOf(a2);
			
			int atom1mapid=atomMapping[atom1id];
			int atom2mapid=atomMapping[atom2id];
			
			
			if(atom1mapid<0 && atom2mapid>=0){
				MolAtom newatom=new MolAtom(1);
				MolBond newbond=new MolBond(newatom,m.getAtom(atom2mapid),1);
				
				m.add(newatom);
				m.add(newbond);
				
				// The atom just added is last, so its index is getAtomCount()-1. The mapping is
				// updated so that the second pass finds it.
				int newpos=m.getAtomCount();
				
				atomMapping[atom1id]=newpos-1;
				atom1mapid=newpos-1;
			}else
				if(atom1mapid>=0 && atom2mapid<0){
					MolAtom newatom=new MolAtom(1);
					MolBond newbond=new MolBond(newatom,m.getAtom(atom1mapid),1);
					
					m.add(newatom);
					m.add(newbond);
					
					int newpos=m.getAtomCount();
					
					atomMapping[atom2id]=newpos-1;
					atom2mapid=newpos-1;
				}
			
		}			
		
		
		// Taken after the hydrogens are added, so bonds to the new atoms also have indices.
		BondTable bt=m.getBondTable();
		
		
		
		for(int x=0;x<len;x++){
			
			MolBond mbond1=m2.getBond(x);
			MolAtom a1=mbond1.getAtom1();
			MolAtom a2=mbond1.getAtom2();
			
			int atom1id=m2.indexOf(a1);
			int atom2id=m2.indexOf(a2);
			
			int atom1mapid=atomMapping[atom1id];
			int atom2mapid=atomMapping[atom2id];
			// Bonds with both ends unmapped get no hydrogen in the first pass and are skipped
			// here.
			if(atom1mapid<0 || atom2mapid<0)
			continue;
			
			
			int bondindex=bt.getBondIndex(atom1mapid, atom2mapid);
			// Only bonds that can carry cis/trans and are not in a ring under 8 atoms are
			// compared. The first mismatch returns false.
			if(m.canBeCT(atom1mapid, atom2mapid,false)==true && smallRingbondSet.get(bondindex)==false){				
				
				
				MolAtom centrumatom1=mbond1.getCTAtom1();
				MolAtom centrumatom2=mbond1.getCTAtom4();
				
				
				if(centrumatom1!=null && centrumatom2!=null){
				
					int st=mbond1.calcStereo2(centrumatom1, centrumatom2);
					
					
					int cmid1=m2.indexOf(centrumatom1);
					int cmid2=m2.indexOf(centrumatom2);
					
					int cmidmapped1=atomMapping[cmid1];
					int cmidmapped2=atomMapping[cmid2];
					
					
					MolBond mbond2=m.getBond(bondindex);
					
					
					if(mbond2.calcStereo2(m.getAtom(cmidmapped1), m.getAtom(cmidmapped2))!=st)
						return false;
					
				}
				
			}		

			
		}
		
		return true;
	}    
    
    
    static void SSSWorkAround(Molecule m){
		
		int len=m.getAtomCount();
		
		for(int x=0;x<len;x++){
			
			MolAtom matom=m.getAtom(x);
			int atno=matom.getAtno();
			
			// A hydrogen with more than one bond gets atomic number 131.
			if(matom.getBondCount()>1 && atno==1){
				
				matom.setAtno(131);
			}			
			
		}
		
	}
    
    
    
    static void SMILES_withID(MoleculeGraph molgraph, int molgraphinfo[]){
		
		
		Molecule molgraphclone = (Molecule)molgraph.clone();
		
		// Works on a clone, so the atom maps of molgraph are left unchanged; each map is the low
		// 16 bits of the info value.
		for(int x=0;x<molgraphclone.getAtomCount();x++){
			
			molgraphclone.getAtom(x).setAtomMap((molgraphinfo[x] & 0xffff ));
			
		}
		

		System.err.println(molgraphclone.toFormat("smiles"));
		
	}      
    
    
    static void saveMoleculeToFile(MoleculeGraph m){
		

		OutputStream ostr=null;

		// The stream creates or truncates save1.sdf in the working directory before conversion.
		// All errors are ignored silently.
		try{ostr=new FileOutputStream("save1.sdf");}catch(IOException e){}
		
		
		Molecule m2=(Molecule)m.clone();
		
		
		byte b[]=null;				
			
		b=m2.toBinFormat("mol");

		
		if(b==null || ostr==null)
			return;
		
		try {
				
				ostr.write(b);
				System.err.println(" mol saved to save1.sdf");
			
		} catch (IOException ex) {
			return;
		} finally {
			try{ostr.close();}catch(IOException e){}
		}
		
		return;
		
    }       
    
    
    
    static void saveMoleculeToFile(MoleculeGraph m, String filename){
		
		
		saveMoleculeToFile(m, false,filename);
		
    }      
    

}
