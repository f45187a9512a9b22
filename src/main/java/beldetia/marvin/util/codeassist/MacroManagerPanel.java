/*
 * A Swing panel for listing, adding, editing and deleting user macros, which switches between a
 * list card and an edit card with a CardLayout. The list card shows macros held in a
 * DefaultListModel, and each add, edit or delete is applied both to that model and to the
 * CodeAssistMacrosHelper passed in. Add, Edit and saveAsMacro fill the edit fields and set
 * editedItem before showing the edit card. Save reads editedItem to choose between appending and
 * replacing, then returns to the list and re-sorts it. The list starts empty until updateMacros
 * loads it from the helper.
 */
package beldetia.marvin.util.codeassist;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Componenent for adding and editing macros for the Function Completar.
 */
public class MacroManagerPanel extends JPanel {
    
    private static final long serialVersionUID = -4703035835623320688L;
    
    /**
     * Split at "\n" and drawn centred in gray by the list's paintComponent while the list model
     * has no elements.
     */
    private static final String EMPTY_MACROS = 
        "You have no macros saved yet.\n"+
        "To create a macro, click\n"+
        "the Add button in the right.";
    
    /**
     * Hint drawn over the empty description pane; the description later becomes a tooltip wrapped
     * in html tags, which is why tags are allowed.
     */
    private static final String EMPTY_DESCRIPTION = 
        "Type the description of your macro here.\n" +
        "You may use simple html tags such as <b>bold</b> for formatting,\n" +
        "as this description will appear on tooltip.";
    
    /**
     * Passed to CompletableDisplayHelper.createTipOnEmptyTextField when the name field is created.
     */
    private static final String EMPTY_MACRONAME = 
        "Type the name of the macro. This should be a single word.";
    
    /**
     * Card names: the same strings are used when the cards are added in initialize and in every
     * layout.show call, so they must match.
     */
    private final static String LIST_PANEL = "listPanel";
    
    private final static String EDIT_PANEL = "editPanel";
    
    private JScrollPane macroListScroll;
    
    private JList macroList;

    private JButton addButton;

    private JButton editButton;

    private JButton deleteButton;

    private JPanel listPanel;

    private JPanel editPanel;
    
    /**
     * Card layout shared by the whole panel; inside getListPanel and getEditPanel a local
     * FormLayout named layout shadows this field.
     */
    private CardLayout layout = new CardLayout();

    private JButton acceptButton;

    private JButton cancelButton;

    private JTextField nameField;

    private JScrollPane descScrollPane;

    private JScrollPane macroScrollPane;

    private JTextPane macroPane;

    private JTextPane descPane;

    private JButton acceptEditButton;

    private JButton cancelEditButton;

    /**
     * Index in the list model of the macro being edited, or -1 when Save should append a new
     * macro; set by Add, Edit and saveAsMacro before the edit card is shown.
     */
    private int editedItem = -1;
    
    private final CodeAssistMacrosHelper helper;
    
    /**
     * Caller-supplied actions run by the Ok and Cancel buttons of the list card; this panel only
     * attaches them to those buttons.
     */
    private Action ACCEPT_ACTION;
    
    private Action CANCEL_ACTION;
        
    public MacroManagerPanel(CodeAssistMacrosHelper helper,Action accept,Action cancel) {
        super();
        this.helper=helper;
        ACCEPT_ACTION=accept;
        CANCEL_ACTION=cancel;
        initialize();
    }

    private void initialize() {
        // The CardLayout must be set before the cards are added so that it registers them under
        // their names; the list card is then shown first.
        setLayout(layout);
        add(getListPanel(),LIST_PANEL);
        add(getEditPanel(),EDIT_PANEL);
        layout.show(this,LIST_PANEL);
        setPreferredSize(new Dimension(400, 400));
        // Reads the macroList field directly, which works because getListPanel has already created
        // the list through getMacroListScroll; with nothing selected, Edit and Delete start
        // disabled.
        updateActionStates();
    }
    
    /**
     * Enables Edit and Delete only while a row is selected. Runs at start-up and on each selection
     * change, so the Edit and Delete actions can rely on a selected value.
     */
    private void updateActionStates() {
        getEditButton().setEnabled(macroList.getSelectedIndex()!=-1);
        getDeleteButton().setEnabled(macroList.getSelectedIndex()!=-1);
    }

    private JPanel getListPanel() {
        if(listPanel==null) {
            listPanel=new JPanel();
            // The list spans columns 2-3 and rows 2-7, with row 7 growing. Add, Edit and Delete
            // sit in column 5, and Ok and Cancel sit in columns 3 and 5 of row 9. The column group
            // gives Ok and Cancel equal widths, and the row group gives the four button rows equal
            // heights.
            FormLayout layout=new FormLayout("4dlu, fill:pref:grow, pref, 2dlu, pref, 4dlu", "4dlu, pref, 2dlu, pref, 2dlu, pref, fill:pref:grow, 2dlu, pref, 4dlu");
            CellConstraints cc=new CellConstraints();
            layout.setColumnGroups(new int[][]{{3,5}});
            layout.setRowGroups(new int[][]{{2,4,6,9}});
            listPanel.setLayout(layout);
            listPanel.add(getMacroListScroll(),cc.xywh(2,2,2,6));
            listPanel.add(getAddButton(),cc.xy(5,2));
            listPanel.add(getEditButton(),cc.xy(5,4));
            listPanel.add(getDeleteButton(),cc.xy(5,6));
            listPanel.add(getAcceptButton(),cc.xy(3,9));
            listPanel.add(getCancelButton(),cc.xy(5,9));
        }
        return listPanel;
    }

    private JScrollPane getMacroListScroll() {
        if(macroListScroll==null) {
            macroListScroll=new JScrollPane();
            // Only vertical scrolling: the horizontal bar is never shown and the vertical bar is
            // always shown.
            macroListScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            macroListScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            macroListScroll.setViewportView(getMacroList());
        }
        return macroListScroll;
    }
    
    private JList getMacroList() {
        if(macroList==null) {
            macroList=new JList(new DefaultListModel()) {

                private static final long serialVersionUID = -8825589735519311997L;
                
                /**
                 * Paints tip on empty list.
                 */
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // Empty-list hint. Each line's height is the font's line height plus 5, and
                    // the block is centred vertically: for 3 lines of height 20 in a 400-pixel
                    // list, startY = (400 - 60) / 2 = 170, so baselines fall at 170, 190 and 210.
                    // Each line is also centred horizontally by its own width.
                    if(macroList.getModel().getSize()==0) {
                        // Drawing happens on a copy of the Graphics, so the gray colour does not
                        // leak into later painting; the copy is disposed afterwards.
                        Graphics2D graphics=(Graphics2D)g.create();
                        graphics.setColor(Color.GRAY);
                        String[] lines=EMPTY_MACROS.split("\n");
                        float lineHeight=getFontMetrics(getFont()).getLineMetrics(EMPTY_MACROS, graphics).getHeight()+5;
                        float startY=((float)getHeight()-(float)lines.length*lineHeight)/2;
                        for(int i=0;i<lines.length;i++) {                      
                            float x= (getWidth() - ((int)getFontMetrics(getFont()).stringWidth(lines[i])))/2;                           
                            graphics.drawString(lines[i],x,startY+i*lineHeight);
                        }
                        graphics.dispose();
                    }
                }
                
                public String getToolTipText(MouseEvent e) {
                    Point p=e.getPoint();
                    // locationToIndex returns the nearest row even when the pointer is below the
                    // last one, and -1 only when the list is empty, so any point over a non-empty
                    // list yields a tooltip.
                    int index=locationToIndex(p);
                    String toolTip=null;
                    if(index>-1) {
                        // Assumes every model element is a Completable; its description is wrapped
                        // in html tags so formatting tags in it render.
                        Completable completable=(Completable)getModel().getElementAt(index);
                        toolTip="<html>"+completable.getDescription()+"</html>";
                    }
                    return toolTip;
                }
            };
            macroList.setCellRenderer(new CompletionItemCellRenderer());
            macroList.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {
                    updateActionStates();
                }
            });
        }
        return macroList;
    }
    
    private JButton getAddButton() {
        if(addButton==null) {
            addButton = new JButton(new AbstractAction() {

                private static final long serialVersionUID = 175247414705527463L;

                public void actionPerformed(ActionEvent e) {
                    // Add clears all three fields and sets -1, so Save will append rather than
                    // replace.
                    editedItem=-1;
                    getNameField().setText("");
                    getDescPane().setText("");
                    getMacroPane().setText("");
                    layout.show(MacroManagerPanel.this,EDIT_PANEL);
                }
            });
            addButton.setText("Add");
        }
        return addButton;
    }
    
    private JButton getEditButton() {
        if(editButton==null) {
            editButton=new JButton(new AbstractAction() {
                
                private static final long serialVersionUID = 3914369514939054878L;

                public void actionPerformed(ActionEvent e) {
                    // Edit records the selected index for Save's replace branch and copies the
                    // selected macro's name, description and macro text into the fields; the
                    // selection is cast to UserDefinedCompletable.
                    editedItem = getMacroList().getSelectedIndex();
                    UserDefinedCompletable completable = 
                        (UserDefinedCompletable)getMacroList().getSelectedValue();
                    getNameField().setText(completable.getName());
                    getDescPane().setText(completable.getDescription());
                    getMacroPane().setText(completable.getMacro());
                    layout.show(MacroManagerPanel.this,EDIT_PANEL);
                }
            });
            editButton.setText("Edit");
        }
        return editButton;
    }
    
    private JButton getDeleteButton() {
        if(deleteButton==null) {
            deleteButton=new JButton(new AbstractAction() {

                private static final long serialVersionUID = 175247414705527463L;

                public void actionPerformed(ActionEvent e) {
                    // After a yes answer, the selection is removed from the helper and then from
                    // the model. removeElement drops the first element equal to it, and
                    // UserDefinedCompletable equality compares names only.
                    if(JOptionPane.showConfirmDialog(MacroManagerPanel.this, "Delete selected macro?", "Delete macro", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
                        helper.removeFromMacros((Completable)getMacroList().getSelectedValue());
                        ((DefaultListModel)getMacroList().getModel()).removeElement(getMacroList().getSelectedValue());                        
                    }
                }
            });
            deleteButton.setText("Delete");
        }
        return deleteButton;
    }
    
    private JButton getAcceptButton() {
        if(acceptButton==null) {
            // The button takes the caller's action, and setText then replaces whatever name that
            // action supplies.
            acceptButton=new JButton(ACCEPT_ACTION);
            acceptButton.setText("Ok");
        }
        return acceptButton;
    }
    
    private JButton getCancelButton() {
        if(cancelButton==null) {
            cancelButton=new JButton(CANCEL_ACTION);
            cancelButton.setText("Cancel");
        }
        return cancelButton;
    }
    
    private JPanel getEditPanel() {
        if(editPanel==null) {
           editPanel=new JPanel();
           // Name, description and macro rows span columns 2-5. The description and macro rows
           // both grow, so they share the extra height, and Save and Cancel sit in columns 3 and 5
           // of row 8.
           FormLayout layout=new FormLayout("4dlu, fill:pref:grow, pref, 2dlu, pref, 4dlu", "4dlu, pref, 4dlu, fill:pref:grow, 4dlu, fill:pref:grow, 2dlu, pref, 4dlu");
           CellConstraints cc=new CellConstraints();
           editPanel.setLayout(layout);
           editPanel.add(getNameField(),cc.xywh(2,2,4,1));
           editPanel.add(getDescScrollPane(),cc.xywh(2,4,4,1));
           editPanel.add(getMacroScrollPane(),cc.xywh(2,6,4,1));
           editPanel.add(getAcceptEditButton(),cc.xy(3,8));
           editPanel.add(getCancelEditButton(),cc.xy(5,8));
        }
        return editPanel;
    }
    
    private JTextField getNameField() {
        if(nameField==null) {
            nameField=CompletableDisplayHelper.createTipOnEmptyTextField(EMPTY_MACRONAME);
        }
        return nameField;
    }
    
    private JScrollPane getDescScrollPane() {
        if(descScrollPane==null) {
            descScrollPane=new JScrollPane();
            descScrollPane.setViewportView(getDescPane());
        }
        return descScrollPane;
    }
    
    private JTextPane getDescPane() {
        if(descPane==null) {
            descPane=new JTextPane() {
                
                private static final long serialVersionUID = -8411646873912006402L;

                /**
                 * Paints tip on empty description.
                 */
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // Same centred gray hint as the empty list, shown while the description text
                    // is empty.
                    if(descPane.getText().length()==0) {
                        Graphics2D graphics=(Graphics2D)g.create();
                        graphics.setColor(Color.GRAY);
                        String[] lines=EMPTY_DESCRIPTION.split("\n");
                        float lineHeight=getFontMetrics(getFont()).getLineMetrics(EMPTY_DESCRIPTION, graphics).getHeight()+5;
                        float startY=((float)getHeight()-(float)lines.length*lineHeight)/2;
                        for(int i=0;i<lines.length;i++) {                      
                            float x= (getWidth() - ((int)getFontMetrics(getFont()).stringWidth(lines[i])))/2;                           
                            graphics.drawString(lines[i],x,startY+i*lineHeight);
                        }
                        graphics.dispose();
                    }
                }
            };
            // Repaints on every document change, so the hint appears as soon as the text becomes
            // empty and disappears on the first typed character.
            descPane.getDocument().addDocumentListener(new DocumentListener() {

                public void changedUpdate(DocumentEvent e) {
                    descPane.repaint();
                }

                public void insertUpdate(DocumentEvent e) {
                    descPane.repaint();
                }

                public void removeUpdate(DocumentEvent e) {
                    descPane.repaint();
                }
            });
        }
        return descPane;
    }

    private JScrollPane getMacroScrollPane() {
        if(macroScrollPane==null) {
            macroScrollPane=new JScrollPane();
            macroScrollPane.setViewportView(getMacroPane());
        }
        return macroScrollPane;
    }
    
    private JTextPane getMacroPane() {
        if(macroPane==null) {
            // The macro text pane comes from CodeAssistFactory rather than a plain JTextPane.
            macroPane=CodeAssistFactory.createChemicalTermsTextPane();
        }
        return macroPane;
    }
    
    private JButton getAcceptEditButton() {
        if(acceptEditButton==null) {
            acceptEditButton=new JButton(new AbstractAction() {

                private static final long serialVersionUID = -7322462692910181268L;

                public void actionPerformed(ActionEvent e) {
                   
                    // A new completable is always built from the current field texts; in the
                    // replace branch it supersedes the old object rather than modifying it.
                    UserDefinedCompletable completable = new UserDefinedCompletable(getNameField().getText(),
                                                                      getMacroPane().getText(),
                                                                      getDescPane().getText());
                    // -1 appends to both the helper and the model. Otherwise the list's current
                    // selection is removed from the helper, the new macro is added, and model slot
                    // editedItem is overwritten.
                    if(editedItem==-1) {
                        helper.addToMacros(completable);
                        ((DefaultListModel)getMacroList().getModel()).addElement(completable);
                    } else {
                        helper.removeFromMacros((Completable)getMacroList().getSelectedValue());
                        helper.addToMacros(completable);
                        ((DefaultListModel)getMacroList().getModel()).set(editedItem, completable);
                    }
                    // Back on the list, the model is re-sorted so a new or renamed macro moves to
                    // its name-ordered position.
                    layout.show(MacroManagerPanel.this, LIST_PANEL);
                    sortList();
                }
                
            });
            acceptEditButton.setText("Save");
        }
        return acceptEditButton;
    }
    
    private JButton getCancelEditButton() {
        if(cancelEditButton==null) {
            cancelEditButton=new JButton(new AbstractAction() {

                private static final long serialVersionUID = -7322462692910181268L;

                public void actionPerformed(ActionEvent e) {
                    // Discards the edit: nothing is written to the helper or the model.
                    layout.show(MacroManagerPanel.this, LIST_PANEL);
                }
                
            });
            cancelEditButton.setText("Cancel");
        }
        return cancelEditButton;
    }
    
    /**
     * Copies the model into an array, sorts it by natural order (by name for
     * UserDefinedCompletable) and refills the model. It then reselects the previous selection by
     * equality and scrolls to it. For example, ["b", "a"] with "b" selected becomes ["a", "b"]
     * with "b" selected at index 1.
     */
    private void sortList() {
        Object selected = getMacroList().getSelectedValue();
        Object[] array = new Object[getMacroList().getModel().getSize()];
        for(int i=0;i<array.length;i++) {
            array[i]=getMacroList().getModel().getElementAt(i);
        }
        Arrays.sort(array);
        ((DefaultListModel)getMacroList().getModel()).removeAllElements();
        for(int i = 0;i<array.length;i++) {
            ((DefaultListModel)getMacroList().getModel()).addElement(array[i]);
        }
        getMacroList().setSelectedValue(selected, true);
    }
    
    /**
     * Replaces the list contents with the helper's macros in the helper's iteration order; unlike
     * Save, it does no sorting.
     */
    public void updateMacros() {
        ((DefaultListModel)getMacroList().getModel()).clear();
        Iterator iter=helper.getMacros().iterator();
        while(iter.hasNext()) {
            ((DefaultListModel)getMacroList().getModel()).addElement(iter.next());
        }
    }
    
    /**
     * Opens the edit card for a new macro whose macro text is pre-filled with mrv and whose name
     * and description are empty; Save then appends it as Add would.
     */
    public void saveAsMacro(String mrv) {
        editedItem=-1;
        getNameField().setText("");
        getDescPane().setText("");
        getMacroPane().setText(mrv);
        layout.show(MacroManagerPanel.this,EDIT_PANEL);
    }
    
}
