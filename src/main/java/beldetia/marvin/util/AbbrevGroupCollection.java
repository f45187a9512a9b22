package beldetia.marvin.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides dynamic access to sets of mol file contents, and also
 * to instances of Molecule. Molecule instances, which are created on demand,
 * are cached.
 */
public class AbbrevGroupCollection
{
    /**
     * The first size entries of the three parallel arrays belong together by index; the slots
     * after them are spare capacity.
     */
    private String[] abbrevNames;
    private String[] fileContents;
    private Molecule[] molecules;
    private int size;
    /** Values to clean components by. */
    private int cleanDim = 0;
    /**
     * Options passed to clean together with cleanDim when a molecule is first built.
     */
    private String cleanOpts = null;

    /**
     * Constructs an empty instance.
     */
    public AbbrevGroupCollection()
    {
        abbrevNames = new String[0];
        fileContents = new String[0];
        molecules = new Molecule[0];
        size = 0;
    }

    /**
     * Constructs an instance from abbreviation group lines.
     * Each line is keyed by its token preceding the first tab;
     * a later line with the same key replaces the earlier one.
     */
    public AbbrevGroupCollection(String s)
    {
        int idx;
        String[] sa;
        Vector<String> v1 = new Vector<String>();
        Vector<String> v2 = new Vector<String>();
        Map<String, Integer> map = new HashMap<String, Integer>();

        StringReader str_read = new StringReader(s);
        LineNumberReader read = new LineNumberReader(str_read);

        do
        {
            sa = readLine(read);
            // Blank lines end the loop, because readLine returns null for them as well as at the
            // end of input.
            if (sa == null || sa[0] == null)
            {
                continue;
            }

            Integer Idx = map.get(sa[0]);
            if (Idx != null)
            {
                idx = Idx.intValue();
            }
            else
            {
                idx = -1;
            }
            if (idx < 0)
            {
                // The map stores the index of a name's first entry, so a repeated key overwrites
                // that slot's content instead of adding a new one.
                map.put(sa[0], new Integer(v1.size()));
                v1.add(sa[0]);
                v2.add(sa[1]);
                // A line mentioning rightname or leftname also adds a second entry under that
                // name, which holds the same line.
                addAlternativeName(sa[1], v1, v2, map);
            }
            else
            {
                v2.setElementAt(sa[1], idx);
            }
        }
        while (sa != null);

        int size = v1.size();
        abbrevNames = new String[size];
        fileContents = new String[size];
        molecules = new Molecule[size];
        v1.copyInto(abbrevNames);
        v2.copyInto(fileContents);
        this.size = size;
    }

    /**
     * Sets the desired dimension for cleaning components.
     * Note: the default value of the dimension is 0, i.e. no cleaning.
     * The cleaning is done only when the molecule is created (i.e.
     * it is done only once).
     */
    public void setClean(int dim, String options)
    {
        this.cleanDim = dim;
        this.cleanOpts = options;
    }

    /**
     * Searches for RIGHTNAME and LEFTNAME in the mol file.
     */
    private static void addAlternativeName(String mol, Vector<String> v1,
                                           Vector<String> v2, Map<String, Integer> map)
    {
        String m = mol.toLowerCase();
        // A match at index 0 is ignored, because the test requires a position greater than zero.
        if (m.indexOf("rightname=") > 0 || m.indexOf("leftname=") > 0)
        {
            // The name begins right after the first "name=" found; this can be a different
            // occurrence than the one matched above.
            String nm = mol.substring(m.indexOf("name=") + 5);
            StringTokenizer st = new StringTokenizer(nm, "\t ");
            nm = st.nextToken();
            map.put(nm, new Integer(v1.size()));
            v1.add(nm);
            v2.add(mol);
        }
    }

    /**
     * Constructs an instance from an array of Molecules.
     * The name of an entry is obtained either from the subscripts of the
     * molecule's SGroups or from its <tt>abbreviation</tt> property.
     * See also {@link Sgroup#createMolecule}
     */
    public AbbrevGroupCollection(Molecule molecules[])
    {
        this();
        for (int i = 0; i < molecules.length; i++)
        {
            if (molecules[i] != null)
            {
                add(molecules[i]);
            }
        }
    }

    /**
     * Returns the number of components.
     */
    public int getSize()
    {
        return size;
    }

    /**
     * Returns the name of the index-th element.
     */
    public String getAbbrevName(int index)
    {
        return abbrevNames[index];
    }

    /**
     * Returns the contents of the index-th molecule.
     *
     * @return null when the data corresponding to the specified molecule name isn't loaded into the AbbrevGroupCollection
     */
    public String getString(int index)
    {
        return fileContents[index];
    }

    /**
     * Returns a deep copy of the molecule with the given name.
     * The molecule is created on demand.
     */
    public Molecule getMolecule(String molname) throws MRecordParseException
            , MolFormatException, IOException
    {
        for (int i = 0; i < size; i++)
        {
            if (abbrevNames[i].equals(molname))
            {
                return getMolecule(i);
            }
        }
        return null;
    }

    /**
     * Returns a deep copy of the index-th molecule.
     * The molecule is created on demand.
     */
    public Molecule getMolecule(int index) throws MRecordParseException
            , MolFormatException, IOException
    {
        String mol = fileContents[index];
        Molecule ag = molecules[index];
        if (ag == null && mol != null)
        {
            // getBytes uses the platform default charset.
            ByteArrayInputStream istream = new ByteArrayInputStream(mol.getBytes());
            ag = MolLoader.createImporter(new MolInputStream(istream, "abbrevgroup"), null).readMol(null);
            if (ag != null && cleanDim != 0)
            {
                // Cleaning happens only here, once per entry, so calling setClean later has no
                // effect on molecules already cached.
                ag.clean(cleanDim, cleanOpts);
            }
            molecules[index] = ag;
        }

        // The cached molecule is never handed out; callers always receive a clone.
        return ag != null ? ag.cloneMolecule() : null;
    }

    /**
     * Returns an array of abbreviations names.
     */
    public String[] getAbbrevNames()
    {
        String s[] = new String[size];
        System.arraycopy(abbrevNames, 0, s, 0, s.length);
        return s;
    }

    /**
     * Returns a lowercase-only array of abbreviations names.
     */
    public String[] getAbbrevNamesLC()
    {
        String s[] = new String[size];
        for (int i = 0; i < size; i++)
        {
            s[i] = abbrevNames[i].toLowerCase();
        }
        return s;
    }

    /**
     * Adds items of another <code>AbbrevGroupCollection </code>to an existing
     * <code>AbbrevGroupCollection</code>.
     */
    public void add(AbbrevGroupCollection agc)
    {
        int size = agc.getSize();
        int currentSize = this.size;
        int newSize = currentSize + size;

        if (newSize > abbrevNames.length)
        {   // increase the size of the arrays
            increaseArrayCapacities(newSize);
        }
        // The other collection's cached molecules are copied by reference.
        System.arraycopy(agc.abbrevNames, 0, abbrevNames, currentSize, size);
        System.arraycopy(agc.fileContents, 0, fileContents, currentSize, size);
        System.arraycopy(agc.molecules, 0, molecules, currentSize, size);
        this.size = newSize;
    }

    /**
     * The new capacity must be at least size, since the first size entries are copied into it.
     */
    private void increaseArrayCapacities(int newSize)
    {
        String[] newBuf = new String[newSize];
        System.arraycopy(abbrevNames, 0, newBuf, 0, size);
        abbrevNames = newBuf;
        String[] newContent = new String[newSize];
        System.arraycopy(fileContents, 0, newContent, 0, size);
        fileContents = newContent;
        Molecule[] newMols = new Molecule[newSize];
        System.arraycopy(molecules, 0, newMols, 0, size);
        molecules = newMols;
    }

    private void add(Molecule mol)
    {
        int nsg = mol.getSgroupCount();
        if (nsg != 0)
        {
            // The clone is made before its S-groups are read, so the molecules created from them
            // come from the copy.
            mol = mol.cloneMolecule();
        }
        else if (mol.getProperty("abbreviation") != null)
        {
            addAbbreviation(mol.getProperty("abbreviation"), mol);
        }
        for (int i = 0; i < nsg; i++)
        {
            Sgroup sg = mol.getSgroup(i);
            addAbbreviation(sg.getSubscript(), sg.createMolecule());
        }
    }

    private void addAbbreviation(String mname, Molecule mol)
    {
        int i;
        boolean found;
        // The loop stops once a match is found, and names are compared without regard to case, so
        // the first entry of a name is kept.
        for (i = 0, found = false; i < size && !found; i++)
        {
            if (abbrevNames[i].equalsIgnoreCase(mname))
            {
                found = true;
            }
        }
        if (!found)
        {
            i = size;
            addAbbrevGroup();
            abbrevNames[i] = mname;
            fileContents[i] = null;
            molecules[i] = mol;
        }
    }

    private void addAbbrevGroup()
    {
        if (size == 0 && abbrevNames.length == 0)
        {
            int newArraySize = 8;
            abbrevNames = new String[newArraySize];
            fileContents = new String[newArraySize];
            molecules = new Molecule[newArraySize];
        }
        else if (size == abbrevNames.length)
        {
            // we have to increase the size of the arrays allocated
            int requiredSize = (size + 1) * 3 / 2;
            increaseArrayCapacities(requiredSize);
        }
        size++;
    }

    /*
     * Returns an array with two elements, or <code>null</code> if the line is
     * empty, the end of input is reached or an Exception was thrown.
     * The first element contains the token preceding the
     * first tab, the second element is the whole line.
     */
    private static String[] readLine(LineNumberReader pars)
    {
        try
        {
            String line = pars.readLine();
            // An empty line is treated the same as end of input.
            if (line == null || line.length() <= 0)
            {
                return null;
            }
            String[] ret = new String[2];
            StringTokenizer st = new StringTokenizer(line, "\t");
            if (st.hasMoreTokens())
            {
                ret[0] = st.nextToken();
            }
            ret[1] = line;
            return ret;
        }
        catch (IOException e)
        {
            return null;
        }
    }

}
