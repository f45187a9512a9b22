/*
 * Wraps the default button and menu factories so that the components they create hand keyboard
 * focus back to the sketch canvas after use. Buttons, toggle buttons and the toolbar get this
 * object as a mouse listener, so a click calls requestFocusInWindow on the canvas. Check-box,
 * radio and plain menu items get it as an action listener instead, so choosing them does the same.
 * Menus, menu bars and popup menus are returned with no listener added, and one instance serves as
 * the listener for every component it creates.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Creates buttons and menu items that give the focus back to the canvas when used.
 */
class SketchComponentFactory extends MouseAdapter implements ButtonFactory, MenuFactory, ActionListener {

    /**
     * The canvas that receives focus from every decorated component; it is assigned only in the
     * constructor.
     */
    private SketchCanvas canvas;

    public SketchComponentFactory(SketchCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public JButton createButton() {
        // Each creation method delegates to the shared default factory and only adds this object
        // as a listener.
        JButton b = DefaultButtonFactory.getInstance().createButton();
        b.addMouseListener(this);
        return b;
    }

    @Override
    public JToggleButton createSplitToggleButton(JPopupMenu popupMenu) {
        JToggleButton b = DefaultButtonFactory.getInstance().createSplitToggleButton(popupMenu);
        b.addMouseListener(this);
        return b;
    }

    @Override
    public JToggleButton createToggleButton() {
        JToggleButton b = DefaultButtonFactory.getInstance().createToggleButton();
        b.addMouseListener(this);
        return b;
    }

    @Override
    public JToolBar createToolBar() {
        JToolBar tb = DefaultButtonFactory.getInstance().createToolBar();
        tb.addMouseListener(this);
        return tb;
    }

    @Override
    public JCheckBoxMenuItem createCheckBoxMenuItem() {
    	JCheckBoxMenuItem b = DefaultMenuFactory.getInstance().createCheckBoxMenuItem();
    	b.addActionListener(this);
    	return b;
    }

    @Override
    public JMenu createMenu() {
        // No listener is added here, so opening a menu does not pull focus back to the canvas.
        return DefaultMenuFactory.getInstance().createMenu();
    }

    @Override
    public JMenuBar createMenuBar() {
        return DefaultMenuFactory.getInstance().createMenuBar();
    }

    @Override
    public JMenuItem createMenuItem() {
		JMenuItem item = DefaultMenuFactory.getInstance().createMenuItem();
		item.addActionListener(this);
    	return item;
    }

    @Override
    public JPopupMenu createPopupMenu() {
        return DefaultMenuFactory.getInstance().createPopupMenu();
    }

    @Override
    public JRadioButtonMenuItem createRadioButtonMenuItem() {
    	JRadioButtonMenuItem b = DefaultMenuFactory.getInstance().createRadioButtonMenuItem();
    	b.addActionListener(this);
    	return b;
    }

    /**
     * Swing fires mouseClicked only after a press and release on the same component, so dragging
     * off a button before release leaves focus where it is.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        canvas.requestFocusInWindow();
    }

	@Override
	public void actionPerformed(ActionEvent e) {
        canvas.requestFocusInWindow();		
	}

}
