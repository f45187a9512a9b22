/*
 * Reads two template sets from the test classpath with TemplateSetLocation.importTemplates. For
 * each set it checks how many templates the set holds and the atom and bond counts of one template
 * in it.
 */
package beldetia.marvin.sketch.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;

import beldetia.struc.Molecule;

/**
 * The template sets shipped with the sketcher are read the way the template
 * library reads them.
 */
public class TemplateResourcesTest {

    /**
     * Fails with the resource path as its message when the classpath lacks the resource. Otherwise
     * it passes the URL's string form to the importer, with 100 as the second argument.
     */
    private static ArrayList<Template> read(String resource) throws Exception {
        URL url = TemplateResourcesTest.class.getResource(resource);
        assertNotNull(resource, url);
        return TemplateSetLocation.importTemplates(url.toString(), 100);
    }

    @Test
    public void ringsAreRead() throws Exception {
        ArrayList<Template> rings = read("/beldetia/marvin/templates/rings.t");
        assertEquals(7, rings.size());
        // Index 4 is the fifth of the seven templates. Its six atoms and six bonds fit a single
        // six-membered ring drawn without hydrogens.
        Molecule benzene = rings.get(4).getMolecule();
        assertEquals(6, benzene.getAtomCount());
        assertEquals(6, benzene.getBondCount());
    }

    @Test
    public void toolbarTemplatesAreRead() throws Exception {
        ArrayList<Template> generic = read("/beldetia/marvin/templates/generic.csmol");
        assertEquals(8, generic.size());
        // Index 7 is the last of the eight templates. Ten atoms and eleven bonds fit two
        // six-membered rings that share one bond: 6 + 6 - 2 atoms and 6 + 6 - 1 bonds.
        Molecule naphthalene = generic.get(7).getMolecule();
        assertEquals(10, naphthalene.getAtomCount());
        assertEquals(11, naphthalene.getBondCount());
    }
}
