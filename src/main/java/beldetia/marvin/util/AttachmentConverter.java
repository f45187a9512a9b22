package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts non-Daylight multiple attachment R-groups
 */
public class AttachmentConverter
{

    private ArrayList<MolAtom> atomListForMultipleAttachment;
    private ArrayList<MolAtom> atomListForSimpleAttachment;
    private HashMap<MolAtom, Integer> attachmentValues;
    private HashMap<MolAtom, ArrayList<Integer>> attachmentOrderList;

    /**
     * Simple attachment data is gathered first; only the ligands collected by the
     * multiple-attachment pass are then removed from the molecule.
     */
    public AttachmentConverter(Molecule molToConvert)
    {
        atomListForMultipleAttachment = new ArrayList<MolAtom>();
        atomListForSimpleAttachment = new ArrayList<MolAtom>();
        attachmentValues = new HashMap<MolAtom, Integer>();
        convertAPOInformation(molToConvert, atomListForSimpleAttachment, attachmentValues);
        attachmentOrderList = new HashMap<MolAtom, ArrayList<Integer>>();
        ArrayList<MolAtom> atomListForDeletion = calculateAPOInformation(molToConvert, atomListForMultipleAttachment, attachmentOrderList);
        removeMultipleAttachmentPoints(molToConvert, atomListForDeletion);
    }

    public ArrayList<MolAtom> getAtomListForMultipleAttachment()
    {
        return atomListForMultipleAttachment;
    }

    public ArrayList<MolAtom> getAtomListForSimpleAttachment()
    {
        return atomListForSimpleAttachment;
    }

    public int getOrderValue(MolAtom atom)
    {
        // An atom without a stored value makes the unboxing throw NullPointerException.
        return attachmentValues.get(atom);
    }

    public ArrayList<Integer> getOrderValues(MolAtom atom)
    {
        return attachmentOrderList.get(atom);
    }

    private ArrayList<MolAtom> convertAPOInformation(Molecule molToConvert, ArrayList<MolAtom> atomList, HashMap<MolAtom, Integer> attachmentValuesForAtom)
    {
        ArrayList<MolAtom> atomListForDeletion = new ArrayList<MolAtom>();
        //this will contain the attachment point atoms found at every atom
        for (MolAtom atom : molToConvert.getAtomArray())
        {   // iterating through all the mol atoms
            ArrayList<MolAtom> listForSingleAttachmentPoint = new ArrayList<MolAtom>();
            //the attachment point ligands of one single atom are collected in this list
            int attachment;
            if ((attachment = getRgroupAttachmentPoint(atom, listForSingleAttachmentPoint)) > 0)
            {   // if there is a Rgroup attachment point
                attachmentValuesForAtom.put(atom, attachment);
                //in this HashMap we save the attachments value
                atomList.add(atom);
            }
            // These ligands are collected but never removed, because the constructor discards this
            // list.
            atomListForDeletion.addAll(listForSingleAttachmentPoint);
        }
        return atomListForDeletion;
    }

    private void removeMultipleAttachmentPoints(Molecule molToConvert, ArrayList<MolAtom> atomListForDeletion)
    {
        for (MolAtom atom2Remove : atomListForDeletion)
        {   // here we only have the attachment points
            molToConvert.removeAtom(atom2Remove);
            //removing the remaining attachment points
        }
    }

    private ArrayList<MolAtom> calculateAPOInformation(Molecule molToConvert, ArrayList<MolAtom> atomList, HashMap<MolAtom, ArrayList<Integer>> attachmentLList)
    {
        ArrayList<MolAtom> atomListForDeletion = new ArrayList<MolAtom>();
        //this will contain the atom list whose atom we want to remove from the molecule
        for (MolAtom atom : molToConvert.getAtomArray())
        {   // iterating through all the mol atoms
            ArrayList<MolAtom> listForSingleAttachmentPoint = new ArrayList<MolAtom>();
            //the attachment point ligands of one single atom are collected in this list
            ArrayList<Integer> attachmentLo = new ArrayList<Integer>();
            // An atom with no atomic-number-138 ligands gives an empty list and is not recorded.
            if ((attachmentLo = calculateRgroupAttachmentPoint(atom, listForSingleAttachmentPoint)).size() > 0)
            {   // if there is at least one attachment point ligand
                attachmentLList.put(atom, attachmentLo);
                //in this HashMap we save the attachment orders
                atomList.add(atom);
                atomListForDeletion.addAll(listForSingleAttachmentPoint);
                //the attachment point ligands of this atom will be removed
            }
        }
        return atomListForDeletion;
    }
    
    /**
     * Returns attachment point by specified atom.
     * @param atom atom with attachment point order property
     * @param attachments target list that is notify about the attachment points
     * @return attachment point by specified atom
     */
    public static int getRgroupAttachmentPoint(MolAtom atom, ArrayList<MolAtom> attachments)
    {
        boolean isOrder1 = false;
        boolean isOrder2 = false;
        for (int i = 0; i < atom.getBondCount(); i++)
        {
            // Only atomic-number-138 ligands are gathered, while the order checks below apply to
            // every ligand.
            if (atom.getLigand(i).getAtno() == 138 && attachments != null)
            {
                attachments.add(atom.getLigand(i));
            }
            if (atom.getLigand(i).getRgroupAttachmentPointOrder() == 1)
            {
                isOrder1 = true;
            }
            if (atom.getLigand(i).getRgroupAttachmentPointOrder() == 2)
            {
                isOrder2 = true;
            }
        }
        if (isOrder1 && isOrder2)
        {
            // Having both order 1 and order 2 is encoded as 3.
            return 3;
        }
        if (isOrder1)
        {
            return 1;
        }
        if (isOrder2)
        {
            return 2;
        }
        return 0;

    }

    /**
     * Returns the attachment point orders of the attachment point ligands of the specified atom.
     * @param atom atom with attachment point order property
     * @param attachments target list that is notify about the attachment points
     * @return ArrayList<Integer>
     */
    private ArrayList<Integer> calculateRgroupAttachmentPoint(MolAtom atom, ArrayList<MolAtom> attachments)
    {
        ArrayList<Integer> rgroupOrder = new ArrayList<Integer>();
        for (int i = 0; i < atom.getBondCount(); i++)
        {
            if (atom.getLigand(i).getAtno() == 138 && attachments != null)
            {
                attachments.add(atom.getLigand(i));
                rgroupOrder.add(atom.getLigand(i).getRgroupAttachmentPointOrder());
            }
        }
        return rgroupOrder;
    }
}
