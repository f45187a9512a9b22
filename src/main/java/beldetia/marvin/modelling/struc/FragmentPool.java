package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Optimization;

import java.util.BitSet;
import java.util.Vector;

/** Conformers + filtering operations during cleaning of molecule. */
public class FragmentPool implements Multiconformer {
	Fragment frag;
	Vector confs = new Vector();
	
	CleanSettings cleanSettings = null;
	
	public FragmentPool(Fragment frag) {
		this.frag = frag;
		this.cleanSettings = frag.getCleanSettings();
		} 
	
	/** 
	 * Creates a fragment pool.
	 * If optimizeOnAddon is true, then a conformer will be optimized with the
	 * given optimization limit before it is added; this requires eqcheckAdded.
	 * If eqcheckAdded is true, then before addon of conformer
	 * to the pool, the conformer will be compared with conformers already there
	 * and the conformer will be refused if there is such a conformer too close
	 * to the current one.
	 */
	public FragmentPool(Fragment frag, boolean optimizeOnAddon, double optLimitOnAddon, boolean eqcheckAdded, double de, double minrmsd, boolean keepLowerEOnEqchk) {
		this.frag = frag;
		this.optimizeOnAddon = optimizeOnAddon;
		this.eqcheckAdded = eqcheckAdded;
		// A non-positive limit keeps the default optimization limit.
		if (optLimitOnAddon > 0.0) this.optLimitOnAddon = optLimitOnAddon;
		this.minrmsd = minrmsd;
		this.de = de;
		this.keepLowerEOnEqchk = keepLowerEOnEqchk;
		// Optimizing on addon without the equivalence check is refused, because optimized
		// conformers could then pile up as near duplicates.
		if (optimizeOnAddon && !eqcheckAdded) throw new UnsupportedOperationException("No eqcheck after optimization specified");
		}

	/** Whether when adding a conformer, it should be optimized first. */
	private boolean optimizeOnAddon = false;
	/** Whether when adding a conformer, it is compared with the conformers already in the pool. */
	private boolean eqcheckAdded = false;
	/** The RMSD limit under which two conformers are considered the same. */
	private double minrmsd = 0.1;
	/** The energy tolerance of the equivalence check; negative means no energy filtering. */
	private double de = -1.0;
	/** Whether when adding a conformer and deleting the same conformer, the current conformer is kept if its energy is lower. */
	private boolean keepLowerEOnEqchk = false;

	/** The optimization parameter, if optimization should be carried out on conformer add. */	
	private double optLimitOnAddon = CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;
	
	/** Creates a conformer using the given coordinates and adds it to the pool,
	 * if it's not already in the pool. */
	public int addConformer(double[][] coordinates) {
		// Raw coordinates carry no optimization state, so adding them is refused for a pool that
		// optimizes on addon.
		if (optimizeOnAddon) throw new UnsupportedOperationException("Optimized state could not be determined");
		return addConformer(new FragmentConformer(frag,coordinates));
		}
	
	/** Creates a conformer using the given coordinates (with an energy) and adds it to the pool,
	 * if it's not already in the pool. */
	public int addConformer(double[][] coordinates, double energy) {
		if (optimizeOnAddon) throw new UnsupportedOperationException("Optimized state could not be determined");
		return addConformer(new FragmentConformer(frag,coordinates,energy));
		}
	
	/** Creates conformers using the given coordinates and adds them to the pool, if they are not ready included. */
	public int addConformers(double[][][] conformerCoordinates) {
		int added = 0;
		for (int i = 0; i < conformerCoordinates.length; i++) {
			added += addConformer(conformerCoordinates[i]);
			}
		return added;
		}
	
	/** Creates conformers using the given coordinates and adds them to the pool, if they are not ready included. */
	public int addConformers(double[][][] conformerCoordinates, double[] energies) {
		int added = 0;
		for (int i = 0; i < conformerCoordinates.length; i++) {
			added += addConformer(conformerCoordinates[i],energies[i]);
			}
		return added;
		}
	
	/** If the conformer is not yet optimized with the quality we need, then optimize the conformer and return true. Returns false if optimization was unneeded. */
	public boolean ensureOptimizationBeforeAddon(FragmentConformer conf) {
		if (optimizeOnAddon && !conf.isOptimized(optLimitOnAddon)) {
			if (CleanArgs.doVerbose()) CleanArgs.verbose("Optimize before addon");
			conf.optimize(optLimitOnAddon);
			if (CleanArgs.getDebug() != null) conf.frag.fragMol.place3DApplet("Optimized: ", conf.coord);
			return true;
			}else return false;
		}
	
	/** If the conformer is new, then adds it to the pool and returns 1,
	 * else returns 0. */
	public int addConformer(FragmentConformer conf) {
		// Optimization, if configured, must happen before the equivalence check so that the
		// comparison uses the final coordinates and energy.
		if (ensureOptimizationBeforeAddon(conf)) {
			}
		if (eqcheckAdded) {
			for (int i = 0; i < getConfCount(); i++) {
				// A negative energy tolerance compares against every conformer; otherwise only
				// those within de energy units are checked by RMSD. For example, with de 0.5 and
				// energies 10.0 and 10.4, the pair is compared.
				if (this.de < 0.0 || Math.abs(conf.getEnergy()-(get(i)).getEnergy()) <= this.de) {
					boolean same = frag.isEquivalent(getCoordinates(i),conf.getCoordinates(),minrmsd);
					if (CleanArgs.doVerbose()) CleanArgs.verbose("Check with #"+i+" same: "+same);
					if (same) {
						// On a match the pool size never changes. The new conformer replaces the
						// stored one only if it has strictly lower energy and keepLowerEOnEqchk is
						// set, and it still reports 0 added.
						if (keepLowerEOnEqchk && conf.getEnergy() < get(i).getEnergy()) {
							confs.setElementAt(conf,i);
							}
						return 0;
						}
					}
				}
			}
		confs.add(conf);
		return 1;
		}

	/** Returns how many conformer is in the pool. */
	public int size() {
		return confs.size();
		}

	/** Removes the given conformer from the pool and returns it. */
	public FragmentConformer remove(int i) {
		return (FragmentConformer)confs.remove(i);
		}
		
	/** Gets the given conformer from the pool. */
	public FragmentConformer get(int i) {
		return (FragmentConformer)confs.get(i);
		}
		
	/** Sorts the conformers in the pool by their potential energy. */
	public void sortByEnergy() {
		boolean sort = false;
		// A single pass detects whether the pool is already in ascending order, so the sort is
		// skipped when nothing is out of place.
		for (int i = 0; i < size()-1; i++) {
			if (get(i).getEnergy() > get(i+1).getEnergy()) {
				sort = true;
				break;
				}
			}
		if (!sort) return;
		Optimization.quickSort(0,confs.size()-1,new Optimization.Sortable() {
			public boolean isGreater(int ind1,int ind2) {
				return get(ind1).getEnergy() > get(ind2).getEnergy();
				}
			public void swap(int ind1,int ind2) {
				FragmentConformer fc1 = get(ind1);
				FragmentConformer fc2 = get(ind2);
				confs.setElementAt((Object)fc1,ind2);
				confs.setElementAt((Object)fc2,ind1);
				}
			});
		}
		
	public void printout(String title, debugPrintout out) {
		if (out == null) return;
		if (size() == 0) {out.println("EMPTY"); return;}
		double[][][] coords = new double[getConfCount()][][];
		String[] infos = new String[getConfCount()];
		for (int i = 0; i < coords.length; i++) {
			FragmentConformer conf = get(i);
			coords[i]  = conf.getCoordinates();
			infos[i] = "#"+i+" E="+(conf.getEnergy())+
				" optreq:"+conf.getOptimizationRequired();
			}
		get(0).frag.getFragMol().place3DApplets(
			title,coords,null,infos);
		}
		
	//Puts the conformer into the checked pool or into one of the error pools,
	//or drops it, depending on its steric and stereo state
	private static int addToPoolSteric(FragmentConformer fc,FragmentPool checkedPool,FragmentPool softErrorPool,FragmentPool hardErrorPool,FragmentPool stereoErrorPool, debugPrintout out) {
		return addToPoolStericChecked(fc, checkedPool, softErrorPool, hardErrorPool, stereoErrorPool,out,false);
		}
		
		private static void notifyStericCorruption(FragmentConformer fc, String info) {
			CleanSettings cs = fc.frag.getCleanSettings();
			debugPrintout out = CleanArgs.getDebug();
			if (out != null) {
				out.printB("WARNING! Steric corruption after optimization: "+info);
				}
			if (cs.getInst() != null) {
				// A flag is recorded only when an instrumentation object is present; the stack
				// dump goes to standard error alongside it so the offending call path can be
				// traced.
				cs.getInst().addFlag(new Instrumentation.OptimizationCorruptedFlag());
				System.err.println("Stack trace:");
				Thread.dumpStack();
				}
			}

	//Puts the conformer into the checked pool or into one of the error pools,
	//or drops it, depending on its steric and stereo state; afterOptimization
	//tells that the conformer has just been optimized before addon
	private static int addToPoolStericChecked(FragmentConformer fc,FragmentPool checkedPool,FragmentPool softErrorPool,FragmentPool hardErrorPool,FragmentPool stereoErrorPool, debugPrintout out, boolean afterOptimization) {
			if (out != null) out.printB("addToPoolSteric_0(...,"+afterOptimization+")");
			// The returned bits are tested in a fixed order below: flawed, hard, deformed sp3,
			// stereo, soft. The first matching test decides the pool, so reordering the tests
			// changes which pool a conformer with several errors lands in.
			int err = fc.frag.checkSteric(fc.getCoordinates(),fc.isOptimized(),out);
			// flawed structure
			if ((err & 0x20) !=0) {
				if (out != null) out.println("Flawed structure.");
				// Reaching a flawed, hard, stereo or soft error right after the pool's own
				// optimization is reported as corruption, since optimizing should not have made
				// the structure worse.
				if (afterOptimization) notifyStericCorruption(fc,"Optimized to flawed");
				return 0;
				}
			// hard error bits
			if ((err & 0xa) !=0) {
				if (out != null) out.println("Hard error.");
				if (hardErrorPool != null) hardErrorPool.addConformer(fc);
				if (afterOptimization) notifyStericCorruption(fc,"Optimized to hard error");
				return 0;
				}
			// deformed sp3 atom
			if ((err & 0x40) !=0) {
				if (out != null) out.println("Deformed SP3");
				// A deformed sp3 atom is tolerated only if the conformer is already optimized to
				// 0.01; otherwise it goes to the soft pool without the stereo and soft checks.
				if (!fc.isOptimized(0.01)) {
					if (out != null) out.println("Not optimized");
					if (softErrorPool != null) softErrorPool.addConformer(fc);
					return 0;
					}
				}
			if (fc.frag.isStereoSpecified()) {
				int stereoResult = fc.frag.checkStereo(fc.getCoordinates(),true,0.1,out);
				if (out != null) out.println("Stereo result: "+stereoResult+" "+Fragment.stereoResultsToString(stereoResult));
				boolean stereoOk = true;
				// Only bit 1 of the stereo result is read; any other bits set without it still
				// count as a stereo error.
				stereoOk = (stereoResult & 1) != 0;
				if (!stereoOk) {
					if (stereoErrorPool != null) stereoErrorPool.addConformer(fc);
					if (afterOptimization) notifyStericCorruption(fc,"Optimized to stereo error");
					return 0;
					}
				}
			// soft error bits
			if ((fc.getOptimizationRequired())|| ((err & 0x15) !=0)) {
				 if (out != null) out.println("Soft error/optimization required flag found");
				if (softErrorPool != null) softErrorPool.addConformer(fc);
				if (afterOptimization) notifyStericCorruption(fc,"Optimized to soft error");
				return 0;
				}
			if (out != null) out.println("Steric ok.");
			if (checkedPool != null) {
				if (afterOptimization) {
					int add = checkedPool.addConformer(fc);
					return add;
					}else {
					// When the checked pool optimizes on addon, the conformer is re-checked after
					// that optimization with afterOptimization set. That second pass adds
					// directly, so the recursion is at most one level deep.
					if (checkedPool.ensureOptimizationBeforeAddon(fc))
						return addToPoolStericChecked(fc,checkedPool,softErrorPool,hardErrorPool,stereoErrorPool,out,true); else {
						int add = checkedPool.addConformer(fc);
						return add;
						}
					}
				}
			// With no checked pool, a conformer that passes every test is dropped and not counted.
			return 0;
			}
		
	/** Adds all conformers from the pool to the given pool. It will clear this pool. */
	public int moveAllTo(FragmentPool set) {
		int count = 0;
		while(this.size() != 0) {
			// Each removed conformer goes through the target's addConformer, so it may be rejected
			// as a duplicate. The return value counts only those accepted, and this pool always
			// ends up empty.
			count += set.addConformer(this.remove(0));
			}
		return count;
		}
	
	/** Removes the element from the set, and put them to the checkedPool or
	 *	errorPool depending on the conformers' quality and non-error condition. 
	 *	@param optLimit the level of optimization. */
	public int filterOptimize(int maxPassedCount, FragmentPool checkedPool,FragmentPool softErrorPool,FragmentPool hardErrorPool,FragmentPool stereoErrorPool, double optLimit, CleanSettings cs) {
		int count = 0;
		debugPrintout out = CleanArgs.getDebug();
		if (out != null) out.incLevel("Pool filter optimize");
		// Stops once maxPassedCount conformers were accepted; the remaining ones stay in this
		// pool. A conformer that is rejected still leaves this pool.
		while(maxPassedCount > count && !confs.isEmpty()) {
			FragmentConformer fc = this.remove(0);
			if (out != null) this.frag.getFragMol().place3DApplet("Before optimization",fc.getCoordinates());
			
			// Every conformer is optimized before the steric check, so this pool's own addon
			// optimization is not needed for these.
			fc.optimize(optLimit);
			count += addToPoolSteric(fc,checkedPool,softErrorPool,hardErrorPool,stereoErrorPool,out);
			}
		if (out != null) out.decLevel();
		return count;		
		}
			  
	/** Moves the conformers into the checked pool or into the error pools
	 * according to their steric state. Stops when passedBehind conformers
	 * were accepted, if passedBehind is positive.
	 */
	public int filterSteric(FragmentPool checkedPool, FragmentPool softErrorPool, FragmentPool hardErrorPool, FragmentPool stereoErrorPool, SimpleCanceller canceller, int passedBehind, CleanSettings cs) {
		int count = 0;
		debugPrintout out = CleanArgs.getDebug();
		if (out != null) out.incLevel("Pool filter steric");
		while(!confs.isEmpty()) {
			// On cancellation 0 is returned even if some conformers were already moved, and the
			// rest stay in this pool.
			if (canceller != null && canceller.isCancelled()) return 0;
			count += addToPoolSteric(this.remove(0),checkedPool,softErrorPool,hardErrorPool,stereoErrorPool,out);
			if (passedBehind > 0 && count >= passedBehind) { 
				break;
				}
			}
		if (out != null) out.decLevel();
		return count;
		}	
	
	/** Checks the pool if there is are definitely the same conformers in the pool. If it finds a definite similar structure then
	 * removes the structure with higher energy. Returns the count of removed elements */
	public int removeDuplicates(Multiconformer older1,Multiconformer older2,double de,double minrmsd, CleanSettings set) {
		if (set.OPT_stopper_equivalences != null) set.OPT_stopper_equivalences.start();
		int deleted = 0;
		debugPrintout out = CleanArgs.getDebug();
		if (out != null) out.incLevel("removeDuplicates");
		// Empty reference sets are treated as absent so their loops are skipped.
		if (older1 == null || older1.getConfCount() == 0) { if (out != null) out.println("Set set2 to null. "+(older1==null?"Set2==null":"set2.getConfCount="+older1.getConfCount())); older1 = null; }
		if (older2 == null || older2.getConfCount() == 0) { if (out != null) out.println("Set set3 to null. "+(older2==null?"Set3==null":"set3.getConfCount="+older2.getConfCount())); older2 = null; }
		if (out != null) {
			out.println("This conformer count = "+size());
			if (older1 == null) out.println("Set2 not given."); else out.println("Set2 conformer count = "+older1.getConfCount());
			if (older2 == null) out.println("Set3 not given."); else out.println("Set3 conformer count = "+older2.getConfCount());

			out.println("Energy tolerance: "+de);
			out.println("Min RMSD: " +minrmsd);
			}
			
		double[] myEnergies = this.getEnergies();
		double[] over1Energies = (older1 == null ? null : older1.getEnergies());
		double[] over2Energies = (older2 == null ? null : older2.getEnergies());
		BitSet removables = new BitSet(this.size());
		for (int i = 0; i < this.size(); i++) {
			if (out != null) out.printBC("Checking "+i+" E="+myEnergies[i]);
			if (older1 != null) {
				if (out != null) out.printB("Against items in set2");
				for (int i2 = 0; i2 < older1.getConfCount(); i2++) {
					// Here a tolerance of 0 or less disables energy filtering; the constructor's
					// de treats only negative values that way.
					if (de > 0.0 && Math.abs(over1Energies[i2]-myEnergies[i]) > de) continue;	
					if (out != null) out.println("Checking "+i2+" in set2 E="+over1Energies[i2]);
					if (frag.isEquivalent(this.getCoordinates(i),older1.getCoordinates(i2),minrmsd)) {
						//is duplicatum
						if (out != null) out.printB("SAME!");
						removables.set(i);
						break;
						}
					}
				}
			if (older2 != null && !removables.get(i)) {
				if (out != null) out.printB("Against items in set3");
				for (int i2 = 0; i2 < older2.getConfCount(); i2++) {
					if (de > 0.0 && Math.abs(over2Energies[i2]-myEnergies[i]) > de) continue;	
					if (out != null) out.println("Checking "+i2+" in set3 E="+over2Energies[i2]);
					if (frag.isEquivalent(this.getCoordinates(i),older2.getCoordinates(i2),minrmsd)) {
						if (out != null) out.printB("SAME!");
						removables.set(i);
						break;
						}
					}
				}
			if (!removables.get(i)) {
				if (out != null) out.printB("Against items in set1");
				for (int i2 = 0; i2 < this.size(); i2++) {
					// Conformers already marked removable are skipped as references, so of two
					// equal-energy twins only one is removed.
					if ((i == i2) || removables.get(i2)) continue;
					if (de > 0.0 && Math.abs(myEnergies[i2]-myEnergies[i]) > de) continue;
					// Only a reference of equal or lower energy can mark i, so the lowest-energy
					// member of a group of equivalents is kept.
					if (myEnergies[i2] > myEnergies[i]) continue; // only a conformer of no higher energy can make i a duplicate
					if (out != null) out.println("Checking "+i2+" in set1 E="+myEnergies[i2]);
					if (frag.isEquivalent(this.getCoordinates(i),this.getCoordinates(i2),minrmsd)) {
						if (out != null) out.printB("SAME!");
						removables.set(i);
						break;
						}
					}
				}
			}
		// Removal runs from the highest index down so that the indices still to be removed do not
		// shift.
		for (int i = this.size()-1; i >= 0; i--) {
			if (removables.get(i)) {
				this.remove(i);
				deleted++;
				}
			}
		if (out != null) {
			out.printBC("removeDuplicates done");
			out.println("Set1 conformer count = "+size());
			if (older1 == null) out.println("Set2 not given."); else out.println("Set2 conformer count = "+older1.getConfCount());
			out.decLevel();
			}
		if (set.OPT_stopper_equivalences != null) set.OPT_stopper_equivalences.stop();
		return deleted;
		}
		
	public double[][][] getCoordinates() {
		double[][][] ret = new double[this.size()][][];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = getCoordinates(i);
			}
		return ret;
		}

	public double[][] getCoordinates(int i) {
		return (double[][])(this.get(i).getCoordinates());
		}

	public void setCoordinates(double[][][] coordinates) { throw new UnsupportedOperationException("Interface method not implemented"); }

	public double[] getEnergies() {
		double[] ret = new double[this.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = this.get(i).getEnergy();
			}
		return ret;
		}

	public void setEnergies(double[] energies) { throw new UnsupportedOperationException("Interface method not implemented"); }

	public int getConfCount() { return this.size(); }

	public int getAtomCount() {	return this.frag.getFragMol().atomCount; }

	public void removeConformer(int conf) { this.remove(conf); }
	
	public boolean getOptimizeOnAddon() { return this.optimizeOnAddon; }

	public void applyConfPerm(int[] perm) { throw new UnsupportedOperationException("Interface method not implemented"); }
	}
