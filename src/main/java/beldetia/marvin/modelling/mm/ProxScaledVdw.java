/*
 * Evaluates a pair energy in the distance r, along with its first and second derivatives, as a
 * piecewise function. It uses the Lennard-Jones-type F above w2, the cubic G on (w1, w2] and the
 * quadratic H at or below w1, so the value stays finite as r approaches 0. Call init first, then
 * setR, before any getter.
 */
package beldetia.marvin.modelling.mm;

/** 
 * Utility class for nonbonded repulsive vdW energy term in Dreiding or alike. 
 */
public class ProxScaledVdw {

	private double r0;
	private double d0;
	
	private double w1;
	private double w2;
	
	/**
	 * r06 is r0 to the sixth power, cached by init; r6 is r to the sixth power, cached by setR.
	 */
	private double r06;
	private double r;
	private double r6;
	
	/**
	 * Powers of w2 cached by init; w214_w1_w2 is w2^14*(w1+w2), the shared denominator of G and H.
	 */
	private double w22;
	private double w24;
	private double w26;
	private double w214_w1_w2;
	private double w12;


	public void init(double r0,double d0){
		// The defaults w1 = 0.2 and w2 = 0.5 set the region boundaries.
		init(r0,d0,0.2,0.5);
	}
	
	public void init(double r0,double d0,double w1,double w2){
		this.r0 = r0;
		this.d0 = d0;
		this.w1 = w1;
		this.w2 = w2;
		
		r06 = r0*r0*r0;r06*=r06;
		
		w22 = w2*w2;
		w24 = w22*w22;
		w26 = w24*w22;
		w214_w1_w2 = w26*w24*w24*(w1+w2);
		w12 = w1*w1;		
	}
	
	public void setR(double r){
		this.r = r;
		r6 = r*r*r;
	    r6*=r6;
	}
		
	// scalar functions (F == Dreiding)	
	private double ddF(){// f_(1/2)''
		return 12*d0*r06*(-7*r6+13*r06)/(r6*r6*r*r); 
	}
	
	private double dF(){ //f_(1/2)'
		return 12*d0*r06*(r6-r06)/(r6*r6*r);
	}
	
	/**
	 * F equals d0*((r0/r)^12 - 2*(r0/r)^6); at r = r0, r61 is 1, so F is -d0 and dF is 0.
	 */
	private double F(){ //f_(1/2)
		double r61 = r6/r06;
		return d0/(r61*r61)-2*d0/(r61);
	}
	
	// Reciprocal weight interpolation functions
	private double ddG(){// f_(1/2)''
		// The denominator contains (w1 - w2), so equal w1 and w2 divide by zero.
		double deno = ((w1-w2)*w214_w1_w2);
		
		return 12*d0*r06*(w26*(-7*w12+(16*r-9*w2)*w2) +r06*(13*w12+w2*(-28*r+15*w2)))/deno; 
	}
	
	private double dG(){ //f_(1/2)'
		return 12*d0*r06*(2*w12*w2*(-7*r06+4*w26)+r*r*(-14*r06*w2+8*w26*w2)
			+r*(-7*w12*w26-9*w22*w26 +r06*(13*w12+15*w22)))/
				((w1-w2)*w214_w1_w2);
	}
	
	private double G(){ //f_(1/2)
		return d0*r06*(8*w24*w24*(7*w12-3*w22)+r06*(-91*w12*w22+35*w24)
					+24*r*w12*w2*(7*r06-4*w26) 
					+8*r*r*r*(7*r06*w2-4*w26*w2) 
					+6*r*r*(7*w12*w26+9*w24*w24-r06*(13*w12+15*w22))) 
					/(w214_w1_w2*(-w1+w2));
	}	
	
	// continuation in a neighbourhood of 0 
	
	private double ddH(){// f_(1/2)''
		return 12*d0*r06*(r06*(13*w1-15*w2)+w26*(-7*w1+9*w2))/(w214_w1_w2); 
	}
	
	private double dH(){ //f_(1/2)'
		return 12*d0*r*r06*(r06*(13*w1-15*w2)+w26*(-7*w1+9*w2))/(w214_w1_w2);
	}
	
	private double H(){ //f_(1/2)
		return d0*r06*(6*r*r*(r06*(13*w1-15*w2)+w26*(-7*w1+9*w2))+
			w2*(-7*r06*(8*w12-5*w1*w2-5*w22)-8*w26*(-4*w12+3*w1*w2+3*w22)))/(w214_w1_w2);
	}
		
	// Public interface
	
	public double getSecDer(){
		// With the defaults, r = 0.6 uses F, r = 0.5 uses G and r = 0.2 uses H; a NaN r fails
		// every test and reaches the throw.
		if (r>w2) return ddF();
		if (r<=w2 && r>w1) return ddG();
		if (r<=w1) return ddH();
		throw new UnsupportedOperationException("Value out of range: "+r+" "+w1+" "+w2);
	}
	
	public double getDer(){
		if (r>w2) return dF();
		if (r<=w2 && r>w1) return dG();
		if (r<=w1) return dH();
		throw new UnsupportedOperationException("Value out of range: "+r+" "+w1+" "+w2);
	}
	
	public double getValue(){
		if (r>w2) return F();
		if (r<=w2 && r>w1) return G();
		if (r<=w1) return H();
		throw new UnsupportedOperationException("Value out of range: "+r+" "+w1+" "+w2);
	}
	
	/**
	 * Throws unless min/max of the two values is at least 0.97; for example, two positive values
	 * that differ by more than 3% fail.
	 */
	private void equals(double d1,double d2){
		if (Math.min(d1,d2)/Math.max(d1,d2)<0.97) 
			throw new UnsupportedOperationException(
				d1+" != "+d2);
	}
	
	// test function for continuity
	
	public void test(){
		// Leaves r set to w2 afterwards, so setR must be called again before further evaluation.
		setR(w1);
		equals(H(),G());
		equals(dH(),dG());
		equals(ddH(),ddG());

		setR(w2);
		equals(F(),G());
		equals(dF(),dG());
		equals(ddF(),ddG());
	}
}
