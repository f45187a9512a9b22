package beldetia.alchemist.reactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

/**
 * Reactor's "Specify Reactants" page: one reactant panel for each reactant of the selected
 * reaction (each product when reversed), and the chosen files handed on to the options page and
 * the run through the state.
 */
public class ReactorReactantSelectorTest {

    @Test
    public void offersOnePanelPerReactantOrProductAndHandsOnTheFiles() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Molecule reaction = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC");
        AlchemistState state = new AlchemistState();
        state.setProperty("ReactorInputPanel_SelectedReaction", reaction);
        state.setProperty("ReactorInputPanel_Reversed", Boolean.FALSE);

        ReactorReactantSelector selector = new ReactorReactantSelector();
        selector.enterPage(state);
        assertEquals(2, selector.getComponentCount());
        assertFalse(selector.isCorrect());

        selector.leavePage(state);
        assertArrayEquals(new String[] { "", "" },
                (String[]) state.getProperty("ReactorReactantSelector_ReactantFilenameArray"));
        assertEquals(2, ((String[]) state.getProperty("ReactionReactantSelector_ReactantVisibleFilenameArray")).length);

        state.setProperty("ReactorInputPanel_Reversed", Boolean.TRUE);
        selector.enterPage(state);
        assertEquals(1, selector.getComponentCount());
    }
}
