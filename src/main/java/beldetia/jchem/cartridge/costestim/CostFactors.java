/*
 * Holds one mutable set of CPU, IO and network cost values; JcOptCosts keeps two per operator, one
 * for index costs and one for function costs, and reads one value at a time by resource name.
 */
package beldetia.jchem.cartridge.costestim;

/**
* A simple bean like class to store CPU, IO and NETWORK costs.
*/
public class CostFactors {

	private double cpuCost;
	private double ioCost;
	private double networkCost;
	
	public CostFactors(double cpuCost, double ioCost, double networkCost) {
		this.cpuCost = cpuCost;
		this.ioCost = ioCost;
		this.networkCost = networkCost;
	}
	
	public double getCpuCost() {
		return cpuCost;
	}
	public double getIoCost() {
		return ioCost;
	}
	public double getNetworkCost() {
		return networkCost;
	}
	public void setCpuCost(double cpuCost) {
		this.cpuCost = cpuCost;
	}
	public void setIoCost(double ioCost) {
		this.ioCost = ioCost;
	}
	public void setNetworkCost(double networkCost) {
		this.networkCost = networkCost;
	}
}
