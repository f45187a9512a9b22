package beldetia.marvin.modules.datatransfer;

/**
 * Data voter for Transferable implementations. Contains:
 * <UL>
 * <LI>Data name text for popup menu (name)
 * <LI>Data name mimetype (representationClass)
 * <LI>Priority for popup menu (priority)
 * <LI>Priority for import clipboard data. (importpriority)
 * <LI>Checks if the data is default data for popupmenu. (defaultTransferable)
 * <LI>Checks if the extra paste & copy text field exists for the data.(copyAsTransferable)
 * </UL>
 */
public class TransferableDescriptor implements Comparable<TransferableDescriptor> {
    /**
     * Name for popup menu.
     */
    private String name;
    /**
     * Mimetype.
     */
    private String representationClass;
    /**
     * Priority for popup menu's order.
     */
    private Integer priority;
    
    /**
     * Priority for import order.
     */
    private Integer inputPriority;
    
    /**
     * Checks if the transferable is default data.
     */
    private boolean defaultTransferable;
    
    /**
     * Puts paste & copy line for editing in Export Dialog.
     */
    private boolean copyAsTransferable;
    
    /**
     * Indicates if input is available as a transferable on the DND. 
     */
    private boolean dndTransferable = false;
    
    /**
     * Constructs data voter.
     * @param name the name of the transferable.
     * @param repreclass the representation class of the transferable.
     * @param prio the priority of the transferable.
     * @param importprio the import priority of the transferable.
     * @param defaultTransferable boolean value of 
     * accepting data import from this transferable.
     * @param copyAsTransferable boolean value of allowing 
     * paste & copy function for this transferable.
     */
    @Deprecated
    public TransferableDescriptor(String name, String repreclass, Integer prio,
                             Integer importprio, boolean defaultTransferable,
                             boolean copyAsTransferable) {
        
        this.name = name;
        representationClass = repreclass;
        priority = prio;
        inputPriority = importprio;
        this.defaultTransferable = defaultTransferable;
        this.copyAsTransferable = copyAsTransferable;
    }
    
    /**
     * Constructs data voter.
     * @param name the name of the transferable.
     * @param repreclass the representation class of the transferable.
     * @param prio the priority of the transferable.
     * @param importprio the import priority of the transferable.
     * @param defaultTransferable boolean value of 
     * accepting dataimport from this transferable.
     * @param copyAsTransferable boolean value of allowing 
     * paste & copy function for this transferable.
     * @param dndTransferable boolean value of DND availability
     */
    public TransferableDescriptor(String name, String repreclass, Integer prio,
                             Integer importprio, boolean defaultTransferable,
                             boolean copyAsTransferable, boolean dndTransferable) {
        
        this.name = name;
        representationClass = repreclass;
        priority = prio;
        inputPriority = importprio;
        this.defaultTransferable = defaultTransferable;
        this.copyAsTransferable = copyAsTransferable;
        this.dndTransferable = dndTransferable;
    }
    
    /**
     * Name getter.
     * @return name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Mime type getter.
     * @return representationClass.
     */
    public String getRepresentationClass() {
        return representationClass;
    }
    
    /**
     * Gets defaultTransferable flag for default import of clipboard.
     * @return the defaultTransferable flag value.
     */
    public boolean isDefaultTransferable() {
        return defaultTransferable;
    }
    
    /**
     * Gets copyastransferable flag for extra panel in Export Dialog.
     * @return the copyastransferable flag value.
     */
    public boolean isCopyAsTransferable() {
        return copyAsTransferable;
    }
    
    /**
     * Priority getter.
     * @return priority.
     */
    public Integer getPriority() {
        return priority;
    }
    
    /**
     * Importpriority getter.
     * @return inputPriority.
     */
    public Integer getInputPriority() {
        return inputPriority;
    }
    
    /**
     * Returns boolean value of DND availability
     * @return DND availability boolean
     */
    public boolean isDndTransferable() {
        return dndTransferable;
    }
    
    /**
     * Compares the descriptors by their priority.
     * @param obj the other descriptor.
     * @return the result of comparing the priorities.
     */
    public int compareTo(TransferableDescriptor obj) {
        // Orders by popup priority only; a null priority on either side throws
        // NullPointerException. This ordering disagrees with equals, since descriptors with the
        // same priority compare as 0 yet may not be equal.
        return priority.compareTo(obj.getPriority());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the hash values java.lang.Boolean gives for true and false.
        result = prime * result + (copyAsTransferable ? 1231 : 1237);
        result = prime * result + (defaultTransferable ? 1231 : 1237);
        result = prime * result + (dndTransferable ? 1231 : 1237);
        result = prime
                * result
                + ((inputPriority == null) ? 0 : inputPriority.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((priority == null) ? 0 : priority.hashCode());
        result = prime
                * result
                + ((representationClass == null) ? 0 : representationClass.hashCode());
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a base instance; this keeps
        // equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TransferableDescriptor other = (TransferableDescriptor) obj;
        if (copyAsTransferable != other.copyAsTransferable) {
            return false;
        }
        if (defaultTransferable != other.defaultTransferable) {
            return false;
        }
        if (dndTransferable != other.dndTransferable) {
            return false;
        }
        if (inputPriority == null) {
            if (other.inputPriority != null) {
                return false;
            }
        } else if (!inputPriority.equals(other.inputPriority)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (priority == null) {
            if (other.priority != null) {
                return false;
            }
        } else if (!priority.equals(other.priority)) {
            return false;
        }
        if (representationClass == null) {
            if (other.representationClass != null) {
                return false;
            }
        } else if (!representationClass.equals(other.representationClass)) {
            return false;
        }
        return true;
    }
}
