package beldetia.marvin.swing;

/**
 * An action that does nothing itself: performing it notifies its action listeners, which do
 * the work (the action command tells them which action it was).
 */
public class DelegatingAction extends MAction {
    private static final long serialVersionUID = 1L;

    /**
     * @param cmd  the action command given to the listeners
     * @param name the name, optionally beginning with a mnemonic in quotes
     */
    public DelegatingAction(String cmd, String name) {
        super(cmd, name);
    }
}
