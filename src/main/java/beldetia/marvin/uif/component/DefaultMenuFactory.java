/*
 * Creates plain Swing menu items and menu bars, plus menus and popups whose popup windows use a
 * SeparatorHandlerLayout. One flag decides whether popups are lightweight. The constructor sets it
 * and the setter can change it later, but each menu copies the value when it is created, so a
 * change affects only menus and popups created afterwards.
 */
package beldetia.marvin.uif.component;

import beldetia.marvin.uif.util.swing.SeparatorHandlerLayout;

import java.awt.LayoutManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public final class DefaultMenuFactory implements MenuFactory {
	private static MenuFactory INSTANCE = new DefaultMenuFactory();

	public static MenuFactory getInstance() {
		return INSTANCE;
	}
	
	private boolean useLightWeight;

	public DefaultMenuFactory() {
		this(true);
	}
	
	/**
	 * The argument is stored as it is, so passing true enables lightweight popups, and the
	 * no-argument constructor passes true.
	 */
	public DefaultMenuFactory(boolean heavyWeight) {
		useLightWeight = heavyWeight;
	}

	public JCheckBoxMenuItem createCheckBoxMenuItem() {
		return new JCheckBoxMenuItem();
	}

	public JMenu createMenu() {
		return new MenuExt(useLightWeight);
	}

	public JMenuBar createMenuBar() {
		return new JMenuBar();
	}

	public JMenuItem createMenuItem() {
		return new JMenuItem();
	}

	public JPopupMenu createPopupMenu() {
		JPopupMenu menu = new PopupExt();
		menu.setLightWeightPopupEnabled(useLightWeight);
		return menu;
	}

	public JRadioButtonMenuItem createRadioButtonMenuItem() {
		return new JRadioButtonMenuItem();
	}
	
	public boolean isUseLightWeight() {
		return useLightWeight;
	}
	
	public void setUseLightWeight(boolean enabled) {
		useLightWeight = enabled;
	}
		
	private static final class MenuExt extends JMenu {
		
		private static final long serialVersionUID = 1L;
		
		private final boolean lightWeight;
		
		public MenuExt(boolean lightWeight) {
			this.lightWeight = lightWeight;
		}

		/**
		 * JMenu calls this hook when it builds its popup menu. It applies the flag captured at
		 * construction and installs the separator-handling layout on that popup before the normal
		 * window listener is created.
		 */
		protected WinListener createWinListener(JPopupMenu m) {
			m.setLightWeightPopupEnabled(lightWeight);
			SeparatorHandlerLayout.install(m);
			return super.createWinListener(m);
		}		
	}
	
	private static final class PopupExt extends JPopupMenu {

		private static final long serialVersionUID = 1L;
		
		public PopupExt() {
		}
		
		/**
		 * Every layout set on the popup is wrapped, including one that a look and feel installs,
		 * so separator handling survives UI changes.
		 */
		public void setLayout(LayoutManager mgr) {
			super.setLayout(SeparatorHandlerLayout.createWrapper(mgr));
		}
	}	

}
