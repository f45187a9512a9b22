/*
 * Models a chain whose first atom becomes a "tert" carbon substituent at locant 2. The constructor
 * drops the first character of the value and re-adds it as that substituent. Attachment and
 * numbering are both moved to atom 2: the first radical is placed at locant 2, the minimum locant
 * is 2, and atom 2 is listed first in atom numbering. For example, value "CCCC" becomes parent
 * "CCC" with a C substituent at locant 2.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class TertChain extends SimpleStructure
{
	public TertChain(String value, String name)
	{
		// C on first place is the root, this chain is tert butyl
		super(value.substring(1), name);

		SimpleStructure tert = new SimpleStructure("C", "tert");
		tert.addLocant(new SimpleLocant(2,0));
		addSubstituent(tert);
		
	}

	protected void connectSuffixes(ArrayList<Suffix> suffixes)
	{
		super.connectSuffixes(suffixes);
		LocantList two = new LocantList();
		two.tryAddLocant(new SimpleLocant(2,0));
		// With no radical from the suffixes, a "yl" radical at locant 2 is created; otherwise the
		// first radical is moved to locant 2.
		if(radicals.isEmpty()){
			radicals.add(SuffixFactory.createSuffix("|","yl", two, 1, Suffix.RADICAL));
		}else{
			radicals.get(0).setLocant(two);
		}
	}
	
	protected void setAtomMap(String parentStruct)
	{
		for(int i = 0; i < value.length(); i++)
		{
			atomMap.put(i+1, i);
		}
		
		atomMap.put(2147483646,0); // first atom key maps to index 0
	}

	public Structure cloneStructure()
	{
		// "C" is re-appended because the constructor strips the first character, and the
		// substituent the constructor adds is removed before the properties are copied across.
		TertChain clone = new TertChain(value + "C", name);
		// drop the tert substituent added by the constructor
		clone.removeSubstituent(0);
		cloneProperties(clone);
		
		return clone;
	}
	
	protected int getMinLocant()
	{
		return 2;
	}
	
	protected void getAtomNumbers(IntVector result){
		super.getAtomNumbers(result); // 1 2 3 4
		
		result.removeElement(2); // 1 3 4
		result.add(0,2); // 2 1 3 4
	}
	
	protected void getAtomNumbers(IntVector result, int skip){
		super.getAtomNumbers(result,skip);
		
		result.removeElement(2);
		result.add(0,2);
	}
	
	/**
	 * Position 2 never asks for a radical here; other positions defer to the parent class.
	 */
	protected boolean needRadical(int position) 
	{
		if(position == 2){
			return false;
		}
		
		return super.needRadical(position);
	}
	
	public boolean isChain(){ return true; }
}
