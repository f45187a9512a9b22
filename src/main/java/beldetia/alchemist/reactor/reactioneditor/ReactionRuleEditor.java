/*
 * Builds a three-tab Swing editor for reaction rules and exposes the text of its eight text panes
 * as plain strings. Each text pane and its scroll pane are created lazily by a private getter on
 * first use, so the public get and set methods work whether or not getRuleEditor has been called
 * yet. The layout later wraps those same pane instances. The reactivity, selectivity and exclude
 * rule panes come from CodeAssistFactory and each gets a validation label from the same factory,
 * while the explanation and tolerance panes are plain JTextPanes.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor providing the tabs for defining reaction rules.
 */
public class ReactionRuleEditor {
	/**
	 * Each component field stays null until its getter or getRuleEditor first runs; after that the
	 * same instance is reused for the life of the editor.
	 */
	private JScrollPane scrlpExcludeRule = null;
	private JTextPane txtExcludeRule = null;
	private JTabbedPane pnlRules = null;
	private JLabel lblExcludeRule = null;
	private JScrollPane scrlpExcludeExplanation = null;
	private JTextPane txtExcludeExplanation = null;
	private JLabel lblExcludeExplanation = null;
	private JScrollPane scrlpReactivity = null;
	private JTextPane txtReactivity = null;
	private JLabel lblReactivity = null;
	private JScrollPane scrlpReactivityExplanation = null;
	private JTextPane txtReactivityExplanation = null;
	private JLabel lblReactivityExplanation = null;
	private JScrollPane scrlpSelectivity = null;
	private JTextPane txtSelectivity = null;
	private JScrollPane scrlpSelectivityExplanation = null;
	private JTextPane txtSelectivityExplanation = null;
	private JLabel lblSelectivity = null;
	private JLabel lblSelectivityExplanation = null;
	private JScrollPane scrlpTolerance = null;
	private JTextPane txtTolerance = null;
	private JTextPane txtToleranceExplanation = null;
	private JLabel lblTolerance = null;
	private JLabel lblToleranceExplanation = null;
	
	/**
	 * Constructor
	 */
	public ReactionRuleEditor() {
	}

	/**
	 * Gets or creates the panel containing all Rule editor Tab.
	 * @return Reaction Rule editor tab panel
	 */
	public JTabbedPane getRuleEditor() {
		// The whole tab set is built only on the first call; later calls return the cached pane,
		// so panels are not rebuilt and text already entered stays in place.
		if(pnlRules == null) {
			// Calling getTxtReactivity here creates the rule pane if needed, and
			// getScrlpReactivity later wraps that same instance, so the validation label is bound
			// to the pane the user actually types into.
			JLabel lblReactivityValidation = CodeAssistFactory.getValidationResultLabelForReactionContext(getTxtReactivity());
			// Each validation label gets the client property "decorated" set to false before it is
			// placed in a panel.
			lblReactivityValidation.putClientProperty("decorated", false);
			JLabel lblSelectivityValidation = CodeAssistFactory.getValidationResultLabelForReactionContext(getTxtSelectivity());
			lblSelectivityValidation.putClientProperty("decorated", false);
			JLabel lblExcludeValidation = CodeAssistFactory.getValidationResultLabelForReactionContext(getTxtExcludeRule());
			lblExcludeValidation.putClientProperty("decorated", false);

			// All section headings share one bold 11-point SansSerif font; the tab titles are set
			// separately in addTab below.
			this.lblReactivity = new JLabel();
			this.lblReactivity.setFont(new Font("SansSerif", Font.BOLD, 11));
			this.lblReactivity.setText("Reactivity");
			
			this.lblReactivityExplanation = new JLabel();
			this.lblReactivityExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
			this.lblReactivityExplanation.setText("Reactivity Explanation");

			this.lblSelectivity = new JLabel();
			this.lblSelectivity.setFont(new Font("SansSerif", Font.BOLD, 11));
			this.lblSelectivity.setText("Selectivity");

			this.lblSelectivityExplanation = new JLabel();
			this.lblSelectivityExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
			this.lblSelectivityExplanation.setText("Selectivity Explanation");

			this.lblTolerance = new JLabel();
			this.lblTolerance.setFont(new Font("SansSerif", Font.BOLD, 11));
			this.lblTolerance.setText("Tolerance");

			this.lblToleranceExplanation = new JLabel();
			this.lblToleranceExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
			this.lblToleranceExplanation.setText("Tolerance Explanation");

			this.lblExcludeExplanation = new JLabel();
			this.lblExcludeExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
			this.lblExcludeExplanation.setText("Exclude Explanation");

			this.lblExcludeRule = new JLabel();
			this.lblExcludeRule.setFont(new Font("SansSerif", Font.BOLD, 11));
			this.lblExcludeRule.setText("Exclude");

			this.pnlRules = new JTabbedPane();
			// Whenever the selected tab changes, keyboard focus is requested for the tabbed pane
			// itself, so it leaves any text pane on the tab just left.
			this.pnlRules.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					pnlRules.requestFocus();
				}
			});
			// One CellConstraints instance serves every add call; cc.xy(2, n) sets column 2 and
			// row n just before each component is added.
			CellConstraints cc = new CellConstraints();
			// Column 2 is the only column that fills and grows, between 4dlu margins. Row 2 holds
			// the heading, row 4 the rule editor, row 6 the validation label, row 8 the
			// explanation heading and row 10 the explanation editor; the other rows are gaps.
			// Spare height is shared between the two growing rows 4 and 10.
			JPanel reactivityPanel = new JPanel(new FormLayout("4dlu,fill:pref:grow,4dlu","4dlu,min,2dlu,fill:" +
					"pref:grow,2dlu,min,4dlu,min,2dlu,fill:pref:grow,4dlu"));
			reactivityPanel.add(this.lblReactivity,cc.xy(2,2));
			reactivityPanel.add(getScrlpReactivity(),cc.xy(2,4));
			reactivityPanel.add(lblReactivityValidation,cc.xy(2,6));
			reactivityPanel.add(this.lblReactivityExplanation,cc.xy(2,8));
			reactivityPanel.add(getScrlpReactivityExplanation(), cc.xy(2,10));

			// Same grid as the reactivity tab plus two more rows: 12 for the tolerance heading and
			// 14 for the tolerance editor, which also grows, so three editors share the spare
			// height.
			JPanel selectivityPanel = new JPanel(new FormLayout("4dlu,fill:pref:grow,4dlu","4dlu,min,2dlu,fill:" +
					"pref:grow,2dlu,min,4dlu,min,2dlu,fill:pref:grow,2dlu,min,2dlu,fill:pref:grow,4dlu"));
			selectivityPanel.add(this.lblSelectivity,cc.xy(2,2));
			selectivityPanel.add(getScrlpSelectivity(),cc.xy(2,4));
			selectivityPanel.add(lblSelectivityValidation,cc.xy(2,6));
			selectivityPanel.add(this.lblSelectivityExplanation,cc.xy(2,8));
			selectivityPanel.add(getScrlpSelectivityExplanation(), cc.xy(2,10));
			selectivityPanel.add(this.lblTolerance, cc.xy(2,12));
			selectivityPanel.add(getScrlpTolerance(), cc.xy(2, 14));

			// Same row layout as the reactivity tab, holding the exclude rule, its validation
			// label and its explanation.
			JPanel excludePanel = new JPanel(new FormLayout("4dlu,fill:pref:grow,4dlu","4dlu,min,2dlu,fill:" +
					"pref:grow,2dlu,min,4dlu,min,2dlu,fill:pref:grow,4dlu"));
			excludePanel.add(this.lblExcludeRule,cc.xy(2,2));
			excludePanel.add(getScrlpExcludeRule(),cc.xy(2,4));
			excludePanel.add(lblExcludeValidation,cc.xy(2,6));
			excludePanel.add(this.lblExcludeExplanation,cc.xy(2,8));
			excludePanel.add(getScrlpExcludeExplanation(), cc.xy(2,10));

			// The order of addTab calls fixes the tab indices: Reactivity is 0, Selectivity 1 and
			// Exclude 2.
			this.pnlRules.addTab("Reactivity", reactivityPanel);
			this.pnlRules.addTab("Selectivity", selectivityPanel);
			this.pnlRules.addTab("Exclude", excludePanel);
		}
		return this.pnlRules;
	}

	/**
	 * 
	 * @return scrlpExcludeRule component
	 */
	private JScrollPane getScrlpExcludeRule() {
		// Wrapping goes through getTxtExcludeRule, so the scroll pane shows the single shared
		// exclude rule pane rather than a new one.
		if (this.scrlpExcludeRule == null) {
			this.scrlpExcludeRule = new JScrollPane();
			this.scrlpExcludeRule.setViewportView(getTxtExcludeRule());
		}
		return this.scrlpExcludeRule;
	}

	/**
	 * 
	 * @return txtExcludeRule component
	 */
	private JTextPane getTxtExcludeRule() {
		if (this.txtExcludeRule == null) {
			// This pane comes from CodeAssistFactory rather than being a plain JTextPane, and
			// getRuleEditor attaches a validation label to it.
			this.txtExcludeRule = CodeAssistFactory.createChemicalTermsTextPane();
			// A width of 0 leaves the width to the fill column of the form, while 50 pixels gives
			// the starting height before the growing row hands out extra space.
			this.txtExcludeRule.setMinimumSize(new Dimension(0, 50));
			this.txtExcludeRule.setPreferredSize(new Dimension(0, 50));
			// Keeps the font family the pane already has but forces plain style at size 12.
			this.txtExcludeRule.setFont(new Font(this.txtExcludeRule.getFont().getName(), Font.PLAIN, 12));

		}
		return this.txtExcludeRule;
	}

	/**
	 * 
	 * @return scrlpExcludeExplanation component
	 */
	private JScrollPane getScrlpExcludeExplanation() {
		if (this.scrlpExcludeExplanation == null) {
			this.scrlpExcludeExplanation = new JScrollPane();
			this.scrlpExcludeExplanation.setViewportView(getTxtExcludeExplanation());
		}
		return this.scrlpExcludeExplanation;
	}

	/**
	 * 
	 * @return txtExcludeExplanation component
	 */
	private JTextPane getTxtExcludeExplanation() {
		if (this.txtExcludeExplanation == null) {
			// Explanation panes are plain JTextPanes with the same 0 by 50 sizing and 12-point
			// font as the rule panes, and they get no validation label.
			this.txtExcludeExplanation = new JTextPane();
			this.txtExcludeExplanation.setMinimumSize(new Dimension(0, 50));
			this.txtExcludeExplanation.setPreferredSize(new Dimension(0, 50));
			this.txtExcludeExplanation.setFont(new Font(this.txtExcludeExplanation.getFont().getName(), Font.PLAIN, 12));

		}
		return this.txtExcludeExplanation;
	}

	/**
	 * 
	 * @return scrlpReactivity component
	 */
	private JScrollPane getScrlpReactivity() {
		if (this.scrlpReactivity == null) {
			this.scrlpReactivity = new JScrollPane();
			this.scrlpReactivity.setViewportView(getTxtReactivity());
		}
		return this.scrlpReactivity;
	}

	/**
	 * 
	 * @return txtReactivity component
	 */
	private JTextPane getTxtReactivity() {
		// Created on whichever call comes first: the validation label in getRuleEditor,
		// getScrlpReactivity, getReactivity, setReactivity or clearAll.
		if (this.txtReactivity == null) {
			this.txtReactivity = CodeAssistFactory.createChemicalTermsTextPane();
			this.txtReactivity.setMinimumSize(new Dimension(0, 50));
			this.txtReactivity.setPreferredSize(new Dimension(0, 50));
			this.txtReactivity.setFont(new Font(this.txtReactivity.getFont().getName(), Font.PLAIN, 12));

		}
		return this.txtReactivity;
	}	

	/**
	 * 
	 * @return scrlpReactivityExplanation component
	 */
	private JScrollPane getScrlpReactivityExplanation() {
		if (this.scrlpReactivityExplanation == null) {
			this.scrlpReactivityExplanation = new JScrollPane();
			this.scrlpReactivityExplanation.setViewportView(getTxtReactivityExplanation());
		}
		return this.scrlpReactivityExplanation;
	}

	/**
	 * 
	 * @return txtReactivityExplanation component
	 */
	private JTextPane getTxtReactivityExplanation() {
		if (this.txtReactivityExplanation == null) {
			this.txtReactivityExplanation = new JTextPane();
			this.txtReactivityExplanation.setMinimumSize(new Dimension(0, 50));
			this.txtReactivityExplanation.setPreferredSize(new Dimension(0, 50));
			this.txtReactivityExplanation.setFont(new Font(this.txtReactivityExplanation.getFont().getName(), Font.PLAIN, 12));

		}
		return this.txtReactivityExplanation;
	}

	/**
	 * 
	 * @return scrlpSelectivity component
	 */
	private JScrollPane getScrlpSelectivity() {
		if (this.scrlpSelectivity == null) {
			this.scrlpSelectivity = new JScrollPane();
			this.scrlpSelectivity.setViewportView(getTxtSelectivity());
		}
		return this.scrlpSelectivity;
	}

	/**
	 * 
	 * @return txtSelectivity component
	 */
	private JTextPane getTxtSelectivity() {
		if (this.txtSelectivity == null) {
			// The selectivity rule pane is code-assisted in the same way as the reactivity and
			// exclude panes.
			this.txtSelectivity = CodeAssistFactory.createChemicalTermsTextPane();
			this.txtSelectivity.setMinimumSize(new Dimension(0, 50));
			this.txtSelectivity.setPreferredSize(new Dimension(0, 50));
			this.txtSelectivity.setFont(new Font(this.txtSelectivity.getFont().getName(), Font.PLAIN, 12));

		}
		return this.txtSelectivity;
	}
	
	/**
	 * 
	 * @return scrlpSelectivityExplanation component
	 */
	private JScrollPane getScrlpSelectivityExplanation() {
		if (this.scrlpSelectivityExplanation == null) {
			this.scrlpSelectivityExplanation = new JScrollPane();
			this.scrlpSelectivityExplanation.setViewportView(getTxtSelectivityExplanation());
		}
		return this.scrlpSelectivityExplanation;
	}

	/**
	 * 
	 * @return txtSelectivityExplanation component
	 */
	private JTextPane getTxtSelectivityExplanation() {
		if (this.txtSelectivityExplanation == null) {
			this.txtSelectivityExplanation = new JTextPane();
			this.txtSelectivityExplanation.setMinimumSize(new Dimension(0, 50));
			this.txtSelectivityExplanation.setPreferredSize(new Dimension(0, 50));
			this.txtSelectivityExplanation.setFont(new Font(this.txtSelectivityExplanation.getFont().getName(), Font.PLAIN, 12));

		}
		return this.txtSelectivityExplanation;
	}

	/**
	 * 
	 * @return scrlpTolerance component
	 */
	private JScrollPane getScrlpTolerance() {
		if (this.scrlpTolerance == null) {
			this.scrlpTolerance = new JScrollPane();
			this.scrlpTolerance.setViewportView(getTxtTolerance());
		}
		return this.scrlpTolerance;
	}

	/**
	 * 
	 * @return txtTolerance component
	 */
	private JTextPane getTxtTolerance() {
		if (this.txtTolerance == null) {
			// The tolerance pane is a plain JTextPane, so tolerance text gets no validation label
			// even though it sits on the selectivity tab.
			this.txtTolerance = new JTextPane();
			this.txtTolerance.setMinimumSize(new Dimension(0, 50));
			this.txtTolerance.setPreferredSize(new Dimension(0, 50));
			this.txtTolerance.setFont(new Font(this.txtTolerance.getFont().getName(), Font.PLAIN, 12));

		}
		return this.txtTolerance;
	}

	/**
	 * 
	 * @return txtToleranceExplanation component
	 */
	private JTextPane getTxtToleranceExplanation() {
		if (this.txtToleranceExplanation == null) {
			// Created on first use by getToleranceExplanation, setToleranceExplanation or
			// clearAll.
			this.txtToleranceExplanation = new JTextPane();
			this.txtToleranceExplanation.setMinimumSize(new Dimension(0, 50));
			this.txtToleranceExplanation.setPreferredSize(new Dimension(0, 50));
			this.txtToleranceExplanation.setFont(new Font(this.txtToleranceExplanation.getFont().getName(), Font.PLAIN, 12));

		}
		return this.txtToleranceExplanation;
	}
	
	/**
	 * Returns string from Reactivity Tab
	 * @return Reactivity text
	 */
	public String getReactivity() {
		// Reads straight from the pane, so the result is exactly what is shown, with no trimming
		// or checking here.
		return this.getTxtReactivity().getText();
	}

	/**
	 * Sets the reactivity rule.
	 * @param rule Reactivity rule string
	 */
	public void setReactivity(String rule) {
		// Goes through the lazy getter, so calling this before getRuleEditor creates the pane
		// early, and the text appears once the tab is built.
		this.getTxtReactivity().setText(rule);
	}

	/**
	 * Returns the reactivity explanation string
	 * @return ReactivityExplanation text
	 */
	public String getReactivityExplanation() {
		return this.getTxtReactivityExplanation().getText();
	}

	/**
	 * Sets the reactivity explanation text.
	 * @param explanation Reactivity explanation string
	 */
	public void setReactivityExplanation(String explanation) {
		this.getTxtReactivityExplanation().setText(explanation);
	}

	/**
	 * Returns string from Selectivity Tab
	 * @return Selectivity text
	 */
	public String getSelectivity() {
		return this.getTxtSelectivity().getText();
	}

	/**
	 * Sets the selectivity rule.
	 * @param rule Selectivity rule string
	 */
	public void setSelectivity(String rule) {
		this.getTxtSelectivity().setText(rule);
	}

	/**
	 * Returns the selectivity explanation string
	 * @return SelectivityExplanation text
	 */
	public String getSelectivityExplanation() {
		return this.getTxtSelectivityExplanation().getText();
	}

	/**
	 * Sets the Selectivity Explanation text.
	 * @param explanation rule string
	 */
	public void setSelectivityExplanation(String explanation) {
		this.getTxtSelectivityExplanation().setText(explanation);
	}

	/**
	 * Returns the tolerance string
	 * @return Tolerance text
	 */
	public String getTolerance() {
		// Tolerance is returned as raw text; no parsing into a number happens in this class.
		return this.getTxtTolerance().getText();
	}

	/**
	 * Sets the Tolerance text.
	 * @param value String
	 */
	public void setTolerance(String value) {
		this.getTxtTolerance().setText(value);
	}
	
	/**
	 * Returns the tolerance explanation string
	 * @return Tolerance Explanation text
	 */
	public String getToleranceExplanation() {
		return this.getTxtToleranceExplanation().getText();
	}

	/**
	 * Sets the Tolerance Explanation text.
	 * @param explanation string
	 */
	public void setToleranceExplanation(String explanation) {
		this.getTxtToleranceExplanation().setText(explanation);
	}

	/**
	 * Returns string from Exclude Tab
	 * @return Exclude
	 */
	public String getExclude() {
		// Returns the exclude rule pane's text; the exclude explanation is read separately through
		// getExcludeExplanation.
		return this.getTxtExcludeRule().getText();
	}

	/**
	 * Sets the exclude rule.
	 * @param rule Exclude rule string
	 */
	public void setExclude(String rule) {
		this.getTxtExcludeRule().setText(rule);
	}

	/**
	 * Returns the exclude explanation string
	 * @return Explanation text
	 */
	public String getExcludeExplanation() {
		return this.getTxtExcludeExplanation().getText();
	}

	/**
	 * Sets the Explanation text.
	 * @param explanation string
	 */
	public void setExcludeExplanation(String explanation) {
		this.getTxtExcludeExplanation().setText(explanation);
	}

	/**
	 * Clears all the Tabs.
	 */
	public void clearAll()
	{
		// Each setter receives an empty string, which also creates any pane not built yet, so all
		// eight panes end up empty whether or not the tabs exist.
		this.setExclude("");
		this.setExcludeExplanation("");
		this.setReactivity("");
		this.setReactivityExplanation("");
		this.setSelectivity("");
		this.setSelectivityExplanation("");
		this.setTolerance("");
		this.setToleranceExplanation("");
	}

}
