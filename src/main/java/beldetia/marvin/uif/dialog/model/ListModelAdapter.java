package beldetia.marvin.uif.dialog.model;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model showing a java.util.List; the list can be replaced. A null list is shown as an
 * empty one.
 */
class ListModelAdapter extends AbstractListModel {

    private static final long serialVersionUID = 1L;

    private List delegate;

    ListModelAdapter(List delegate) {
        this.delegate = delegate;
    }

    void setDelegate(List delegate) {
        int oldSize = getSize();
        this.delegate = delegate;
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        if (getSize() > 0) {
            fireIntervalAdded(this, 0, getSize() - 1);
        }
    }

    public int getSize() {
        return delegate != null ? delegate.size() : 0;
    }

    public Object getElementAt(int index) {
        return delegate.get(index);
    }
}
