/*
 * Label for one step in a list of steps, whose look follows a state string: normal, active, done
 * or disabled. Each state maps to an icon, and normal has none by default. Active text is bold.
 * The hand cursor appears only when a jump action exists and the step is neither active nor
 * disabled, and a click under those same conditions invokes the jump action with an event carrying
 * the step id.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistIconFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

public class AlchemistProgressLabel extends JLabel {
	private static final long serialVersionUID = -2026203285204334201L;
    public static final String JUMP_TO_STEP = "JumpToStep";
    private final Action jumpAction;
    public static final String NORMAL = "normal";
    public static final String ACTIVE = "active";
    public static final String DONE = "done";
    public static final String DISABLED = "disabled";
    private String state = NORMAL;
    /**
     * The full caption is kept so that setCollapsed can restore it after shortening.
     */
    private String text = null;
    private Map<String, Icon> iconMap = new HashMap<String, Icon>();
    private int id;
	
    public AlchemistProgressLabel(String text, int id) {
    	this(text, id, null);
    }
    
    public AlchemistProgressLabel(String text, int id, Action jumpAction) {
        super(text);
        this.jumpAction = jumpAction;
        this.text = text;
        this.id = id;
        // The state is still NORMAL at this point, so the cursor depends only on whether a jump
        // action was given.
        setCursor((jumpAction != null && (state != DISABLED && state != ACTIVE))? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        iconMap.put(ACTIVE, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/active.gif"));
        iconMap.put(DONE, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/done.gif"));
        iconMap.put(DISABLED, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/disabled.gif"));
        
        setHorizontalTextPosition(JLabel.LEFT);
        setHorizontalAlignment(JLabel.LEFT);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setOpaque(false);
        
        this.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                AlchemistProgressLabel.this.itemClicked();
            }
        });
        
        setForeground(Color.WHITE);
    }
    
    private void itemClicked() {
        if (state != DISABLED && state != ACTIVE && jumpAction != null) {
            // The step id is passed as the event id, so the action can tell which step was
            // clicked.
            jumpAction.actionPerformed(new ActionEvent(this, id, JUMP_TO_STEP));
        }
    }
    
    private void refresh() {
        if (state != null) {
            // A state with no icon in the map, such as NORMAL, clears the icon.
            Icon icon = iconMap.get(state);
            // super.setIcon bypasses this class's override, which would store the icon in the map
            // and call refresh again.
            super.setIcon(icon);
            Font font = getFont();
            // The font is derived from the current font each time, so moving from active to done
            // turns the bold text back to plain.
            setFont(state.equalsIgnoreCase(ACTIVE)? font.deriveFont(Font.BOLD) : font.deriveFont(Font.PLAIN));
            setCursor(jumpAction != null && (state != DISABLED && state != ACTIVE)? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        }
    }

    public String getState() {
        return state;
    }
    
    public void setState(String state) {
        this.state = state;
        refresh();
    }
    
    /**
     * Reports the icon stored for the current state rather than the one JLabel holds.
     */
    public Icon getIcon() {
        return getIcon(state);
    }
    
    public Icon getIcon(String state) {
        return state != null? iconMap.get(state) : null;
    }
    
    /**
     * During JLabel's own construction the state field is still null, so the inherited
     * constructor's setIcon call stores nothing.
     */
    public void setIcon(Icon icon) {
        setIcon(icon, state);
    }
    
    public void setIcon(Icon icon, String state) {
        if (state != null) {
            iconMap.put(state, icon);
            refresh();
        }
    }
    
    public void setCollapsed(boolean collapsed) {
        // A collapsed step shows only a dot, and the full caption is restored from the stored
        // text.
        setText(collapsed? "." : text);
    }
}
