/*
 * Turns a token stream, read through the primitives inherited from SkcReaderHelper, into a
 * Molecule together with the graphics and display sets of its MDocument. readSkcFile drives the
 * work: parsePortal walks the tokens recursively and creates atoms, bond records, graphics, sgroup
 * records and R-group records, storing them in the instance lists and maps. When a section's
 * closing token arrives, section-local indices are resolved and sgroup atom sets are expanded.
 * After parsing, buildMolecule picks a plain, R-group or reaction molecule, and later passes add
 * graphics, bond and atom display sets, absolute stereo and sgroups. No field is ever cleared, so
 * a second readSkcFile on the same instance would also see the first stream's records.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.ComponentHelp;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.MPolylineInfo;
import beldetia.marvin.io.formats.skc.utils.MTextBoxInfo;
import beldetia.marvin.io.formats.skc.utils.MolBondInfo;
import beldetia.marvin.io.formats.skc.utils.ObjectManager;
import beldetia.marvin.io.formats.skc.utils.ReactionArrowInfo;
import beldetia.marvin.io.formats.skc.utils.RgroupInfo;
import beldetia.marvin.io.formats.skc.utils.Segment;
import beldetia.marvin.io.formats.skc.utils.SgroupInfo;
import beldetia.marvin.io.formats.skc.utils.SgroupUtil;
import beldetia.marvin.io.formats.skc.utils.SuperatomSgroupUtil;
import beldetia.marvin.io.formats.skc.utils.text.TextBaseData;
import beldetia.marvin.io.formats.skc.utils.text.TextUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MoleculeUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SkcImportHelper extends SkcReaderHelper {

    /**
     * Side table keyed by a parsed object and a string key. It holds values that have no place on
     * the object while parsing: atom font, size, style and colour, the 272 atom-type marker, and
     * the index lists that reprocessCurrentMapingData later turns into objects.
     */
    private ObjectManager objectManager = new ObjectManager();

    /**
     * Every DataSgroup created for object type 35, in creation order. processSgroup turns each one
     * into a stereo group setting or a molecule sgroup once the molecule exists.
     */
    private List<DataSgroup> dataSgroups = new ArrayList<DataSgroup>();
    /**
     * Set when a coordinate token arrives while the current object type is 19, and never cleared.
     * processChiral copies it onto the molecule.
     */
    private boolean isAbsStereo = false;

    /**
     * Alias strings that make parseAtomAlias switch an atom's atomic number to 136 while keeping
     * the alias.
     */
    private final List<String> beilsteinGenericsAtoms = ChemUtil.beilsteinGenericsAtoms;

    /**
     * Symbols that parseAtomSymol stores as an alias with atomic number 136 instead of as
     * elements, even when ChemUtil knows a type for them.
     */
    private final List<String> pseudoAtoms = ChemUtil.pseudoAtoms;

    /**
     * Divisor that turns a rounded rectangle's arc point into arc width and height. An arc point
     * of (576, 288) gives width 2.0 and height 1.0.
     */
    private static final int ROUND_RECTANGLE_PROPORTION = 288;

    /**
     * Key in mPolylineMap for straight lines, open and closed polylines, arcs and rounded
     * rectangles.
     */
    private final String GENERALMPOLYLINE = "GeneralMPolyline";

    /**
     * Key in mPolylineMap for rectangles, ellipses and text boxes, whose two corners pass through
     * fixCoord first.
     */
    private final String MRECTANGLE = "MRECTANGLE";

    // 记录文件中所有的原子
    private List<MolAtom> molAtoms = new ArrayList<MolAtom>();
    // 记录文件中所有的分子键
    private List<MolBondInfo> molBondxes = new ArrayList<MolBondInfo>();
    // 记录文件中所有反应箭头信息
    private List<ReactionArrowInfo> reactionArrowInfos = new ArrayList<ReactionArrowInfo>();

    /**
     * R-group records created for object type 17. Each one holds the atoms and bond records of the
     * child segments its parent had when it was created. A non-empty list selects an R-group
     * molecule, and those atoms and bonds are kept out of the root.
     */
    private List<RgroupInfo> rgroupxes = new ArrayList<RgroupInfo>();
    /**
     * R-group logic entries read while rgroupxes was still empty. processRlogic pairs them with
     * rgroupxes by position, so a non-empty list must be at least as long as rgroupxes.
     */
    private List<RgroupInfo> orderRgroupInfoList = new ArrayList<RgroupInfo>();
    // 存储所有MPolyline
    private Map<String, List<Object>> mPolylineMap = new HashMap<String, List<Object>>();
    // MPolyline的信息 放到这个map中
    private Map<MPolyline, MPolylineInfo> mPolylineInfoMap = new HashMap<MPolyline, MPolylineInfo>();
    // 记录当前的mTextBox及其属性信息
    private Map<MTextBox, MTextBoxInfo> mTextBoxInfoMap = new HashMap<MTextBox, MTextBoxInfo>();

    // 存储superatomSgroup中的原子
    private Map<MolAtom, MolAtom> molAtomMap = new HashMap<MolAtom, MolAtom>();
    // 表示当前的对象集合
    private List<Object> currentObjectList;
    // 当前对象
    private Object currentObject;
    // 当前对象类型
    private int currentObjectType;
    // 当前对象所在的层次
    private int objectCount;
    // 文件的版本
    private int version = 0;
    // 原子映射
    private int molAtomNumber = 0;

    /**
     * Every SgroupInfo created for object type 34 anywhere in the stream, in creation order.
     * processSgroup builds sgroups in this order, and getNearParentSgroup breaks ties by the
     * resulting list positions.
     */
    private List<SgroupInfo> sgroupInfoList = new ArrayList<SgroupInfo>();

    // start element of data section array
    private static int[] propertiesArray = ChemUtil.skcDataArray;
    // start address and length of data section array
    private static int[] dataSectionArray = ChemUtil.getSkcDataSectionArray();
    // data section length of data section array
    private int dataSectionLength = dataSectionArray.length;

    /**
     * Runs the whole import. The order matters: parsing fills the fields that buildMolecule reads,
     * processBondThicknessAndColor empties molBondxes while grouping it, and processSgroup parents
     * sgroups to atoms that buildMolecule has already added.
     */
    public Molecule readSkcFile(DataInputStream dataIn) throws Exception {
        // Prepares the inherited reader on the stream. Every parse primitive used below reads from
        // that state.
        super.parseInitialization(dataIn);

        // A fresh root Segment is the parent of top-level objects. Top-level atoms, bond records
        // and sgroup records gather in it for the post-processing done at the section's closing
        // token. The returned status code is not checked.
        parsePortal(new Segment());

        // From here on no more tokens are read; only the collected fields are used.
        Molecule molecule = buildMolecule();

        // The document receives the graphics and the bond and atom display sets from the steps
        // that follow.
        MDocument document = new MDocument(molecule);
        // 处理图形
        processGraphics(document);
        // 处理得到线的宽度
        processBondThicknessAndColor(document, molecule);
        // 处理得到原子的字体信息
        processFormatForAtomAndSupergroup(document, molecule);
        // 处理手性结构
        processChiral(molecule);
        // 处理superatomSgroup
        processSgroup(molecule);
        // 清洗超级原子分子
        cleanMolecule(molecule);

        return molecule;
    }

    /**
     * 获取指定格式的分子信息
     */
    private Molecule buildMolecule() {
        // Exactly one reaction arrow makes a reaction. With two or more arrows, the R-group or
        // plain branch is taken, and each arrow only becomes a line graphic.
        Molecule molecule = null;
        if (reactionArrowInfos.size() == 1) {
            molecule = processRxnMolecule();
        } else if (rgroupxes.size() > 0) {
            molecule = processRgMolecule();
        } else {
            molecule = processMolecule();
        }

        return molecule;
    }

    /**
     * 处理手性
     */
    private void processChiral(Molecule molecule) {
        // Only switches absolute stereo on. Without a type-19 object, the molecule keeps its own
        // setting.
        if (isAbsStereo) {
            molecule.setAbsStereo(true);
        }
    }

    /**
     * 清洗分子
     */
    private void cleanMolecule(Molecule molecule) {
        // The clean pass runs only when SuperatomSgroupUtil says the molecule needs it. Otherwise
        // the coordinates read from the stream stay unchanged.
        SuperatomSgroupUtil superatomSgroupUtil = new SuperatomSgroupUtil();
        if (superatomSgroupUtil.isNeedCleanMolecule(molecule)) {
            molecule.clean(2, "");
        }
    }

    /**
     * 处理图形
     */
    private void processGraphics(MDocument document) {
        // Walks both collected graphic groups: rectangles and text boxes under one key, lines,
        // arcs and rounded rectangles under the other. HashMap order decides which group reaches
        // the document first.
        for (List<Object> value : mPolylineMap.values()) {
            if (value != null) {
                for (Object object : value) {
                    // 反应式中的正号（+）文本需要过滤掉
                    if (reactionArrowInfos.size() == 1 && object instanceof MTextBox && ((MTextBox) object).getText().equals("+")) {
                        // In a reaction, a text box holding only a plus sign separates components.
                        // The reaction form already expresses that, so the box is not added.
                        // Outside reactions the sign is kept as a graphic.
                        continue;
                    }

                    // Only graphics that passed through isMPolyline have an info record. Text
                    // boxes never do, and neither does a shape that got no thickness, colour or
                    // arrow token. For these the generic-line step is skipped and the object is
                    // added as read.
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline) object);
                    MPolyline mPolyline = (MPolyline) object;
                    if (mPolylineInfo != null) {
                        // 处理Generic线
                        mPolylineInfo.handleGraphicsGenericLines(mPolyline);
                    }

                    // 将object当作图形放入MDocument中
                    document.addObject(mPolyline);
                }
            }
        }

    }

    /**
     * 构建普通分子
     * 
     * @return molecule
     */
    private Molecule processMolecule() {
        // Builds a plain molecule from every non-null atom and every bond record that resolves to
        // a bond.
        Molecule molecule = new Molecule();
        // Arrow lines are added as polylines to this document. With no arrows the loop does
        // nothing; with two or more, each becomes its own line.
        MDocument document = new MDocument(molecule);
        // 处理反应线
        for (int i = 0; i < reactionArrowInfos.size(); i++) {
            // 反应箭头起始点
            MPoint startPoint = new MPoint(reactionArrowInfos.get(i).getReactionArrowStartPoint().x, reactionArrowInfos.get(i).getReactionArrowStartPoint().y, 0);
            // 反应箭头终点
            MPoint endPoint = new MPoint(reactionArrowInfos.get(i).getReactionArrowEndPoint().x, reactionArrowInfos.get(i).getReactionArrowEndPoint().y, 0);

            MPolyline mPolyline = new MPolyline(startPoint, endPoint);
            document.addObject(mPolyline);
        }

        // add all non-null molAtoms
        for (MolAtom molAtom : molAtoms) {
            // Atoms replaced during superatom processing were set to null in molAtoms rather than
            // removed, so the atom numbers in bond records still index the right slots. The nulls
            // are skipped here.
            if (molAtom != null) {
                molecule.add(molAtom);
                // 处理原子上带有R基团连接点的情况
                if (molAtom.getAliasstr() != null && molAtom.getAliasstr().startsWith("RGROUPATTACH_")) {
                    // An alias written by atom token 53 carries the R-group id after the
                    // underscore, so RGROUPATTACH_2 gives group 2. The atom gets an attachment
                    // point of order 1, CleanUtil places the ligand, and the alias is cleared so
                    // it is not shown as a label.
                    String aliasstr = molAtom.getAliasstr();
                    int groupId = Integer.parseInt(aliasstr.substring(aliasstr.indexOf("_") + 1));
                    MolAtom attachPointId = molAtom.addRgroupAttachmentPoint(groupId, 1);
                    CleanUtil.setBestLigandPosition(molAtom, attachPointId);
                    molAtom.setAliasstr(null);
                }
            }
        }
        // add all molBonds
        for (MolBondInfo molBondInfo : molBondxes) {
            MolBond molBond;
            try {
                // Bond atom numbers are molAtoms indices once sections are remapped. A record that
                // yields null is left out. Any exception is rethrown unchecked, because this
                // method declares none.
                molBond = molBondInfo.getMolBondByMolAtoms(molAtoms);
                if (molBond != null) {
                    molecule.add(molBond);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        return molecule;
    }

    /**
     * 构建含有R和Rgroup元素的分子
     * 
     * @return molecule
     */
    private Molecule processRgMolecule() {
        // Builds an RgMolecule whose root holds only the atoms and bonds that belong to no R-group
        // definition. processRlogic runs before the bond filter, because it adds each R-group's
        // resolved bonds to its Rmol, and the filter tests bonds against Rmol contents.
        Molecule molecule = new RgMolecule();
        MDocument document = new MDocument(molecule);
        // 处理反应线
        for (int i = 0; i < reactionArrowInfos.size(); i++) {
            // 反应箭头起始点
            MPoint startPoint = new MPoint(reactionArrowInfos.get(i).getReactionArrowStartPoint().x, reactionArrowInfos.get(i).getReactionArrowStartPoint().y, 0);
            // 反应箭头终点
            MPoint endPoint = new MPoint(reactionArrowInfos.get(i).getReactionArrowEndPoint().x, reactionArrowInfos.get(i).getReactionArrowEndPoint().y, 0);

            MPolyline mPolyline = new MPolyline(startPoint, endPoint);
            document.addObject(mPolyline);
        }
        // 处理R分子
        processRlogic(molecule);

        // add all molAtoms which is not included in rgroupxes
        for (MolAtom molAtom : molAtoms) {
            // An atom found in the Rmol of any R-group stays out of the root. Each atom is checked
            // against every R-group in turn.
            boolean isInRgroups = false;
            for (RgroupInfo rgroupInfo : rgroupxes) {
                if (rgroupInfo.getRmol().contains(molAtom)) {
                    isInRgroups = true;
                    break;
                }
            }
            if (!isInRgroups) {
                molecule.add(molAtom);
            }
        }
        // add all molBonds which is not included in rgroupxes
        for (MolBondInfo molBondInfo : molBondxes) {
            boolean isInRgroups = false;
            // Each record is resolved against molAtoms, and the bond is kept in the root only when
            // no R-group's Rmol contains it.
            MolBond molBond = molBondInfo.getMolBondByMolAtoms(molAtoms);
            for (RgroupInfo rgroupInfo : rgroupxes) {
                if (rgroupInfo.getRmol().contains(molBond)) {
                    isInRgroups = true;
                    break;
                }
            }
            if (!isInRgroups) {
                molecule.add(molBond);
            }
        }
        return molecule;
    }

    /**
     * 构建反应式(RxnMolecule)
     * 
     * @return molecule
     */
    private Molecule processRxnMolecule() {
        // Builds a reaction. Root atoms and bonds are split into connected pieces, and each piece
        // is added as a component in the role its ComponentHelp reports.
        RxnMolecule rxnMolecule = new RxnMolecule();

        // Without R-groups the reaction itself is returned and also receives the R-group pass.
        Molecule molecule = rxnMolecule;
        // 处理R分子
        if (rgroupxes.size() > 0) {
            // With R-groups, the reaction becomes the root of an RgMolecule, and that wrapper is
            // returned. Components are still added to the reaction object.
            molecule = new RgMolecule();
            ((RgMolecule) molecule).setRoot(rxnMolecule);
        }

        // With no R-groups, the loop inside processRlogic never runs, so its RgMolecule cast is
        // never reached for a plain reaction.
        processRlogic(molecule);

        // add all molAtoms which is not included in rgroupxes
        List<MolAtom> moleculeMolAtoms = new ArrayList<MolAtom>();
        // Collects atoms outside every R-group in molAtoms order, which is also the order in which
        // component seeds are tried below.
        for (MolAtom molAtom : molAtoms) {
            boolean isInRgroups = false;
            for (RgroupInfo rgroupInfo : rgroupxes) {
                if (rgroupInfo.getRmol().contains(molAtom)) {
                    isInRgroups = true;
                    break;
                }
            }
            if (!isInRgroups) {
                moleculeMolAtoms.add(molAtom);
            }
        }

        List<MolBond> molBonds = new ArrayList<MolBond>();
        // add all molBonds which is not included in rgroupxes
        for (MolBondInfo molBondInfo : molBondxes) {
            boolean isInRgroups = false;
            MolBond molBond = molBondInfo.getMolBondByMolAtoms(molAtoms);
            for (RgroupInfo rgroupInfo : rgroupxes) {
                if (rgroupInfo.getRmol().contains(molBond)) {
                    isInRgroups = true;
                    break;
                }
            }
            if (!isInRgroups) {
                molBonds.add(molBond);
            }
        }

        // 设置反应箭头
        rxnMolecule.setReactionArrow(new DPoint3[] { reactionArrowInfos.get(0).getReactionArrowStartPoint(), reactionArrowInfos.get(0).getReactionArrowEndPoint() });
        // 处理反应线
        processReactionLine(rxnMolecule, reactionArrowInfos.get(0));

        // 将不属于Rgroup的 atom 所在的分子进行划分
        Map<MolAtom, ComponentHelp> componentHelpMap = new HashMap<MolAtom, ComponentHelp>();
        // Each atom not yet in any component seeds a new ComponentHelp. The helper gets the arrow
        // endpoints and the seed, and separateSameComponentAtom floods it. Components are keyed by
        // their seed atom.
        int atomNum = moleculeMolAtoms.size();

        for (int i = 0; i < atomNum; i++) {
            MolAtom molAtom = moleculeMolAtoms.get(i);
            // isExist scans every component built so far, so an atom reached by an earlier flood
            // is never a seed.
            if ((molAtom != null) && !isExist(componentHelpMap, molAtom)) {
                ComponentHelp help = new ComponentHelp(reactionArrowInfos.get(0).getReactionArrowStartPoint(), reactionArrowInfos.get(0).getReactionArrowEndPoint(), molAtom);
                separateSameComponentAtom(help, molAtom);
                componentHelpMap.put(molAtom, help);
            }
        }

        // For each component, a fresh Molecule receives its atoms and every root bond that touches
        // one of them.
        for (ComponentHelp help : componentHelpMap.values()) {
            // 构建分子
            Molecule mol = new Molecule();
            List<MolBond> components = new ArrayList<MolBond>();
            for (MolAtom atom : help.getAtomList()) {
                mol.add(atom);
                for (MolBond bond : molBonds) {
                    // The components list stops a bond between two atoms of the same piece from
                    // being added a second time when its other end is visited.
                    if (!components.contains(bond) && (bond.getAtom1().equals(atom) || bond.getAtom2().equals(atom))) {
                        mol.add(bond);
                        components.add(bond);
                    }
                }
                rxnMolecule.addComponent(mol, help.getType());
            }
        }
        // Returns the reaction, or the RgMolecule that wraps it when R-groups exist.
        return molecule;
    }

    /**
     * 处理R分子
     */
    private void processRlogic(Molecule molecule) {
        // index walks orderRgroupInfoList in step with rgroupxes. When that list has entries, the
        // entry supplies the id and logic strings, and the parsed record supplies the Rmol.
        int index = 0;
        for (RgroupInfo rgroupInfo : rgroupxes) {
            // set molbondes for every rgroup of rmol
            List<MolBondInfo> molBondxes = rgroupInfo.getMolBondxes();
            // The local bond list hides the field of the same name. Each record is resolved
            // against the global molAtoms and added to this R-group.
            for (MolBondInfo molBondInfo : molBondxes) {
                rgroupInfo.addMolBond(molBondInfo.getMolBondByMolAtoms(molAtoms));
            }

            // add rgroup to molecule
            RgroupInfo info = null;
            if (!orderRgroupInfoList.isEmpty()) {
                // Fails with an index error if orderRgroupInfoList has entries but fewer than
                // rgroupxes.
                info = orderRgroupInfoList.get(index);
                info.setRmol(rgroupInfo.getRmol());
                rgroupInfo = info;
            }

            ((RgMolecule) molecule).addRgroup(rgroupInfo.getRgroupId(), rgroupInfo.getRmol());

            // set rlogic for atom which contains rlogic info
            setRlogic(((RgMolecule) molecule), rgroupInfo.getRgroupId(), rgroupInfo.getThenRstr(), rgroupInfo.getRestHstr(), rgroupInfo.getRange());
            index++;
        }
    }

    /**
     * process sgroup already defined
     * 
     * @param molecule
     */
    private void processSgroup(Molecule molecule) {
        // Data sgroups go first. Those whose field name carries a stereo marker become stereo
        // group settings on their first atom; the rest are added as sgroups with each of their
        // atoms parented to them.
        for (DataSgroup dataSgroup : dataSgroups) {
            // An empty data string leaves the group out entirely.
            if (dataSgroup.getData().equals("")) {
                continue;
            }
            String fieldName = dataSgroup.getFieldName();

            // A marker counts only when found after the first character, since indexOf must be
            // above zero. A field name that starts with the marker is treated as ordinary data.
            int stereIndex1 = fieldName.indexOf("STEABS");
            int stereIndex2 = fieldName.indexOf("STEREL");
            int stereIndex3 = fieldName.indexOf("STERAC");

            if (stereIndex1 > 0 || stereIndex2 > 0 || stereIndex3 > 0) {
                // The group's first atom carries the stereo setting, so its atom array must not be
                // empty here.
                MolAtom atom = dataSgroup.getAtomArray()[0];
                int type = 1;

                if (stereIndex2 > 0 || stereIndex3 > 0) {
                    if (stereIndex2 > 0) {
                        type = 2;
                    } else {
                        type = 3;
                    }
                    if (type != 1) {
                        // The group number is whatever follows the six-character marker. For the
                        // field name ASTEREL12, indexOf of STER is 1, so parsing starts at 7 and
                        // gives 12. A tail that is not numeric throws NumberFormatException.
                        atom.setStereoGroupNumber(Integer.valueOf(fieldName.substring(fieldName.indexOf("STER") + 6, fieldName.length())));
                        atom.setStereoGroupType(type);
                    }
                } else {
                    if ((dataSgroup.getData() != null) || (dataSgroup.getQueryOp() != null) || (dataSgroup.getTag() != ' ')) {
                        // Under the absolute marker, data equal to abs sets stereo group type 1 on
                        // the atom and drops the sgroup. Any other data keeps it as an ordinary
                        // data sgroup.
                        if (dataSgroup.getData().equals("abs")) {
                            atom.setStereoGroupType(type);
                        } else {
                            molecule.addSgroup(dataSgroup, true);
                            MolAtom[] atomArr = dataSgroup.getAtomArray();
                            for (int i = 0; i < atomArr.length; i++) {
                                molecule.setSgroupParent(atomArr[i], dataSgroup, true);
                            }
                        }
                    }
                }
            } else {
                // No stereo marker: the data sgroup is added, and each of its atoms is parented to
                // it.
                molecule.addSgroup(dataSgroup, true);
                MolAtom[] atomArr = dataSgroup.getAtomArray();
                for (int i = 0; i < atomArr.length; i++) {
                    molecule.setSgroupParent(atomArr[i], dataSgroup, true);
                }
            }
        }

        // The remaining work concerns only structural sgroup records. Without any, the method
        // stops after the data sgroups.
        if (sgroupInfoList.isEmpty()) {
            return;
        }
        // list of mrv sgroup
        List<Sgroup> mrvSgroupList = new ArrayList<Sgroup>();

        // add sgroups to molecule
        for (SgroupInfo sgroupInfo : sgroupInfoList) {
            // A record that gained no atoms during section processing is not converted.
            if ((sgroupInfo.getMolAtoms() == null) || sgroupInfo.getMolAtoms().isEmpty()) {
                continue;
            }

            // replaceSgroupMolAtom runs before the type checks, so a single-atom group points at
            // the atom that replaced a removed superatom placeholder.
            int sgroupType = sgroupInfo.getSgroupType();
            // 替换已被superatom sgroup映射掉的原子
            replaceSgroupMolAtom(sgroupInfo);

            // link-node
            if (sgroupType == 1000) {
                // Link nodes become atom properties rather than sgroups. The first atom gets the
                // repetition limit recorded by getReturnLabelFlag and default outer bonds, and
                // nothing is added to mrvSgroupList.
                MolAtom molAtom = (MolAtom) sgroupInfo.getMolAtoms().get(0);
                Integer repetition = (Integer) sgroupInfo.getPropertyFromCarrier("skc_sgroup_link_node_max_value_key");
                molAtom.setMaxRepetitions(repetition);
                molAtom.setLinkNodeDefaultOuters();
            }

            // Superatoms are parented through populateDataForSuperatomSgroup and get no brackets.
            // The label comes from token 52. The expanded flag chooses the X state; it is set when
            // the type is read and cleared by token 61.
            if (sgroupType == 0) {
                SuperatomSgroup superatomSgroup = new SuperatomSgroup(molecule);
                mrvSgroupList.add(superatomSgroup);
                populateDataForSuperatomSgroup(molecule, superatomSgroup, sgroupInfo);
                // set the expanded information of molecule's image
                superatomSgroup.setSubscript(sgroupInfo.getSuperAtomSgroupText());
                superatomSgroup.setXState(SgroupUtil.getMrvExpandedState(sgroupInfo.isExpandedFlag()));
            }

            // The numbers here are the types assigned by parseSgroupTypeInfo. Types 2, 5, 6, 7, 11
            // and 15, which get connectivity ht there, become RepeatingUnitSgroup; types 3, 4, 8,
            // 9, 12 and 13 become a plain Sgroup. Both get subtype, brackets and atoms through
            // populateDataForSgroup.
            if (sgroupType == 2) {
                RepeatingUnitSgroup repeatingUnitSgroup = new RepeatingUnitSgroup(molecule, sgroupInfo.getSgroupConnectivity(), 2);
                mrvSgroupList.add(repeatingUnitSgroup);
                // Only this repeating-unit type and type 13 copy the subscript set by token 245 or
                // 248.
                repeatingUnitSgroup.setSubscript(sgroupInfo.getSubscript());
                populateDataForSgroup(molecule, repeatingUnitSgroup, sgroupInfo);
            }

            if (sgroupType == 3) {
                Sgroup sgroup = new Sgroup(molecule, 3);
                mrvSgroupList.add(sgroup);
                populateDataForSgroup(molecule, sgroup, sgroupInfo);
            }

            if (sgroupType == 4) {
                Sgroup sgroup = new Sgroup(molecule, 4);
                mrvSgroupList.add(sgroup);
                populateDataForSgroup(molecule, sgroup, sgroupInfo);
            }

            if (sgroupType == 5) {
                RepeatingUnitSgroup repeatingUnitSgroup = new RepeatingUnitSgroup(molecule, sgroupInfo.getSgroupConnectivity(), 5);
                mrvSgroupList.add(repeatingUnitSgroup);
                populateDataForSgroup(molecule, repeatingUnitSgroup, sgroupInfo);
            }

            if (sgroupType == 6) {
                RepeatingUnitSgroup repeatingUnitSgroup = new RepeatingUnitSgroup(molecule, sgroupInfo.getSgroupConnectivity(), 6);
                mrvSgroupList.add(repeatingUnitSgroup);
                populateDataForSgroup(molecule, repeatingUnitSgroup, sgroupInfo);
            }

            if (sgroupType == 15) {
                RepeatingUnitSgroup repeatingUnitSgroup = new RepeatingUnitSgroup(molecule, sgroupInfo.getSgroupConnectivity(), 15);
                mrvSgroupList.add(repeatingUnitSgroup);
                populateDataForSgroup(molecule, repeatingUnitSgroup, sgroupInfo);
            }

            if (sgroupType == 7) {
                RepeatingUnitSgroup repeatingUnitSgroup = new RepeatingUnitSgroup(molecule, sgroupInfo.getSgroupConnectivity(), 7);
                mrvSgroupList.add(repeatingUnitSgroup);
                populateDataForSgroup(molecule, repeatingUnitSgroup, sgroupInfo);
            }

            if (sgroupType == 13) {
                Sgroup sgroup = new Sgroup(molecule, 13);
                mrvSgroupList.add(sgroup);
                sgroup.setSubscript(sgroupInfo.getSubscript());
                populateDataForSgroup(molecule, sgroup, sgroupInfo);
            }

            if (sgroupType == 8) {
                Sgroup sgroup = new Sgroup(molecule, 8);
                mrvSgroupList.add(sgroup);
                populateDataForSgroup(molecule, sgroup, sgroupInfo);
            }

            if (sgroupType == 9) {
                Sgroup sgroup = new Sgroup(molecule, 9);
                mrvSgroupList.add(sgroup);
                populateDataForSgroup(molecule, sgroup, sgroupInfo);
            }

            if (sgroupType == 12) {
                Sgroup sgroup = new Sgroup(molecule, 12);
                mrvSgroupList.add(sgroup);
                populateDataForSgroup(molecule, sgroup, sgroupInfo);
            }
            // MULTIPLE GROUP
            if (sgroupType == 1) {
                // Multiple groups take their multiplier from the lock value recorded by
                // getReturnLabelFlag. Their atoms are also marked as repeating-unit atoms in
                // populateDataForSgroup.
                MultipleSgroup multipleSgroup = new MultipleSgroup(molecule, true);
                mrvSgroupList.add(multipleSgroup);
                // The X state is fixed at 3 instead of being taken from the expanded flag set for
                // this type.
                multipleSgroup.setXState(3);
                Integer multiplier = (Integer) sgroupInfo.getPropertyFromCarrier("multiple_group_multiplier");
                multipleSgroup.setMultiplier(multiplier);
                populateDataForSgroup(molecule, multipleSgroup, sgroupInfo);
            }

            if (sgroupType == 11) {
                RepeatingUnitSgroup repeatingUnitSgroup = new RepeatingUnitSgroup(molecule, sgroupInfo.getSgroupConnectivity(), 11);
                mrvSgroupList.add(repeatingUnitSgroup);
                populateDataForSgroup(molecule, repeatingUnitSgroup, sgroupInfo);
            }
        }
        // 建立sgroup之间的父子关系
        creatRelationOfSgroup(molecule, mrvSgroupList);
    }

    /**
     * Swaps a removed superatom placeholder for the atom mapped to it in a single-atom sgroup.
     * Only the first key in molAtomMap's iteration order is compared.
     */
    private void replaceSgroupMolAtom(SgroupInfo sgroupinfo) {
        List<MolAtom> molAtomlist = sgroupinfo.getMolAtoms();
        // Groups of zero or several atoms are left unchanged, and so is every group when no
        // placeholder was mapped.
        if ((molAtomlist == null) || (molAtomlist.size() != 1) || molAtomMap.isEmpty()) {
            return;
        }
        List<MolAtom> list = new ArrayList<MolAtom>(molAtomMap.keySet());
        MolAtom firstMolAtom = list.get(0);
        MolAtom mapMolAtom = molAtomlist.get(0);
        if (mapMolAtom == firstMolAtom) {
            mapMolAtom = molAtomMap.get(firstMolAtom);
            // The list returned by getMolAtoms is changed in place, so the type branches in
            // processSgroup see the replacement.
            molAtomlist.set(0, mapMolAtom);
        }
    }

    /**
     * Links each sgroup to at most one parent chosen by getParentSgroup. A single sgroup has no
     * other sgroup to be its parent, so lists shorter than two are skipped.
     */
    private void creatRelationOfSgroup(Molecule molecule, List<Sgroup> sgroupListOfMrv) {
        if ((sgroupListOfMrv == null) || sgroupListOfMrv.isEmpty()) {
            return;
        }
        if (sgroupListOfMrv.size() > 1) {
            for (Sgroup sgroup : sgroupListOfMrv) {
                Sgroup parentSgroup = getParentSgroup(sgroupListOfMrv, sgroup);

                if ((parentSgroup != null) && (parentSgroup != sgroup)) {
                    parentSgroup.addChildSgroup(sgroup);
                }
            }
        }
    }

    /**
     * A candidate parent is any other sgroup whose atoms include all of this one's. The candidate
     * with the fewest atoms wins. temMap is keyed by atom count, so among candidates of the same
     * size, the last one in list order is kept.
     */
    private Sgroup getParentSgroup(List<Sgroup> sgroupListOfMrv, Sgroup sgroup2) {
        Sgroup parentSgroup = null;

        List<Sgroup> candidateParentSgroupList = new ArrayList<Sgroup>();

        for (Sgroup tempSgroup : sgroupListOfMrv) {
            if (sgroup2 != tempSgroup) {
                if (isParentSgroup(sgroup2, tempSgroup)) {
                    candidateParentSgroupList.add(tempSgroup);
                }
            }
        }

        if (!candidateParentSgroupList.isEmpty()) {
            int[] array = new int[candidateParentSgroupList.size()];
            Map<Integer, Sgroup> temMap = new HashMap<Integer, Sgroup>();
            int index = 0;

            for (Sgroup sgroup3 : candidateParentSgroupList) {
                array[index] = sgroup3.getAtomCount();
                temMap.put(sgroup3.getAtomCount(), sgroup3);
                index++;
            }
            // 取原子数最少的候选父sgroup
            Arrays.sort(array);
            int minValue = array[0];

            parentSgroup = temMap.get(minValue);

            // 原子个数相等时，取就近的父sgroup
            if (minValue == sgroup2.getAtomCount()) {
                // When the smallest candidate has as many atoms as the child, the two atom sets
                // are equal and size cannot decide. The nearest candidate later in the list is
                // taken instead, and null means no parent.
                parentSgroup = getNearParentSgroup(sgroup2, candidateParentSgroupList, sgroupListOfMrv);
            }
        }

        return parentSgroup;
    }

    /**
     * Picks the first candidate whose position in sgroupListOfMrv comes after the child's.
     * Example: A and B share the same three atoms and C has five, listed A, B, C. For A, the
     * sorted candidate positions are 1 and 2, and 1 is the first after 0, so B is A's parent. For
     * B they are 0 and 2, so C is chosen, giving the chain A in B in C.
     */
    private Sgroup getNearParentSgroup(Sgroup sgroup2, List<Sgroup> candidateParentSgroupList, List<Sgroup> sgroupListOfMrv) {
        Sgroup parentSgroup = null;
        int[] indexArray = new int[candidateParentSgroupList.size()];

        for (int i = 0; i < candidateParentSgroupList.size(); i++) {
            indexArray[i] = sgroupListOfMrv.indexOf(candidateParentSgroupList.get(i));
        }

        Arrays.sort(indexArray);

        int temIndex = sgroupListOfMrv.indexOf(sgroup2);
        int parentSgroupIndex = 0;
        for (int value : indexArray) {
            if (value > temIndex) {
                parentSgroupIndex = value;
                parentSgroup = sgroupListOfMrv.get(parentSgroupIndex);
                break;
            }
        }

        return parentSgroup;
    }

    /**
     * True when the child has at least one atom and every one of them appears in the other sgroup.
     * Equal sets qualify, which is why getParentSgroup needs a tie rule.
     */
    private boolean isParentSgroup(Sgroup sgroup2, Sgroup tempSgroup) {
        boolean flag = false;
        MolAtom[] atomArray2 = sgroup2.getAtomArray();
        MolAtom[] atomArray3 = tempSgroup.getAtomArray();
        List<MolAtom> list3 = Arrays.asList(atomArray3);
        int intValue = 0;
        if ((atomArray2 == null) || (list3 == null)) {
            return flag;
        }

        for (MolAtom molAtom : atomArray2) {
            if (list3.contains(molAtom)) {
                intValue++;
            }
        }
        if ((intValue != 0) && (intValue == atomArray2.length) && (atomArray2.length <= list3.size())) {
            flag = true;
        }

        return flag;
    }

    /**
     * Copies the subtype and brackets onto the new sgroup and parents it to each of its atoms
     * still present in molAtoms. Atoms whose slots superatom processing set to null fail the
     * contains test and are skipped.
     */
    private void populateDataForSgroup(Molecule molecule, Sgroup mRVSgroup, SgroupInfo sgroupInfo) {
        mRVSgroup.setSubType(sgroupInfo.getSubType());
        List<?> mBrackets = getSgroupMBrackestList(sgroupInfo);
        List<?> molAtomList = sgroupInfo.getMolAtoms();
        for (Iterator<?> iterator = mBrackets.iterator(); iterator.hasNext();) {
            MBracket bracket = (MBracket) iterator.next();
            mRVSgroup.addBracket(bracket);
        }

        // A bracketed sgroup with no atoms is added to the molecule here, because the loop below
        // has no atom to parent it to.
        if ((mBrackets != null) && (!mBrackets.isEmpty()) && molAtomList.isEmpty()) {
            molecule.addSgroup(mRVSgroup, true);
        }

        for (Iterator<?> iterator = molAtomList.iterator(); iterator.hasNext();) {
            MolAtom molAtom = (MolAtom) iterator.next();
            if ((molAtom != null) && molAtoms.contains(molAtom)) {
                molecule.setSgroupParent(molAtom, mRVSgroup, true);
                // Multiple sgroups also mark each atom as part of the repeating unit.
                if (mRVSgroup instanceof MultipleSgroup) {
                    ((MultipleSgroup) mRVSgroup).setRepeatingUnitAtom(molAtom, true);
                }
            }
        }
    }

    /**
     * Gathers bracket settings from the record's carrier: pen width from token 5, style from token
     * 247, colour from token 88 and point lists from token 242. Missing width and style default to
     * 0, and a missing colour to null.
     */
    @SuppressWarnings("unchecked")
    private List<MBracket> getSgroupMBrackestList(SgroupInfo sgroupInfo) {
        List<MBracket> temMBrackets = null;

        int width = 0;
        Object data = sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_pen_width_key");
        if (data != null) {
            width = (Integer) data;
        }
        int style = 0;
        Object data1 = sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_style_key");
        if (data1 != null) {
            style = (Integer) data1;
        }
        Color color = null;
        Object data2 = sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_color_key");
        if (data2 != null) {
            color = (Color) data2;
        }

        List<Coordinate> points1 = (List<Coordinate>) sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_point3d_list1_key");
        List<Coordinate> points2 = (List<Coordinate>) sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_point3d_list2_key");

        temMBrackets = getMrvBrackets(points1, points2, width, style, color);
        return temMBrackets;
    }

    /**
     * Unlike populateDataForSgroup, this adds no brackets. It registers the sgroup through
     * addSgroup with false before each parenting call, so a record with no live atom never reaches
     * the molecule.
     */
    private void populateDataForSuperatomSgroup(Molecule molecule, Sgroup mRVSgroup, SgroupInfo sgroupInfo) {
        List<?> molAtomList = sgroupInfo.getMolAtoms();
        for (Iterator<?> iterator = molAtomList.iterator(); iterator.hasNext();) {
            MolAtom molAtom = (MolAtom) iterator.next();
            if ((molAtom != null) && molAtoms.contains(molAtom)) {
                molecule.addSgroup(mRVSgroup, false);
                molecule.setSgroupParent(molAtom, mRVSgroup, true);
            }
        }
    }

    // ////////////////////////////////////////////////// 解析skc文件 ////////////////////////////////////////////////
    /**
     * 解析文件
     */
    private int parsePortal(Object parent) throws Exception {
        // Reads tokens for one section until its closing token, the end of data, or a stop.
        // Returns 0 for a normal close, -1 for a stop or the end of data, -4 when a nested section
        // reported -4, and -3 if called at the end. baseParse recurses here for each nested
        // section, so the call depth follows the nesting in the stream.
        boolean isSpecialUtoken = false;
        boolean isParseFileEnd = false;
        int count = 0;
        int utokenType = 0;
        boolean needRefresh = true;
        if (isParseFileEnd()) {
            return -3;
        }

        // The loop also stops when the local flag is set, by too many unknown tokens, a
        // molecule-property stop, or a -1 read as an sgroup attachment index.
        while (!isParseFileEnd() && !isParseFileEnd) {
            utokenType = parseTypeOfData();

            switch (utokenType) {
            // -2 ends this section at once with 0, without the remapping and post-processing of a
            // closing token.
            case -2:
                return 0;
            case -1:
                break;
            // Token 122 opens a block whose contents are skipped piece by piece until a token 20
            // or the end of data. That 20 is consumed here and does not close the current section.
            case 122: {
                int nextType;
                do {
                    skipSomeDataForParsing();
                    nextType = parseTypeOfData();
                } while (!isParseFileEnd() && (nextType != 20) && !isParseFileEnd);
                isParseFileEnd = false;
                break;
            }
            default:
                // At depth zero, the first token handled must be the version token 1, or parsing
                // stops. needRefresh makes this check run once per call, and nested calls skip it
                // because objectCount is above zero.
                if ((objectCount == 0) && needRefresh) {
                    needRefresh = false;
                    if (utokenType != 1) {
                        // With the special flag still false, this returns -1 through
                        // getParserFlag.
                        return getParserFlag(isSpecialUtoken, true);
                    }
                }

                // Token 20 closes the section. Bond records are remapped and the section's objects
                // are post-processed before returning.
                if (utokenType == 20) {
                    return createNewRelationForAtomAndBond(parent, isSpecialUtoken, isParseFileEnd);
                }
                if (utokenType == 258) {
                    // Reads a length and then that many bytes, which are dropped.
                    parseByteArrayData(parseSingleCharacterData());
                    break;
                }
                if (utokenType == 259) {
                    break;
                }

                // dataSectionArray maps a token to its start in propertiesArray, where the value
                // two places on gives the category: 0 general data for baseParse, 1 atom property,
                // 2 bond property, 3 molecule or sgroup property, 4 stop. Tokens past the table or
                // mapped to a negative value count as unknown.
                if ((utokenType < dataSectionLength) && (dataSectionArray[utokenType] >= 0)) {
                    int dataIndex = dataSectionArray[utokenType];
                    int propertyType = propertiesArray[dataIndex + 2];
                    if (propertyType == 0) {
                        int flag = baseParse(parent, utokenType);
                        switch (flag) {
                        case -4:
                            isSpecialUtoken = true;
                            break;
                        case -1:
                            return -1;
                        default:
                            break;
                        }
                    } else if (propertyType == 1) {
                        // Atom and bond properties are handled only when the current object is of
                        // the matching kind.
                        if (currentObject instanceof MolAtom) {
                            parseMolAtomPropertis(parent, (MolAtom) currentObject, utokenType);
                        }

                    } else if (propertyType == 2) {
                        if (currentObject instanceof MolBondInfo) {
                            parseMolBondPropertis(parent, (MolBondInfo) currentObject, utokenType);
                        }

                    } else if (propertyType == 3) {
                        // Once a stop is flagged, the short-circuit keeps parseMoleculeProperties
                        // from reading more, and the flag then ends the loop.
                        boolean flag = isParseFileEnd || parseMoleculeProperties(parent, utokenType);
                        isParseFileEnd = flag;
                    } else if (propertyType == 4) {
                        return -1;
                    }
                } else {
                    if (!isParseFileEnd()) {
                        // 未知数据段超过100次则结束解析
                        if (count++ > 100) {
                            isParseFileEnd = true;
                            break;
                        }
                        skipSomeDataForParsing();
                        isParseFileEnd = false;
                    }
                }
                break;
            }
        }

        // Reached when data runs out or a stop is flagged. Without a nested -4 this gives -1, or 0
        // if neither flag is set.
        return getParserFlag(isSpecialUtoken, isParseFileEnd);
    }

    /**
     * Bond records store atom numbers as positions in the section's object list; each is replaced
     * by that atom's position in molAtoms. Example: section objects atom, atom, bond, with the
     * bond pointing at 0 and 1 and the two atoms at 5 and 6 in molAtoms, turn the bond into 5 and
     * 6. An atom that got no property token is not in molAtoms and maps to -1.
     */
    private int createNewRelationForAtomAndBond(Object parent, boolean isSpecialUtoken, boolean isParseFileEnd) {
        for (Object object : currentObjectList) {
            if (object instanceof MolBondInfo) {
                MolBondInfo molBondInfo = (MolBondInfo) object;
                Object atomObject1 = currentObjectList.get(molBondInfo.getAtom1Number());
                molBondInfo.setAtom1Number(molAtoms.indexOf(atomObject1));
                Object atomObject2 = currentObjectList.get(molBondInfo.getAtom2Number());
                molBondInfo.setAtom2Number(molAtoms.indexOf(atomObject2));
            }
        }

        // Runs after remapping, because the sgroup traversals index molAtoms with bond atom
        // numbers.
        processCurrentSectionData(parent);

        return getParserFlag(isSpecialUtoken, isParseFileEnd);
    }

    /**
     * A nested -4 outranks a stop, so a section that saw both still returns -4.
     */
    private int getParserFlag(boolean isSpecialUtoken, boolean isParseFileEnd) {
        int flag = 0;
        if (isSpecialUtoken) {
            flag = -4;
        } else if (isParseFileEnd) {
            flag = -1;
        }

        return flag;
    }

    /**
     * Handles sgroup-level tokens for the current object and returns true to stop the section.
     * With no current object nothing is read. Tokens above 164 go to getParseFlagOfSgroup.
     */
    private boolean parseMoleculeProperties(Object parent, int utokenType) {
        // sgroup info
        SgroupInfo sgroupInfo = null;
        if (currentObject instanceof SgroupInfo) {
            sgroupInfo = (SgroupInfo) currentObject;
        }
        boolean isParseFileEnd = false;

        if (currentObject == null) {
            return isParseFileEnd;
        }
        if (utokenType > 164) {
            return getParseFlagOfSgroup(parent, utokenType, sgroupInfo, isParseFileEnd);
        }
        switch (utokenType) {
        case 51:
            return parseSgroupSpecialAtachInfo(sgroupInfo, isParseFileEnd);
        case 52:
            // Token 52 gives the superatom label, later used as the sgroup subscript.
            sgroupInfo.setSuperAtomSgroupText(parseStringData());
            break;
        case 53:
        case 56:
        case 57:
        case 58:
        case 60:
            break;
        case 54:
            return parseSgroupTypeInfo(sgroupInfo, isParseFileEnd);
        case 55:
            return getReturnLabelFlag(isParseFileEnd, parent, utokenType);
        case 59:
            parseByteTypeData();
            break;
        case 61:
            // Token 61 clears the expanded flag only when parseSgroupTypeInfo set a type string,
            // which it does for link nodes and superatoms.
            if ((currentObject instanceof SgroupInfo) && sgroupInfo.getSgroupTypeStr() != null) {
                sgroupInfo.setExpandedFlag(false);
            }
            break;
        case 164:
            return parseSgroupAtachInfo(sgroupInfo, isParseFileEnd);
        default:
            break;
        }
        return isParseFileEnd;
    }

    /**
     * Reads a value count followed by bond and atom index pairs, so a count of 4 gives two pairs,
     * and an odd count leaves the last value unread. The indices point into the section's object
     * list and are resolved at the closing token. The combined list also makes both objects
     * children of the sgroup.
     */
    private boolean parseSgroupSpecialAtachInfo(SgroupInfo sgroupInfo, boolean isParseFileEnd) {
        int count = parseByteTypeData();
        int size = count / 2;
        List<Integer> bondAttachList = new ArrayList<Integer>(size);
        List<Integer> atomAttachList = new ArrayList<Integer>(size);
        List<Integer> allObjectIndexs = new ArrayList<Integer>(size);

        for (int i = 0; i < size; i++) {
            int bond = parseSingleCharacterData();
            int atom = parseSingleCharacterData();
            bondAttachList.add(bond);
            allObjectIndexs.add(bond);

            atomAttachList.add(atom);
            allObjectIndexs.add(atom);
        }
        // 所有的对象索引
        objectManager.addKeyAndValue(currentObject, "skc_need_process_child", allObjectIndexs);
        sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_bond_attach", bondAttachList);
        sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_atom_attach", atomAttachList);
        return isParseFileEnd;
    }

    /**
     * Reads a record count and one ignored byte, then for each record two indices, two ignored
     * bytes and a level byte. Level 1 records only the second index as a child. Other levels
     * record the pair as attachment bond and atom, and also as children.
     */
    private boolean parseSgroupAtachInfo(SgroupInfo sgroupInfo, boolean isParseFileEnd) {
        int size = parseByteTypeData();
        parseByteTypeData();
        List<Integer> allObjectIndexs = new ArrayList<Integer>(size);
        List<Integer> bondAttachList = new ArrayList<Integer>(size);
        List<Integer> atomAttachList = new ArrayList<Integer>(size);
        List<Integer> needRecordKeyList = new ArrayList<Integer>();

        for (int j = 0; j < size; j++) {
            int obj1 = parseSingleCharacterData();
            int obj2 = parseSingleCharacterData();
            if (obj2 == -1) {
                // A second index of -1 sets the stop flag, but the rest of the records are still
                // read.
                isParseFileEnd = true;
            }
            parseByteTypeData();
            parseByteTypeData();
            int bPolymerDefTagLevel = parseByteTypeData();
            needRecordKeyList.add(obj1);
            if (bPolymerDefTagLevel == 1) {
                allObjectIndexs.add(obj2);
            } else {
                bondAttachList.add(obj1);
                allObjectIndexs.add(obj1);
                atomAttachList.add(obj2);
                allObjectIndexs.add(obj2);
            }
        }
        sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_atom_attach", atomAttachList);
        sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_bond_attach", bondAttachList);
        objectManager.addKeyAndValue(currentObject, "skc_need_process_child", allObjectIndexs);
        return isParseFileEnd;
    }

    /**
     * Maps the stream's sgroup type byte to the numeric type used by processSgroup. 1 becomes link
     * node 1000, 2 superatom 0, 16 multiple 1, and 7 to 9 become type 5 with subtype ALT, RAN or
     * BLO. Superatom and multiple get the expanded flag. Unknown bytes keep the type given at
     * creation, -9999, which no branch in processSgroup handles.
     */
    private boolean parseSgroupTypeInfo(SgroupInfo sgroupInfo, boolean isParseFileEnd) {
        int type = parseByteTypeData();

        switch (type) {
        case 1:
            sgroupInfo.setSgroupTypeStr("LINKNODE");
            sgroupInfo.setSgroupType(1000);
            break;
        case 2:
            sgroupInfo.setSgroupTypeStr("SUP");
            sgroupInfo.setSgroupType(0);
            sgroupInfo.setExpandedFlag(true);
            break;
        case 3:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(2);
            break;
        case 4:
            sgroupInfo.setSgroupType(3);
            break;
        case 5:
            sgroupInfo.setSgroupType(4);
            break;
        case 6:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(5);
            break;
        case 7:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(5);
            sgroupInfo.setSubType(SgroupUtil.getMrvSgroupSubType("ALT"));
            break;
        case 8:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(5);
            sgroupInfo.setSubType(SgroupUtil.getMrvSgroupSubType("RAN"));
            break;
        case 9:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(5);
            sgroupInfo.setSubType(SgroupUtil.getMrvSgroupSubType("BLO"));
            break;
        case 10:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(6);
            break;
        case 11:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(15);
            break;
        case 12:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(7);
            break;
        case 13:
            sgroupInfo.setSgroupType(13);
            break;
        case 14:
            sgroupInfo.setSgroupType(8);
            break;
        case 15:
            sgroupInfo.setSgroupType(9);
            break;
        case 16:
            sgroupInfo.setSgroupType(1);
            sgroupInfo.setExpandedFlag(true);
            break;
        case 17:
            sgroupInfo.setSgroupType(12);
            break;
        case 18:
            sgroupInfo.setSgroupConnectivity("ht");
            sgroupInfo.setSgroupType(11);
            break;
        default:
            break;
        }
        return isParseFileEnd;
    }

    /**
     * 解析Sgroup组属性
     */
    private boolean getParseFlagOfSgroup(Object parent, int utokenType, SgroupInfo sgroupInfo, boolean isParseFileEnd) {
        // Handles sgroup tokens above 164. Many only consume their value to keep reading aligned
        // with the stream. An unknown token here reads nothing.
        switch (utokenType) {
        case 202: {
            parseStringData();
            break;
        }
        case 226: {
            parseSingleCharacterData();
            break;
        }
        case 227:
        case 228:
        case 229:
        case 230:
        case 231:
        case 232:
        case 233:
        case 234:
        case 235:
        case 236:
        case 237:
        case 238:
        case 239:
        case 240:
        case 243:
            break;
        case 241: {
            // Connectivity byte: 0, 1 and 2 select ht, hh and eu. Other values keep whatever
            // connectivity parseSgroupTypeInfo set.
            int flag = parseByteTypeData();
            switch (flag) {
            case 0:
                sgroupInfo.setSgroupConnectivity("ht");
                break;
            case 1:
                sgroupInfo.setSgroupConnectivity("hh");
                break;
            case 2:
                sgroupInfo.setSgroupConnectivity("eu");
                break;
            default:
                break;
            }
            break;
        }
        case 242: {
            // 读取括号点对的个数
            int size = parseByteTypeData();
            // Each pair is read with its first point going to list2 and its second to list1.
            // getMrvBrackets starts each bracket from list2.
            List<Coordinate> list1 = new ArrayList<Coordinate>();
            List<Coordinate> list2 = new ArrayList<Coordinate>();
            for (int i = 0; i < size; i++) {
                Coordinate point2 = parseCoordinateTypeData();
                list2.add(point2);
                Coordinate point1 = parseCoordinateTypeData();
                list1.add(point1);
            }
            sgroupInfo.addPropertyToCarrier("skc_sgroup_bracket_point3d_list1_key", list1);
            sgroupInfo.addPropertyToCarrier("skc_sgroup_bracket_point3d_list2_key", list2);
            break;
        }
        case 244:
            return getReturnLabelFlag(isParseFileEnd, parent, utokenType);
        case 245: {
            int subscriptNumber = parseSingleCharacterData();
            // Subscript 0 gives c, and any other number n gives c followed by n, so 3 gives c3.
            if (subscriptNumber == 0) {
                sgroupInfo.setSubscript("c");
            } else {
                sgroupInfo.setSubscript("c" + subscriptNumber);
            }
            break;
        }
        case 246: {
            List<Integer> list = new ArrayList<Integer>();
            parseByteTypeData();
            // The leading byte is skipped, and each of the four handles is stored reduced by one.
            int handle1 = parseByteTypeData() - 1;
            int handle2 = parseByteTypeData() - 1;
            int handle3 = parseByteTypeData() - 1;
            int handle4 = parseByteTypeData() - 1;
            list.add(handle1);
            list.add(handle2);
            list.add(handle3);
            list.add(handle4);

            sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_corres_attach", list);
            break;
        }
        case 247: {
            int flag = parseByteTypeData();

            // Style 0 is not stored, and getSgroupMBrackestList falls back to 0 anyway, so the
            // outcome is the same.
            if (flag != 0) {
                sgroupInfo.addPropertyToCarrier("skc_sgroup_bracket_style_key", flag);
            }
            break;
        }
        case 248:
            sgroupInfo.setSubscript(parseStringData());
            break;
        case 249: {
            parseSingleCharacterData();
            break;
        }
        case 250: {
            // Tokens 250 and 251 work as a pair. 250 parks a count in objectManager; 251 reads
            // that many indices and then drops the count. Without an earlier 250, token 251 reads
            // nothing.
            int basisObjsCount = parseSingleCharacterData();
            objectManager.addKeyAndValue(currentObject, "skc_need_process_basis_objs_num", basisObjsCount);
            break;
        }
        case 251: {
            Object dataObject = objectManager.getValueByKey(currentObject, "skc_need_process_basis_objs_num");
            int needProcessObjCount = 0;
            if (dataObject != null) {
                needProcessObjCount = (Integer) dataObject;
            }
            if (needProcessObjCount <= 0) {
                break;
            }
            List<Integer> basisObjectList = new ArrayList<Integer>(needProcessObjCount);
            for (int i = 0; i < needProcessObjCount; i++) {
                int object = parseSingleCharacterData();
                basisObjectList.add(object);
            }
            objectManager.addKeyAndValue(currentObject, "skc_need_process_basis_objs", basisObjectList);
            objectManager.removeValueByOutsideKeyAndInsideKey(currentObject, "skc_need_process_basis_objs_num");
            break;
        }
        case 252: {
            String field = parseStringData();
            // Only data sgroups take a field name. For other objects the string is read and
            // discarded.
            if (currentObject instanceof DataSgroup) {
                ((DataSgroup) currentObject).setFieldName(field);
            }
            break;
        }
        case 253: {
            parseByteTypeData();
            break;
        }
        case 254: {
            parseStringData();
            break;
        }
        case 255: {
            parseByteTypeData();
            break;
        }
        case 256: {
            parseSingleCharacterData();
            break;
        }
        default:
            return isParseFileEnd;
        }
        return isParseFileEnd;
    }

    private boolean getReturnLabelFlag(boolean isParseFileEnd, Object parent, int utokenType) {
        int lockValue;
        // Reads a lock value, as a single character for token 244 and as a byte for token 55. It
        // goes to the parent segment's last sgroup record: max repetitions for a link node,
        // multiplier for a multiple group. Other parents or types read the value and drop it. A
        // non-null record list must not be empty.
        if (utokenType == 244) {
            lockValue = parseSingleCharacterData();
        } else {
            lockValue = parseByteTypeData();
        }

        if (parent instanceof Segment) {
            List<?> sgroupInfoList = ((Segment) parent).getSgroupInfoList();

            if (sgroupInfoList != null) {
                SgroupInfo thisSgroupInfo = (SgroupInfo) sgroupInfoList.get(sgroupInfoList.size() - 1);

                if (thisSgroupInfo.getSgroupType() == 1000) {
                    // for LINKNODE
                    thisSgroupInfo.addPropertyToCarrier("skc_sgroup_link_node_max_value_key", lockValue);
                } else if (thisSgroupInfo.getSgroupType() == 1) {
                    // setting MultipleSGroup's multiply
                    thisSgroupInfo.addPropertyToCarrier("multiple_group_multiplier", lockValue);
                }
            }
        }

        return isParseFileEnd;
    }

    /**
     * 调整坐标，使第一个点为左上角，第二个点为右下角
     */
    private void fixCoord(Coordinate[] coords) {
        // Example: (10, 5) and (2, 8) become (2, 5) and (10, 8). The first point's values are
        // saved because they are overwritten before the second point takes the maxima.
        if ((coords[0].getX() > coords[1].getX()) || (coords[0].getY() > coords[1].getY())) {
            double temX = coords[0].getX();
            double temY = coords[0].getY();

            coords[0].setX(Math.min(coords[0].getX(), coords[1].getX()));
            coords[0].setY(Math.min(coords[0].getY(), coords[1].getY()));

            coords[1].setX(Math.max(coords[1].getX(), temX));
            coords[1].setY(Math.max(coords[1].getY(), temY));
        }
    }

    /**
     * Handles general tokens and returns 0, except for a nested section, whose parsePortal result
     * is passed up so that -1 and -4 reach the caller.
     */
    private int baseParse(Object parent, int utokenType) throws Exception {
        int propType = 0;
        switch (utokenType) {
        case 1: {
            // The version decides where processTextData skips its 14 extra bytes.
            version = parseByteTypeData();
            break;
        }
        case 2: {
            // Starts a new section object list. Every index read later in the section, for bonds,
            // attachments and children, is a position in it, so this token must come before any
            // object is created.
            int objectCount = parseSingleCharacterData();
            currentObjectList = new ArrayList<Object>(objectCount);
            break;
        }
        case 3: {
            createNewObject(parent, propType);
            break;
        }
        case 5: {
            int lineWidth = parseByteTypeData();
            // The line width goes to sgroup brackets, bond thickness or graphic thickness,
            // depending on the current object. Graphics keep the raw value.
            if (currentObject instanceof SgroupInfo) {
                ((SgroupInfo) currentObject).addPropertyToCarrier("skc_sgroup_bracket_pen_width_key", lineWidth);
            } else if (currentObject instanceof MolBondInfo) {
                // 将线宽转换为键的粗细
                double bondSize = lineWidth * 0.0035277777777777777;
                // A bond's width is scaled and rounded to two decimals: 20 gives 0.0706 and then
                // 0.07.
                bondSize = MolBondInfo.round(bondSize, 2);
                ((MolBondInfo) currentObject).setThicknuess(bondSize);
            } else if (isMPolyline(currentObjectType)) {
                // isMPolyline in the condition has already created the info record, so this lookup
                // finds one.
                MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline) currentObject);
                mPolylineInfo.setThickness(lineWidth);
            }

            break;
        }
        case 6: {
            parseByteTypeData();
            break;
        }
        case 7: {
            Color penColor = parseBracketColor();
            // Colour from this token is kept in objectManager only when the current object is an
            // Sgroup instance.
            if (currentObject instanceof Sgroup) {
                objectManager.addKeyAndValue(currentObject, "skc_sgroup_bracket_color_key", penColor);
            }
            break;
        }
        case 8: {
            break;
        }
        case 9: {
            parseByteTypeData();
            break;
        }
        case 11: {
            parseFontProperty();
            break;
        }
        case 12: {
            parseSingleCharacterData();
            break;
        }
        case 13: {
            switch (currentObjectType) {
            case 17:
            case 19:
            case 20: {
                // Types 17, 19 and 20 consume rectangle data without storing it. For type 19, the
                // token also marks the structure as absolute stereo.
                parseRectangleData();

                if (currentObjectType == 19) {
                    isAbsStereo = true;
                }
                break;
            }
            case 21: {
                parseCoordinateTypeData();
                parseCoordinateTypeData();
                break;
            }
            case 35: {
                Coordinate startPoint = parseCoordinateTypeData();
                Coordinate endPoint = parseCoordinateTypeData();
                // The data label sits at the start x and two thirds of the way from the start y to
                // the end y. A start y of 0 and an end y of 30 give 20 before conversion.
                DPoint3 dataPoint = new Coordinate(startPoint.getX(), (startPoint.getY() + 2.0 * endPoint.getY()) / 3.0).getMrvDPoint3();
                ((DataSgroup) currentObject).setAbsoluteXY(dataPoint);
                break;
            }
            default:
                if (currentObjectType == 14) {
                    Coordinate startPoint = parseCoordinateTypeData();
                    // Arrow endpoints are converted with getXOfMrv and getYOfMrv, and z is kept as
                    // read.
                    DPoint3 d3 = new DPoint3(Coordinate.getXOfMrv(startPoint.getX()), Coordinate.getYOfMrv(startPoint.getY()), startPoint.getZ());
                    Coordinate dataStartPoint = parseCoordinateTypeData();
                    DPoint3 dPoint3 = new DPoint3(Coordinate.getXOfMrv(dataStartPoint.getX()), Coordinate.getYOfMrv(dataStartPoint.getY()), dataStartPoint.getZ());

                    ((ReactionArrowInfo) (currentObject)).setReactionArrowStartPoint(d3);
                    ((ReactionArrowInfo) (currentObject)).setReactionArrowEndPoint(dPoint3);
                    break;
                }
                if ((currentObjectType == 9) || (currentObjectType == 2) || (currentObjectType == 6)) {
                    // Rectangles, ellipses and text boxes share one list. fixCoord makes the first
                    // point the smaller corner before conversion.
                    Coordinate textBoxPoint1 = parseCoordinateTypeData();
                    Coordinate textBoxPoint2 = parseCoordinateTypeData();

                    Coordinate[] coords = { textBoxPoint1, textBoxPoint2 };
                    fixCoord(coords);

                    List<Object> mPolylineList = null;
                    // 添加textbox和frame
                    if (mPolylineMap.get(MRECTANGLE) == null) {
                        mPolylineList = new ArrayList<Object>();
                        mPolylineMap.put(MRECTANGLE, mPolylineList);
                    } else {
                        mPolylineList = mPolylineMap.get(MRECTANGLE);
                    }

                    if (currentObjectType != 9) {
                        MRectangle mRectangle = (MRectangle) currentObject;
                        Coordinate startPoint = new Coordinate(Coordinate.getXOfMrv(coords[0].getX()), Coordinate.getYOfMrv(coords[0].getY()));
                        Coordinate endPoint = new Coordinate(Coordinate.getXOfMrv(coords[1].getX()), Coordinate.getYOfMrv(coords[1].getY()));

                        // The four corners run from the start corner to (end x, start y), then the
                        // end corner, then (start x, end y).
                        MPoint[] mPoints = new MPoint[4];
                        mPoints[0] = new MPoint(startPoint.getX(), startPoint.getY(), 0);
                        mPoints[1] = new MPoint(endPoint.getX(), startPoint.getY(), 0);
                        mPoints[2] = new MPoint(endPoint.getX(), endPoint.getY(), 0);
                        mPoints[3] = new MPoint(startPoint.getX(), endPoint.getY(), 0);

                        mRectangle.setPoints(mPoints);
                        // The contains check keeps an object in the list once, even if more
                        // coordinate tokens arrive for it.
                        if (!mPolylineList.contains((MRectangle) currentObject)) {
                            mPolylineList.add((MRectangle) currentObject);
                        }
                    } else {
                        ((MTextBox) currentObject).setCorners(new MPoint(Coordinate.getXOfMrv(coords[0].getX()), Coordinate.getYOfMrv(coords[0].getY())), new MPoint(Coordinate.getXOfMrv(coords[1].getX()), Coordinate.getYOfMrv(coords[1].getY())));
                        if (!mPolylineList.contains((MTextBox) currentObject)) {
                            mPolylineList.add((MTextBox) currentObject);
                        }
                    }
                    break;
                }
                if (currentObjectType == 4) {
                    List<Object> mPolylineList = null;
                    if (mPolylineMap.get(GENERALMPOLYLINE) == null) {
                        mPolylineList = new ArrayList<Object>();
                        mPolylineMap.put(GENERALMPOLYLINE, mPolylineList);
                    } else {
                        mPolylineList = mPolylineMap.get(GENERALMPOLYLINE);
                    }

                    // A type-4 line takes exactly the two points read here and is listed once.
                    Coordinate startPoint = parseCoordinateTypeData();
                    Coordinate endPoint = parseCoordinateTypeData();
                    MPoint mpoint1 = new MPoint(Coordinate.getXOfMrv(startPoint.getX()), Coordinate.getYOfMrv(startPoint.getY()), 0);
                    MPoint mpoint2 = new MPoint(Coordinate.getXOfMrv(endPoint.getX()), Coordinate.getYOfMrv(endPoint.getY()), 0);
                    ((MPolyline) currentObject).setPoints(new MPoint[] { mpoint1, mpoint2 });
                    if (!mPolylineList.contains((MPolyline) currentObject)) {
                        mPolylineList.add((MPolyline) currentObject);
                    }
                    break;
                }
                if ((currentObjectType == 24) || (currentObjectType == 3)) {
                    // Both types read two points, but only a type-3 rounded rectangle stores them.
                    // For type 24 they are just consumed.
                    Coordinate startPoint = parseCoordinateTypeData();
                    Coordinate endPoint = parseCoordinateTypeData();
                    Coordinate mrvStartPoint = new Coordinate(Coordinate.getXOfMrv(startPoint.getX()), Coordinate.getYOfMrv(startPoint.getY()));
                    Coordinate mrvEndPoint = new Coordinate(Coordinate.getXOfMrv(endPoint.getX()), Coordinate.getYOfMrv(endPoint.getY()));
                    if (currentObjectType == 3) {
                        MRoundedRectangle mRoundedRectangle = (MRoundedRectangle) currentObject;
                        MPoint[] mPoints = new MPoint[4];
                        mPoints[0] = new MPoint(mrvStartPoint.getX(), mrvStartPoint.getY(), 0);
                        mPoints[1] = new MPoint(mrvEndPoint.getX(), mrvStartPoint.getY(), 0);
                        mPoints[2] = new MPoint(mrvEndPoint.getX(), mrvEndPoint.getY(), 0);
                        mPoints[3] = new MPoint(mrvStartPoint.getX(), mrvEndPoint.getY(), 0);
                        mRoundedRectangle.setPoints(mPoints);
                    }
                    break;
                }
                // Any other object still consumes its coordinates: rectangle data in general, two
                // points for sgroups, bonds and atoms.
                if (!(currentObject instanceof Sgroup) && !(currentObject instanceof MolBond) && !(currentObject instanceof MolAtom)) {
                    parseRectangleData();
                } else {
                    parseCoordinateTypeData();
                    parseCoordinateTypeData();
                }
                break;
            }
        }
            break;
        case 15: {
            List<Object> mPolylineList = null;
            if (mPolylineMap.get(GENERALMPOLYLINE) == null) {
                mPolylineList = new ArrayList<Object>();
                mPolylineMap.put(GENERALMPOLYLINE, mPolylineList);
            } else {
                mPolylineList = mPolylineMap.get(GENERALMPOLYLINE);
            }

            // The arc point sets the rounded rectangle's arc size. Type 34 reads the point and
            // ignores it; every other type is cast to MRoundedRectangle.
            Coordinate arcPoint = parseCoordinateTypeData();
            if (currentObjectType != 34) {
                MRoundedRectangle mRoundedRectangle = (MRoundedRectangle) currentObject;
                mRoundedRectangle.setArcHeight(arcPoint.getY() / ROUND_RECTANGLE_PROPORTION);
                mRoundedRectangle.setArcWidth(arcPoint.getX() / ROUND_RECTANGLE_PROPORTION);
                if (!mPolylineList.contains(mRoundedRectangle)) {
                    mPolylineList.add(mRoundedRectangle);
                }
            }
            break;
        }
        case 17: {
            List<Object> mPolylineList = null;
            if (mPolylineMap.get(GENERALMPOLYLINE) == null) {
                mPolylineList = new ArrayList<Object>();
                mPolylineMap.put(GENERALMPOLYLINE, mPolylineList);
            } else {
                mPolylineList = mPolylineMap.get(GENERALMPOLYLINE);
            }

            Coordinate[] graphicsPoints = getGraphicsPoint3dsArray();
            // Only types 8 and 5 use the point array. Type 25 was created with type 8, so it is
            // handled here too.
            if ((currentObjectType == 8) || (currentObjectType == 5)) {
                List<MPoint> mPoints = new ArrayList<MPoint>();
                for (int i = 0; i < graphicsPoints.length; i++) {
                    mPoints.add(new MPoint(Coordinate.getXOfMrv(graphicsPoints[i].getX()), Coordinate.getYOfMrv(graphicsPoints[i].getY())));
                }
                // 封闭的折线需要回到起点
                if (currentObjectType == 5) {
                    // Type 5 is closed by repeating the first point, so three points become four.
                    mPoints.add(new MPoint(Coordinate.getXOfMrv(graphicsPoints[0].getX()), Coordinate.getYOfMrv(graphicsPoints[0].getY())));
                }
                ((MPolyline) currentObject).setPoints(mPoints.toArray(new MPoint[mPoints.size()]));
                if (!mPolylineList.contains((MPolyline) currentObject)) {
                    mPolylineList.add((MPolyline) currentObject);
                }
            }
            break;
        }
        case 19: {
            // 解析子对象，解析完成后恢复当前对象
            Object savedObject = currentObject;
            List<Object> savedObjectList = currentObjectList;
            // objectCount above zero exempts the nested call from the version-token check.
            objectCount++;
            int result = parsePortal(currentObject);
            objectCount--;
            currentObjectList = savedObjectList;
            currentObject = savedObject;
            return result;
        }
        case 21: {
            processTextData();
            break;
        }
        case 48: {
            parseSingleCharacterData();
            parseSingleCharacterData();
            break;
        }
        case 49: {
            parseRgroup();
            break;
        }
        case 50: {
            parseRgroupLogic();
            break;
        }
        case 56: {
            int arrowDir = parseByteTypeData();
            // Arrow direction and style go to a reaction arrow or to a graphic's info record. For
            // other objects the byte is dropped.
            if (currentObjectType == 14) {
                ((ReactionArrowInfo) currentObject).setArrowDir(arrowDir);

            } else if (isMPolyline(currentObjectType)) {
                MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline) currentObject);
                mPolylineInfo.setArrowDir(arrowDir);
            }
            break;
        }
        case 57: {
            int arrowStyle = parseByteTypeData();
            if (currentObjectType == 14) {
                ((ReactionArrowInfo) currentObject).setArrowStyle(arrowStyle);
            } else if (isMPolyline(currentObjectType)) {
                MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline) currentObject);
                mPolylineInfo.setArrowStyle(arrowStyle);
            }
            break;
        }
        case 64:
        case 65: {
            parseCommentData(80);
            break;
        }
        case 88: {
            Color penColor = parseColorData();
            if (currentObject instanceof SgroupInfo) {
                ((SgroupInfo) currentObject).addPropertyToCarrier("skc_sgroup_bracket_color_key", penColor);
            } else if (currentObject instanceof MolAtom) {
                // Atom colour is parked in objectManager and compared later by checkMolAtomColor
                // when atoms are grouped into display sets.
                objectManager.addKeyAndValue(currentObject, "atom_color", penColor);
            } else if (currentObject instanceof MolBondInfo) {
                ((MolBondInfo) currentObject).setColor(penColor);
            } else if (isMPolyline(currentObjectType)) {
                MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline) currentObject);
                mPolylineInfo.setPenColor(penColor);
            } else if (currentObject instanceof MTextBox) {
                ((MTextBox) currentObject).setColor(penColor);
            }
            break;
        }
        case 89: {
            Color brushColor = parseColorData();
            // Brush colour fills a graphic or sets a text box background. Other objects drop it.
            if (isMPolyline(currentObjectType)) {
                MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline) currentObject);
                mPolylineInfo.setFillColor(brushColor);
            } else if (currentObject instanceof MTextBox) {
                // 设置textbox文本块的背景颜色
                ((MTextBox) currentObject).setBackground(brushColor);
            }
            break;
        }
        case 97: {
            parseByteTypeData();
            break;
        }
        case 205: {
            List<Object> mPolylineList = null;
            if ((mPolylineMap.get(GENERALMPOLYLINE)) == null) {
                mPolylineList = new ArrayList<Object>();
                mPolylineMap.put(GENERALMPOLYLINE, mPolylineList);
            } else {
                mPolylineList = mPolylineMap.get(GENERALMPOLYLINE);
            }

            // Four points are read. The second and the first, in that order, become the line's
            // endpoints; the third and fourth serve only the angle and the direction test.
            Coordinate[] arcPoints = { parseCoordinateTypeData(), parseCoordinateTypeData(), parseCoordinateTypeData(), parseCoordinateTypeData() };
            Coordinate temPoint1 = arcPoints[1];
            Coordinate temPoint2 = arcPoints[0];
            Coordinate temPoint3 = arcPoints[2];
            Coordinate temPoint4 = arcPoints[3];

            MPoint mpoint1 = new MPoint(Coordinate.getXOfMrv(temPoint1.getX()), Coordinate.getYOfMrv(temPoint1.getY()), 0);
            MPoint mpoint2 = new MPoint(Coordinate.getXOfMrv(temPoint2.getX()), Coordinate.getYOfMrv(temPoint2.getY()), 0);
            // 两段圆弧角度之和（角度制）
            double angle = Math.toDegrees(temPoint4.getArcOrCircleAngle(temPoint1, temPoint3)) + Math.toDegrees(temPoint4.getArcOrCircleAngle(temPoint2, temPoint3));

            MPolyline mPolyline = (MPolyline) currentObject;
            mPolyline.setPoints(new MPoint[] { mpoint1, mpoint2 });
            // When temPoint3's converted y is at least temPoint4's, temPoint1 left of temPoint2
            // gives a positive angle and right of it a negative one, and equal x is settled by
            // temPoint3 lying left of temPoint4. Otherwise the signs are swapped, and equal x
            // stays negative.
            boolean flag = false;
            // 根据点的相对位置判断圆弧的方向
            if (Coordinate.getYOfMrv(temPoint3.getY()) - Coordinate.getYOfMrv(temPoint4.getY()) >= 0) {
                if (Coordinate.getXOfMrv(temPoint1.getX()) - Coordinate.getXOfMrv(temPoint2.getX()) < 0) {
                    flag = true;
                } else if (Coordinate.getXOfMrv(temPoint1.getX()) - Coordinate.getXOfMrv(temPoint2.getX()) > 0) {
                    flag = false;
                } else {
                    if (Coordinate.getXOfMrv(temPoint3.getX()) - Coordinate.getXOfMrv(temPoint4.getX()) < 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
            } else {
                if (Coordinate.getXOfMrv(temPoint1.getX()) - Coordinate.getXOfMrv(temPoint2.getX()) < 0) {
                    flag = false;
                } else if (Coordinate.getXOfMrv(temPoint1.getX()) - Coordinate.getXOfMrv(temPoint2.getX()) > 0) {
                    flag = true;
                }
            }

            if (flag == true) {
                mPolyline.setArcAngle(angle);
            } else {
                mPolyline.setArcAngle(-angle);
            }
            if (!mPolylineList.contains((MPolyline) currentObject)) {
                mPolylineList.add((MPolyline) currentObject);
            }
            break;
        }
        case 220: {
            int arrowDir = parseByteTypeData();
            // Only direction 1 is applied, and only to a polyline that already has an info record,
            // since containsKey creates none.
            if ((currentObject instanceof MPolyline) && mPolylineInfoMap.containsKey((MPolyline) currentObject)) {
                MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline) currentObject);
                if (arrowDir == 1) {
                    mPolylineInfo.setArrowDir(arrowDir);
                }
            }
            break;
        }
        case 229: {
            // Arrow head length and width are scaled by 0.1, so 50 becomes 5.0. Two more bytes are
            // always consumed, whatever the object.
            int arrowLength = parseSingleCharacterData();
            int arrowWidth = parseSingleCharacterData();
            if (isMPolyline(currentObjectType)) {
                MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline) currentObject);
                mPolylineInfo.setArrowLength(arrowLength * 0.1);
                mPolylineInfo.setArrowWidth(arrowWidth * 0.1);
            }
            parseByteTypeData();
            parseByteTypeData();
            break;
        }
        case 230: {
            // A nonzero shaft space makes processReactionLine choose arrow type 2.
            double spaceValue = praseFloatTypeData() * 0.1;
            parseByteTypeData();
            if (currentObject instanceof ReactionArrowInfo) {
                ((ReactionArrowInfo) currentObject).setArrowShaftSpace(spaceValue);
            }
            break;
        }
        case 231: {
            parseByteTypeData();
            break;
        }
        case 243: {
            parseByteTypeData();
            break;
        }
        default:
            break;
        }

        return propType;
    }

    /**
     * 解析原子的字体属性
     */
    private void parseFontProperty() {
        // Reads name, size and style for every object but stores them only for atoms. A size of 0
        // or less becomes 120, which setFormatOfChemObject later divides to 12. Style bits 1 and 2
        // together store 3, either one alone stores 1 or 2, and neither stores nothing.
        String fontName = parseStringData();
        int fontSize = parseSingleCharacterData();
        if (fontSize <= 0) {
            fontSize = 120;
        }
        int fontStyle = parseByteTypeData();
        if (currentObject instanceof MolAtom) {
            objectManager.addKeyAndValue(currentObject, "atom_font", fontName);
            objectManager.addKeyAndValue(currentObject, "atom_size", fontSize);
            if ((fontStyle & 1) != 0 && (fontStyle & 2) != 0) {
                objectManager.addKeyAndValue(currentObject, "atom_style", 3);
                return;
            }
            if ((fontStyle & 1) != 0) {
                objectManager.addKeyAndValue(currentObject, "atom_style", 1);
            }
            if ((fontStyle & 2) != 0) {
                objectManager.addKeyAndValue(currentObject, "atom_style", 2);
            }
        }
    }

    /**
     * Creates the object named by the next byte and links it to its parent. The incoming propType
     * is overwritten at once and returned.
     */
    private int createNewObject(Object parent, Integer propType) {
        propType = parseByteTypeData();
        createObjectByType(propType);

        if (currentObject != null) {
            if (currentObject instanceof MolAtom && parent instanceof Segment) {
                ((Segment) parent).addMolAtom((MolAtom) currentObject);
            }

            if (currentObject instanceof Segment && parent instanceof Segment) {
                ((Segment) parent).addChildSegment((Segment) currentObject);
            }

            // An R-group record takes every atom and bond record of the parent's child segments
            // present so far, so its member segments must come before it in the stream.
            if (currentObjectType == 17) {
                RgroupInfo temRgroup = (RgroupInfo) currentObject;
                List<Segment> childSegments = null;
                if (parent instanceof Segment) {
                    childSegments = ((Segment) parent).getChildren();
                }

                if (childSegments != null) {
                    for (Segment sectionSg : childSegments) {
                        if (sectionSg != null) {
                            for (MolAtom molAtom : sectionSg.getMolAtoms()) {
                                temRgroup.addMolAtom(molAtom);
                            }

                            for (MolBondInfo molBond : sectionSg.getMolBondxes()) {
                                temRgroup.addMolBondx(molBond);
                            }
                        }
                    }
                }
                rgroupxes.add(temRgroup);
            }

            if (currentObject instanceof SgroupInfo) {
                if (parent instanceof Segment) {
                    ((Segment) parent).addSgroupInfo((SgroupInfo) currentObject);
                }
            }

            // A non-data sgroup parsed inside an atom's nested section becomes that atom's
            // superatom record in objectManager, found later by getSupSgroupByMolAtom.
            if ((currentObject instanceof SgroupInfo) && (parent instanceof MolAtom) && currentObjectType != 35) {
                objectManager.createRelationOfMolAtomAndSupSgroup((MolAtom) parent, (SgroupInfo) currentObject);
            }

        }

        // Every result, null included, is appended, so list positions match the indices the stream
        // uses. Token 2 must already have created the list.
        currentObjectList.add(currentObject);

        return propType;
    }

    /**
     * Maps the type byte to a new object and sets currentObject and currentObjectType together.
     * Segments, atoms, bonds and type-21 sgroups keep type 0, and type-25 polylines are recorded
     * as 8. Type 19 creates no object but keeps type 19. Unknown bytes give null and 0.
     */
    private void createObjectByType(int objectTypes) {
        int temObjectType = 0;
        Object object = null;
        switch (objectTypes) {
        case 2: {
            temObjectType = 2;
            object = new MRectangle();
            break;
        }
        case 3: {
            temObjectType = 3;
            object = new MRoundedRectangle();
            break;
        }
        case 4: {
            temObjectType = 4;
            object = new MPolyline();
            break;
        }
        case 5: {
            temObjectType = 5;
            object = new MPolyline();
            break;
        }
        case 6: {
            temObjectType = 6;
            object = new MEllipse();
            break;
        }
        case 8: {
            temObjectType = 8;
            object = new MPolyline();
            break;
        }
        case 9: {
            temObjectType = 9;
            object = new MTextBox();
            // Each text box gets its info record here, which populateMTextBoxData looks up.
            mTextBoxInfoMap.put((MTextBox) object, new MTextBoxInfo());
            break;
        }
        case 12: {
            object = new Segment();
            break;
        }
        case 14: {
            temObjectType = 14;
            // Arrows are registered when created, so an arrow counts toward the reaction test even
            // if no coordinates follow.
            object = new ReactionArrowInfo();
            reactionArrowInfos.add((ReactionArrowInfo) object);
            break;
        }
        case 17: {
            temObjectType = 17;
            object = new RgroupInfo();
            break;
        }
        case 19: {
            temObjectType = 19;
            break;
        }
        case 21: {
            object = new Sgroup(new Molecule(), 0);
            break;
        }
        case 24: {
            temObjectType = 24;
            object = new MPolyline();
            break;
        }
        case 25: {
            temObjectType = 8;
            object = new MPolyline();
            break;
        }
        case 32:
            object = MolBondInfo.createMolBond();
            break;
        case 33:
            object = new MolAtom(0, 0);
            break;
        case 34: {
            temObjectType = 34;
            // -9999 stays the type until parseSgroupTypeInfo replaces it.
            object = new SgroupInfo(new Molecule(), -9999);
            sgroupInfoList.add((SgroupInfo) object);
            break;
        }
        case 35: {
            temObjectType = 35;
            object = new DataSgroup(new Molecule());
            ((DataSgroup) object).setUnitDisplayed(true);
            dataSgroups.add((DataSgroup) object);
            break;
        }
        default:
            break;
        }

        // 处理赋值currentObjectTypes
        currentObjectType = temObjectType;
        currentObject = object;
    }

    private void parseMolAtomPropertis(Object parent, MolAtom molAtom, int utokenType) {
        if (molAtom == null) {
            return;
        }
        // The first property token for an atom registers it in molAtoms and in the parent segment.
        // Only registered atoms can be found by bond remapping.
        if (!molAtoms.contains(molAtom)) {
            molAtoms.add(molAtom);
        }
        if (parent instanceof Segment && !((Segment) parent).getMolAtoms().contains(molAtom)) {
            ((Segment) parent).addMolAtom(molAtom);
        }
        switch (utokenType) {
        case 22:
            parseAtomCoordinate(molAtom);
            break;
        case 23:
            parseAtomType(molAtom);
            break;
        case 24:
            parseAtomList(molAtom);
            break;
        case 25:
            parseAtomAlias(molAtom);
            break;
        case 26:
            // Tokens 26 and 63 work as a pair through molAtomNumber. That field is never reset, so
            // a later 63 reuses the last number read.
            molAtomNumber = parseSingleCharacterData();
            break;
        case 27:
            // Charge is stored offset by 16: 17 gives +1 and 14 gives -2.
            molAtom.setCharge(parseByteTypeData() - 16);
            break;
        case 28:
            parseAtomRadical(molAtom);
            break;
        case 29:
            parseAtomMassno(molAtom);
            break;
        case 30:
            setValence(parseByteTypeData(), molAtom);
            break;
        case 31:
            parseAtomQProp(molAtom);
            break;
        case 32:
            parseAtomSubstitution(molAtom);
            break;
        case 33:
            break;
        case 34:
            // Tokens 34 and 35 carry no value and set fixed query properties.
            molAtom.setQProp("h", 0);
            break;
        case 35:
            molAtom.setQProp("u", 1);
            break;
        case 36:
            parseAtomValue(molAtom);
            break;
        case 37:
            prase16HData();
            break;
        case 38:
            parseByteTypeData();
            break;
        case 53: {
            int rgroupId = parseByteTypeData();
            // The id travels in the alias until processMolecule turns it into an attachment point.
            molAtom.setAliasstr("RGROUPATTACH_" + rgroupId);
            break;
        }
        case 60:
            parseAtomAbbrevAtach(molAtom);
            break;
        case 62:
            parseByteTypeData();
            break;
        case 63:
            if (molAtomNumber != 0) {
                molAtom.setAtomMap(molAtomNumber);
            }
            break;
        case 66:
            parseByteTypeData();
            break;
        case 78:
            praseFloatTypeData();
            break;
        case 79:
            break;
        case 80: {
            int reactionStereo = parseByteTypeData();
            if (reactionStereo != 0) {
                molAtom.setReactionStereo(reactionStereo);
            }
            break;
        }
        case 90:
            parseSingleCharacterData();
            break;
        case 91:
            break;
        case 96:
            setAtomAtomMappingNumber(parseSingleCharacterData(), molAtom);
            break;
        case 98:
            parseByteTypeData();
            break;
        case 208:
            parseSingleCharacterData();
            break;
        case 223:
            for (int i = 0; i < 3; i++) {
                praseFloatTypeData();
            }
            break;
        case 224:
            parseSingleCharacterData();
            break;
        case 225:
            parseSingleCharacterData();
            break;
        case 232:
            parseAtomSymol(molAtom);
            break;
        case 233:
            parseByteTypeData();
            break;
        case 235:
            break;
        case 257:
            parseByteTypeData();
            break;
        default:
            break;
        }
    }

    private void parseAtomCoordinate(MolAtom molAtom) {
        // Coordinates go through getMrvDPoint3, and only x and y are set on the atom.
        Coordinate coordinate = parseCoordinateData();
        DPoint3 mrvPoint = new Coordinate(coordinate).getMrvDPoint3();
        molAtom.setXY(mrvPoint.x, mrvPoint.y);
    }

    private void parseAtomAbbrevAtach(MolAtom molAtom) {
        // Indices of bonds that attach a superatom placeholder. reprocessCurrentMapingData later
        // replaces them with bond records in reverse order.
        int size = parseByteTypeData();
        List<Integer> attachList = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            attachList.add(parseSingleCharacterData());
        }
        objectManager.addKeyAndValue(molAtom, "skc_need_process_atom_abbrev_attach", attachList);
    }

    private void parseAtomValue(MolAtom molAtom) {
        String value = parseStringData();
        // An empty or null value leaves the extra label untouched.
        if (value != null && value.length() > 0) {
            molAtom.setExtraLabel(value);
        }
    }

    private void parseAtomRadical(MolAtom molAtom) {
        // Radical codes 1, 2 and 3 are stored as 6, 1 and 10. Code 0 and any other code leave the
        // radical as it is.
        int radical = parseByteTypeData();
        if (radical != 0) {
            if (radical == 1) {
                molAtom.setRadical(6);
            }
            if (radical == 2) {
                molAtom.setRadical(1);
            }
            if (radical == 3) {
                molAtom.setRadical(10);
            }
        }
    }

    private void parseAtomList(MolAtom molAtom) {
        // Reads a count, then that many type codes. Each becomes a symbol and then an atomic
        // number through ChemUtil, and the array becomes the atom's list.
        int size = parseByteTypeData();
        ArrayList<String> symbolList = new ArrayList<String>(10);
        for (int i = 0; i < size; i++) {
            symbolList.add(ChemUtil.getAtomSymbolByType(parseSingleCharacterData()));
        }
        if (symbolList != null) {
            int[] atomTypes = new int[symbolList.size()];
            int index = 0;
            for (String symbol : symbolList) {
                atomTypes[index++] = ChemUtil.getAtomTypeBySymbol(symbol);
            }
            molAtom.setList(atomTypes);
        }
    }

    private void parseAtomAlias(MolAtom molAtom) {
        // The alias is always set. A listed generic name also switches the atomic number to 136.
        String alias = parseStringData();
        molAtom.setAliasstr(alias);
        if (beilsteinGenericsAtoms.contains(alias)) {
            molAtom.setAtno(136);
        }
    }

    private void parseAtomSymol(MolAtom molAtom) {
        // Checks run in order. LP, *, A and Q get fixed numbers. A known symbol not in pseudoAtoms
        // becomes the element. A pseudo atom keeps its symbol as alias with number 136. An unknown
        // symbol becomes the alias unless parseAtomType already set 129 or 128.
        String symbol = parseStringData();
        int atomType = ChemUtil.getAtomTypeBySymbol(symbol);
        if (symbol.equals("LP")) {
            molAtom.setAtno(130);
        } else if (symbol.equals("*")) {
            molAtom.setAtno(133);
            molAtom.setAliasstr(symbol);
        } else if (symbol.equals("A")) {
            molAtom.setAtno(131);
        } else if (symbol.equals("Q")) {
            molAtom.setAtno(132);
        } else if (atomType != -1 && !pseudoAtoms.contains(symbol)) {
            molAtom.setAtno(atomType);
        } else if (pseudoAtoms.contains(symbol)) {
            molAtom.setAtno(136);
            molAtom.setAliasstr(symbol);
        } else if (atomType == -1 && molAtom.getAtno() != 129 && molAtom.getAtno() != 128) {
            molAtom.setAliasstr(symbol);
        }
    }

    private void parseAtomSubstitution(MolAtom molAtom) {
        // Stored with an offset of 3: byte 5 gives s 2, byte 3 sets nothing, and byte 2 gives -1,
        // which becomes 0.
        int substitution = parseByteTypeData() - 3;
        if (substitution != 0) {
            if (substitution == -1) {
                substitution = 0;
            }
            molAtom.setQProp("s", substitution);
        }
    }

    private void parseAtomQProp(MolAtom molAtom) {
        // Ring bond count, offset by 3: byte 2 gives 0, byte 6 gives 3, and byte 255 gives 252,
        // which is stored as -4.
        int ringBond = parseByteTypeData() - 3;
        if (ringBond != 0) {
            if (ringBond == -1) {
                molAtom.setQProp("rb", 0);
            } else if (ringBond == 252) {
                molAtom.setQProp("rb", -4);
            } else {
                molAtom.setQProp("rb", ringBond);
            }
        }
    }

    private void parseAtomMassno(MolAtom molAtom) {
        // Mass is stored relative to twice the atomic number set so far, with an offset of 19. For
        // carbon, byte 21 gives 2 plus 12, so 14, and byte 0 gives 12. Byte 19 leaves the mass
        // unset, and byte 219 also gives twice the atomic number.
        int massno = parseByteTypeData();
        if (massno != 0) {
            massno -= 19;
        } else {
            massno = 200;
        }
        if (massno != 0) {
            if (massno == 200) {
                molAtom.setMassno(molAtom.getAtno() * 2);
            } else {
                molAtom.setMassno(massno + molAtom.getAtno() * 2);
            }
        }
    }

    private void parseAtomType(MolAtom molAtom) {
        // Type 272 marks a superatom placeholder for processSpecialSuperSgroup. 271 and 270 set
        // atomic numbers 129 and 128. 275 reads a count of R-group ids and sets each one in turn,
        // so with ids 1 and 3 the atom ends with R-group 3.
        int atomType = parseSingleCharacterData();
        if (atomType == 272) {
            objectManager.addKeyAndValue(molAtom, "molatom_type_number_key", atomType);
        }
        if (atomType == 271) {
            molAtom.setAtno(129);
        } else if (atomType == 270) {
            molAtom.setAtno(128);
        }
        if (atomType != 272 && atomType == 275) {
            molAtom.setAtno(134);
        }
        // R基团原子
        if (atomType == 275) {
            int rgroupCount = parseSingleCharacterData();
            StringBuilder builder = new StringBuilder();
            int i = 0;
            while (i < rgroupCount) {
                int rgroupId = parseSingleCharacterData();
                builder.append("R" + rgroupId);
                i++;
                molAtom.setAtno(134);
                molAtom.setRgroup(rgroupId);
            }
        }
    }

    private void parseMolBondPropertis(Object parent, MolBondInfo molBondInfo, int utokenType) throws Exception {
        // The first property token registers the bond record globally and in the parent segment.
        if (!molBondxes.contains(molBondInfo)) {
            molBondxes.add(molBondInfo);
        }
        if (parent instanceof Segment && !((Segment) parent).getMolBondxes().contains(molBondInfo)) {
            ((Segment) parent).addMolBondx(molBondInfo);
        }
        switch (utokenType) {
        case 39: {
            // These atom numbers are positions in the section list until
            // createNewRelationForAtomAndBond rewrites them.
            int atom1Number = parseSingleCharacterData();
            int atom2Number = parseSingleCharacterData();
            molBondInfo.setAtom1Number(atom1Number);
            molBondInfo.setAtom2Number(atom2Number);
            break;
        }
        case 40:
            molBondInfo.setType(parseByteTypeData());
            break;
        case 41:
            molBondInfo.setStereoType(parseByteTypeData());
            break;
        case 42:
            parseByteTypeData();
            break;
        case 43:
            molBondInfo.setQtopo(parseByteTypeData());
            break;
        case 44: {
            int rxnCenter = parseByteTypeData();
            // A reaction-centre byte of 15 is stored as -1.
            molBondInfo.setRxnCenter(rxnCenter == 15 ? -1 : rxnCenter);
            break;
        }
        case 45:
            molBondInfo.setStereoCare(true);
            break;
        case 46:
            parseByteTypeData();
            break;
        case 47:
            parseByteTypeData();
            break;
        case 81:
            molBondInfo.setBondCrossed(true);
            break;
        case 82:
            parseByteTypeData();
            molBondInfo.setStereoBoldBondFlag(true);
            break;
        case 206:
            parseSingleCharacterData();
            break;
        case 207:
            parseSingleCharacterData();
            break;
        default:
            break;
        }
    }

    /**
     * 解析带有查询运算符的数据，识别成功返回true
     */
    private boolean isDataGroupString(String processString, DataSgroup dataSgroup) {
        // Two-character operators are tested before one-character ones, so >=5 is not read as >
        // with data =5. Example: <= 10 gives operator <= and data 10. Text with no known operator
        // returns false and sets nothing.
        if (processString.startsWith(">=")) {
            dataSgroup.setQueryOp(">=");
            dataSgroup.setData(processString.substring(2).trim());
        } else if (processString.startsWith("<=")) {
            dataSgroup.setQueryOp("<=");
            dataSgroup.setData(processString.substring(2).trim());
        } else if (processString.startsWith("<>")) {
            dataSgroup.setQueryOp("<>");
            dataSgroup.setData(processString.substring(2).trim());
        } else if (processString.startsWith(">")) {
            dataSgroup.setQueryOp(">");
            dataSgroup.setData(processString.substring(1).trim());
        } else if (processString.startsWith("<")) {
            dataSgroup.setQueryOp("<");
            dataSgroup.setData(processString.substring(1).trim());
        } else if (processString.startsWith("contains")) {
            dataSgroup.setQueryOp("contains");
            dataSgroup.setData(processString.substring(8).trim());
        } else if (processString.startsWith("like")) {
            dataSgroup.setQueryOp("like");
            dataSgroup.setData(processString.substring(4).trim());
        } else {
            if (!processString.startsWith("between")) {
                return false;
            }
            dataSgroup.setQueryOp("between");
            dataSgroup.setData(processString.substring(7).trim());
        }
        return true;
    }

    /**
     * 处理文本数据
     */
    private void processTextData() {
        // The block length is read first, and the read position is set to start plus length plus 2
        // at the end. So a start of 100 and a length of 50 resume at 152, whatever the fields
        // consumed. A length of 0 or less reads nothing more.
        long startPoint = getParsePoint();
        int sharingSize = parseSingleCharacterData();
        if (sharingSize > 0) {
            parseSkip(12);
            int textSizes = parseSingleCharacterData();
            int state = parseSingleCharacterData();
            int fontCount = parseSingleCharacterData();
            int color = parseSingleCharacterData();
            int alignments = parseLongTypeData();
            int format = parseSingleCharacterData();

            // Negative counts jump straight to the block end.
            if ((textSizes < 0) || (fontCount < 0)) {
                setParsePoint((int) (startPoint + sharingSize + 2));
                return;
            }

            String[] fontFamiliys = new String[fontCount];
            int fontSizes = 0;
            int[] stateSave = new int[fontCount];
            int[] fontSizeSave = new int[fontCount];

            for (int i = 0; i < fontCount; i++) {
                // 字体名字最多32个字节
                byte[] bs = parseByteArrayData(32);
                String fontFamily = "";
                if (bs != null) {
                    fontFamily = new String(bs);
                }
                String filterStr = "\0";
                // Each name field is 32 bytes, and the name is cut at its first zero byte.
                fontFamiliys[i] = fontFamily.substring(0, fontFamily.indexOf(filterStr));
                state = parseByteTypeData();
                fontSizes = parseSingleCharacterData();
                stateSave[i] = state;
                fontSizeSave[i] = fontSizes;
            }

            byte[] textName = new byte[textSizes];
            char[] fontName = new char[textSizes];

            // Below version 3 the 14 extra bytes come before the characters, from version 4 on
            // they come after, and version 3 has neither.
            if (version < 3) {
                parseSkip(14);
            }

            for (int k = 0; k < textSizes; k++) {
                // Characters and style bytes alternate: the text byte first, then its font-table
                // index with flags.
                textName[k] = (byte) parseByteTypeData();
                fontName[k] = (char) parseByteTypeData();
            }
            if (version >= 4) {
                parseSkip(14);
            }
            int endPoint = (int) (startPoint + sharingSize + 2);
            setParsePoint(endPoint);

            String temString = new String(textName);
            // Braces are escaped after trimming, so the plus test below compares the trimmed text.
            temString = temString.trim().replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}");
            // 反应式中的正号（+）文本单独处理
            String atomPlusString = "+";
            // A lone plus sign skips the RTF path, so processGraphics can recognise it by its
            // plain text. The current object must be a text box here.
            if (atomPlusString.equals(temString)) {
                ((MTextBox) currentObject).setText(atomPlusString);
                return;
            }

            // Text on a data sgroup is parsed as field data, not as display text.
            if (currentObject instanceof DataSgroup) {
                processDataSgroupText(temString);
            } else {
                String rtfText = processTextContent(textSizes, fontCount, fontFamiliys, stateSave, fontSizeSave, textName, fontName);
                populateMTextBoxData(rtfText);
                populateTextHorizontalValue(format);
                populateTextVerticalValue(format);

                // Alignment value 0x2000 turns text box auto-sizing off; any other value turns it
                // on.
                if (alignments == 0x2000) {
                    if (currentObject instanceof MTextBox) {
                        ((MTextBox) currentObject).setAutoSize(false);
                    }
                } else {
                    if (currentObject instanceof MTextBox) {
                        ((MTextBox) currentObject).setAutoSize(true);
                    }
                }
            }
        }
    }

    private void populateTextVerticalValue(int format) {
        int align = 0;
        // Bits 0x70 of the format select the vertical alignment: 16, 32 and 64 give 0, 1 and 2,
        // and anything else 0. A format of 0x22 gives vertical 1, and through its low bits
        // horizontal 1.
        switch (format & 0x70) {
        case 16:
            align = 0;
            break;
        case 32:
            align = 1;
            break;
        case 64:
            align = 2;
            break;
        default:
            break;
        }
        ((MTextBox) currentObject).setVerticalAlignment(align);
    }

    private void populateTextHorizontalValue(int format) {
        int align = 0;
        // The low four bits select the horizontal alignment: 1, 2 and 4 give 0, 1 and 2, and other
        // values 0.
        switch (format & 0xf) {
        case 1:
            align = 0;
            break;
        case 2:
            align = 1;
            break;
        case 4:
            align = 2;
            break;
        default:
            break;
        }
        ((MTextBox) currentObject).setHorizontalAlignment(align);
    }

    private void populateMTextBoxData(String rtfText) {
        // TextUtil splits the RTF into runs. Each run first updates the box's MTextBoxInfo from
        // its style mark. The first run sets attributes and text while the box has no text
        // document; later runs are appended with their own attributes.
        TextUtil textUtil = new TextUtil();
        textUtil.parseTextContent(rtfText);
        List<TextBaseData> textBaseDatas = textUtil.getTextBaseDataList();
        for (TextBaseData textBaseData : textBaseDatas) {
            MTextBoxInfo mTextBoxInfo = mTextBoxInfoMap.get(currentObject);
            mTextBoxInfo.setStyleAndStateInfo(textBaseData.getTextStyleMark());
            MTextAttributes mTextAttributes = mTextBoxInfo.handleTextBox((MTextBox) currentObject);

            if (((MTextBox) currentObject).getTextDocument() == null) {
                ((MTextBox) currentObject).setCurrentTextAttributes(mTextAttributes);
                ((MTextBox) currentObject).setText(TextUtil.replaceSignWithSpecialCharacter(textBaseData.getTextContent()));
            } else {
                ((MTextBox) currentObject).getTextDocument().append(TextUtil.replaceSignWithSpecialCharacter(textBaseData.getTextContent()), mTextAttributes);
            }
        }
    }

    /**
     * 将文本数据转换为rtf文本
     */
    private String processTextContent(int textSizes, int fontCount, String[] fontFamiliys, int[] state, int[] fontSizeSave, byte[] textName, char[] fontName) {
        // Builds RTF in three parts: a header, a font table whose charset follows the font name,
        // and the text, with a new plain style group whenever the style byte changes.
        StringBuilder result = new StringBuilder();

        int fontStyle;
        int lastStyle = -1;
        int styleSameFlag = -1;

        result.append("{\\rtf1\\defformat\\pc \n");
        result.append("{\\fonttbl \n");

        for (int i = 0; i < fontCount; i++) {
            result.append("   {\\f" + i);
            // The font named Symbol, and names containing Greek or CYR, get special charsets;
            // every other font gets charset 0.
            if (fontFamiliys[i].equals("Symbol")) {
                result.append("\\fcharset2 ");
            } else if (fontFamiliys[i].contains("Greek")) {
                result.append("\\fcharset161 ");
            } else if (fontFamiliys[i].contains("CYR")) {
                result.append("\\fcharset204 ");
            } else {
                result.append("\\fcharset0 ");
            }
            result.append(fontFamiliys[i] + ";}\n");
        }
        result.append("}");

        for (int i = 0; i < textSizes; i++) {
            // styleSameFlag holds the last style byte, so a run of characters sharing one style
            // emits one group.
            if (styleSameFlag != fontName[i]) {
                // The low six bits index the font table, and an index past its end uses state and
                // size 0. Size is divided by 5 for the fs value, so 120 gives fs24; with state 3
                // the group reads f0, fs24, bold and italic.
                fontStyle = fontName[i] & 0x3f;
                int fontState = fontStyle < fontCount ? state[fontStyle] : 0;
                int fontSize = fontStyle < fontCount ? fontSizeSave[fontStyle] : 0;
                ((MTextBox) currentObject).setFontScale(10);

                result.append("\n\\plain \n");
                result.append("\\f" + fontStyle + "\\fs" + fontSize / 5);
                result.append((fontState & 0x1) != 0 ? "\\b " : "");
                result.append((fontState & 0x2) != 0 ? "\\i " : "");
                result.append((fontState & 0x8) != 0 ? "\\super " : "");
                result.append((fontState & 0x10) != 0 ? "\\sub " : "");
                result.append((fontState & 0x4) != 0 ? "\\ul " : "");

                if ((fontState & 0x20) != 0) {
                    if (lastStyle == -1) {
                        lastStyle = 1;
                    }
                } else {
                    lastStyle = 0;
                }
                result.append((fontState == 0) ? " " : "");
                styleSameFlag = fontName[i];
            }

            // Line feeds become par, and backslashes and braces are escaped.
            if (textName[i] == 0x0A) { // if the char is line break "\n"
                result.append("\\par\n");
            } else if ((textName[i] == 0x5C) || (textName[i] == 0x7B) || (textName[i] == 0x7D)) {
                result.append("\\" + (char) textName[i]);
            } else {
                if (textName[i] >= 0x80) {
                    result.append("\\'");
                } else {
                    result.append((char) textName[i]);
                }
            }
        }
        result.append("\n}");
        String temString = TextUtil.replaceSignWithSpecialCharacter(result.toString());
        return temString;
    }

    private void processDataSgroupText(String temString) {
        // The text may carry an operator, or a one-character tag and an equals sign before the
        // value. Example: a = >5 gives tag a, operator > and data 5. Text without an equals sign,
        // or starting with one, becomes the data unchanged. A longer left part, such as ab=3, sets
        // nothing.
        DataSgroup dataSgroup = ((DataSgroup) currentObject);
        String processString = temString.trim();
        if (!isDataGroupString(processString, dataSgroup)) {
            int index = processString.indexOf("=");
            if (index > 0) {
                String topString = processString.substring(0, index).trim();
                if (topString.length() == 1) {
                    dataSgroup.setTag((char) (topString.charAt(0)));
                    processString = processString.substring(index + 1).trim();
                    if (!isDataGroupString(processString, dataSgroup)) {
                        dataSgroup.setData(processString);
                    }
                }
            } else {
                dataSgroup.setData(processString);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void reprocessCurrentMapingData() {
        // Resolves the index lists stored during the section into objects of currentObjectList,
        // skipping indices out of range. Attachment lists are rebuilt from last to first, so they
        // end up reversed. processSpecialSuperSgroup pairs these reversed lists by position.
        if (currentObjectList == null) {
            return;
        }

        for (int i = 0; i < currentObjectList.size(); i++) {
            Object object = currentObjectList.get(i);
            if (object == null) {
                continue;
            }

            // get every object's basis objects
            Object list = objectManager.getValueByKey(object, "skc_need_process_basis_objs");
            if (list != null) {
                List<?> indexList = (List<?>) list;
                for (Iterator<?> iterator = indexList.iterator(); iterator.hasNext();) {
                    int index = (Integer) iterator.next();
                    if ((index < 0) || (index >= currentObjectList.size())) {
                        continue;
                    }
                    Object basisObject = currentObjectList.get(index);

                    // Basis objects attach atoms to a data sgroup. Basis objects of any other kind
                    // are ignored.
                    if (object instanceof DataSgroup) {
                        DataSgroup dataSgroup = (DataSgroup) object;
                        if (basisObject instanceof MolAtom) {
                            dataSgroup.add((MolAtom) basisObject);
                        }
                    }
                }
            }

            if (object instanceof MolAtom) {
                List<?> atomAbbrevAtachs = (List<?>) objectManager.getValueByKey(object, "skc_need_process_atom_abbrev_attach");

                if ((atomAbbrevAtachs != null) && !atomAbbrevAtachs.isEmpty()) {
                    List<Object> list2 = new ArrayList<Object>();
                    for (int j = atomAbbrevAtachs.size() - 1; j >= 0; j--) {
                        int index = (Integer) atomAbbrevAtachs.get(j);
                        if ((index < 0) || (index >= currentObjectList.size())) {
                            continue;
                        }
                        // Every index in an abbreviation list must point at a bond record, because
                        // the cast is not checked.
                        MolBondInfo objectInfo = (MolBondInfo) currentObjectList.get(index);
                        list2.add(objectInfo);
                    }
                    objectManager.addKeyAndValue(object, "skc_need_process_atom_abbrev_attach", list2);
                }

            }

            if (object instanceof SgroupInfo) {
                SgroupInfo sgroupInfo = (SgroupInfo) object;
                List<?> atomAttaches = (List<?>) sgroupInfo.getPropertyFromCarrier("skc_need_process_sgroup_atom_attach");
                if (atomAttaches != null) {
                    List<MolAtom> atomAttachesForSgroup = new ArrayList<MolAtom>();
                    List<MolAtom> atomAttachedList = new ArrayList<MolAtom>();
                    for (int j = atomAttaches.size() - 1; j >= 0; j--) {
                        int index = (Integer) atomAttaches.get(j);
                        if ((index >= 0) && (index < currentObjectList.size())) {
                            Object objectInfo = currentObjectList.get(index);
                            if (objectInfo instanceof MolAtom) {
                                atomAttachedList.add((MolAtom) objectInfo);
                                atomAttachesForSgroup.add((MolAtom) objectInfo);
                            }
                        }
                    }

                    // add all atoms to sgroup
                    if (sgroupInfo.getSgroupType() == 0) {
                        // Only superatom records take their attachment atoms and bonds as members.
                        // Other types keep them in the carrier only.
                        sgroupInfo.addMolAtomsToSgroup(atomAttachesForSgroup);
                    }
                    sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_atom_attach", atomAttachedList);

                }
                // 预处理键索引和对象的映射
                List<?> bondAttaches = (List<?>) sgroupInfo.getPropertyFromCarrier("skc_need_process_sgroup_bond_attach");

                List<MolBondInfo> list2 = null;
                if (bondAttaches != null) {
                    list2 = new ArrayList<MolBondInfo>();
                    for (int j = bondAttaches.size() - 1; j >= 0; j--) {
                        int index = (Integer) bondAttaches.get(j);
                        if ((index >= 0) && (index < currentObjectList.size())) {
                            Object objectInfo = currentObjectList.get(index);
                            if (objectInfo instanceof MolBondInfo) {
                                list2.add((MolBondInfo) objectInfo);
                                if (sgroupInfo.getSgroupType() == 0) {
                                    sgroupInfo.addMolBondInfoToSgroupInfo((MolBondInfo) objectInfo);
                                }
                            }
                        }
                    }
                    sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_bond_attach", list2);
                }

            }

            // Children by kind: a segment adds its atoms, or the atoms of its sgroups when it has
            // none; a bond adds its record; an atom is added only to types other than 0 and 10.
            List<?> childrenList = (List<?>) objectManager.getValueByKey(object, "skc_need_process_child");
            if (childrenList != null) {
                for (int j = 0; j < childrenList.size(); j++) {
                    int index = (Integer) childrenList.get(j);
                    if ((index >= 0) && (index < currentObjectList.size())) {
                        Object objectInfo = currentObjectList.get(index);
                        if (objectInfo instanceof Segment) {
                            Segment sectionSegment = (Segment) objectInfo;
                            if (object instanceof SgroupInfo) {
                                SgroupInfo sgroupInfo = (SgroupInfo) object;
                                List<MolAtom> molAtoms = sectionSegment.getMolAtoms();

                                if ((molAtoms != null) && !molAtoms.isEmpty()) {
                                    sgroupInfo.addMolAtomsToSgroup(molAtoms);
                                } else {
                                    List<?> sgroupInfoList = sectionSegment.getSgroupInfoList();

                                    if (sgroupInfoList != null) {
                                        for (SgroupInfo child : (List<SgroupInfo>) sgroupInfoList) {
                                            sgroupInfo.addMolAtomsToSgroup(child.getMolAtoms());
                                        }
                                    }
                                }
                            }
                        } else if (objectInfo instanceof MolBond) {
                            if (object instanceof SgroupInfo) {
                                SgroupInfo sgroupInfo = (SgroupInfo) object;
                                sgroupInfo.addMolBondInfoToSgroupInfo((MolBondInfo) objectInfo);

                            }
                        } else if (objectInfo instanceof MolAtom) {
                            if (object instanceof SgroupInfo) {
                                SgroupInfo sgroupInfo = (SgroupInfo) object;
                                addMolAtomToSgroupInfo(sgroupInfo, (MolAtom) objectInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    private void addMolAtomToSgroupInfo(SgroupInfo sgroupInfo, MolAtom objectInfo) {
        // Superatom members come from attachment lists and traversal, so single child atoms are
        // not added to types 0 and 10.
        int sgroupType = sgroupInfo.getSgroupType();
        if ((sgroupType != 0) && (sgroupType != 10)) {
            sgroupInfo.addMolAtomToSgroup(objectInfo);
        }
    }

    /**
     * 当前段没有sgroup且全局集合中有superatom sgroup时，需要使用全局集合
     */
    private boolean isNeedFinalCollection(List<SgroupInfo> sgroupInfoList) {
        // True only when the segment has no sgroup records of its own and the stream has at least
        // one superatom record. The caller then processes the whole stream's list.
        boolean isSupEmpty = false;
        boolean hasSuperSgroup = false;
        if ((sgroupInfoList == null) || sgroupInfoList.isEmpty()) {
            isSupEmpty = true;
        }

        // is have super sgroup type
        if ((this.sgroupInfoList != null) && !this.sgroupInfoList.isEmpty()) {
            for (SgroupInfo sgroupInfo : this.sgroupInfoList) {
                if (sgroupInfo.getSgroupType() == 0) {
                    hasSuperSgroup = true;
                    break;
                }
            }
        }

        return isSupEmpty && hasSuperSgroup;
    }

    @SuppressWarnings("unchecked")
    private void reprocessMolAtomsOfSgroup(Object parentObject) {
        // Expands sgroup atom sets after a section closes. For a segment parent, superatoms grow
        // through collectAllMolAtomsOfSupSgroup and types 1 to 9 and 11 to 15 through
        // collectAllMolAtomsOfSgroup. Type 10, link nodes and untyped records are left alone. For
        // an atom parent, only that atom's superatom record is expanded.
        List<SgroupInfo> sgroupInfoList = null;

        if (parentObject instanceof Segment) {
            Segment segment = (Segment) parentObject;
            sgroupInfoList = segment.getSgroupInfoList();

            if (isNeedFinalCollection(sgroupInfoList)) {
                sgroupInfoList = this.sgroupInfoList;
            }

            if ((sgroupInfoList != null) && !sgroupInfoList.isEmpty()) {
                for (SgroupInfo sgroupInfo : sgroupInfoList) {
                    switch (sgroupInfo.getSgroupType()) {
                    case 0:
                        collectAllMolAtomsOfSupSgroup(sgroupInfo);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        collectAllMolAtomsOfSgroup(sgroupInfo);
                        break;
                    default:
                        break;
                    }
                }
            }
        } else if (parentObject instanceof MolAtom) {
            MolAtom molAtom = (MolAtom) parentObject;
            SgroupInfo sgroupInfo = objectManager.getSupSgroupByMolAtom(molAtom);
            if (sgroupInfo != null) {
                collectAllMolAtomsOfSupSgroup(sgroupInfo);
            }
        }
    }

    private void collectAllMolAtomsOfSupSgroup(SgroupInfo sgroupInfo) {
        // Grows a superatom from its known atoms along bonds of the current section. Bonds already
        // listed in the record, which for superatoms are the attachment bonds, are not followed.
        // Atoms at the far end are added through findMolAtomsOfSupSgroup.
        List<?> sgroupMolAtoms = sgroupInfo.getMolAtoms();
        if ((sgroupMolAtoms == null) || sgroupMolAtoms.isEmpty()) {
            return;
        }

        // Bond atom numbers must already be molAtoms indices, which the closing-token remapping
        // has done before this runs.
        for (int i = 0; i < sgroupMolAtoms.size(); i++) {
            MolAtom molAtom = (MolAtom) sgroupMolAtoms.get(i);
            if (molAtom == null) {
                continue;
            }

            List<MolBondInfo> molBondInfoList = getSupSgroupMolBondInfoesByMolAtom(molAtom, sgroupInfo);
            if (molBondInfoList != null) {
                for (int j = 0; j < molBondInfoList.size(); j++) {
                    MolBondInfo molBondInfo = molBondInfoList.get(j);
                    if (sgroupInfo.getMolBondInfoes().contains(molBondInfo)) {
                        continue;
                    }

                    MolAtom molAtom1, molAtom2;
                    molAtom1 = molAtoms.get(molBondInfo.getAtom1Number());
                    molAtom2 = molAtoms.get(molBondInfo.getAtom2Number());
                    if (molAtom1 == molAtom) {
                        findMolAtomsOfSupSgroup(molAtom2, sgroupInfo);
                    } else {
                        findMolAtomsOfSupSgroup(molAtom1, sgroupInfo);
                    }
                }
            }
        }
    }

    /**
     * 获取满足superatom sgroup条件的键数组
     */
    private List<MolBondInfo> getSupSgroupMolBondInfoesByMolAtom(MolAtom molAtom, SgroupInfo sgroupInfo) {
        // Scans the whole section list on every call, collecting its bond records and atoms, then
        // keeps the bonds that isSupSgroupMolBond accepts. The record parameter does not change
        // the result.
        List<MolBondInfo> resultList = new ArrayList<MolBondInfo>();
        List<MolBondInfo> molBondInfoList = new ArrayList<MolBondInfo>();
        List<MolAtom> molAtomList = new ArrayList<MolAtom>();

        for (Object object : currentObjectList) {
            if (object instanceof MolBondInfo) {
                molBondInfoList.add((MolBondInfo) object);
            } else if (object instanceof MolAtom) {
                molAtomList.add((MolAtom) object);
            }
        }

        for (MolBondInfo molBondInfo : molBondInfoList) {
            if (isSupSgroupMolBond(molAtomList, molAtom, molBondInfo)) {
                resultList.add(molBondInfo);
            }
        }
        return resultList;
    }

    /**
     * @param molAtomList 分子原子集合
     */
    private boolean isSupSgroupMolBond(List<MolAtom> molAtomList, MolAtom molAtom, MolBondInfo molBondInfo) {
        // A bond qualifies when both ends are live atoms of the current section and one of them is
        // the given atom.
        boolean isSupSgroupMolBond = false;

        MolAtom molAtoms1 = molAtoms.get(molBondInfo.getAtom1Number());
        MolAtom molAtoms2 = molAtoms.get(molBondInfo.getAtom2Number());

        if (molAtoms1 != null && molAtoms2 != null && molAtomList.contains(molAtoms1) && molAtomList.contains(molAtoms2)) {
            if ((molAtoms1 == molAtom) || (molAtoms2 == molAtom)) {
                isSupSgroupMolBond = true;
            }
        }
        return isSupSgroupMolBond;
    }

    private void findMolAtomsOfSupSgroup(MolAtom molAtom1, SgroupInfo sgroupInfo) {
        // Depth-first. An atom already in the record ends the branch, which also stops the walk
        // from looping around rings. Otherwise it is added and its qualifying bonds are followed.
        if (sgroupInfo.getMolAtoms().contains(molAtom1)) {
            return;
        }

        sgroupInfo.addMolAtomToSgroup(molAtom1);

        List<MolBondInfo> molBondInfoList = getSupSgroupMolBondInfoesByMolAtom(molAtom1, sgroupInfo);

        if ((molBondInfoList != null) && !molBondInfoList.isEmpty()) {
            for (int i = 0; i < molBondInfoList.size(); i++) {
                MolBondInfo molBondInfo = molBondInfoList.get(i);

                if (sgroupInfo.getMolBondInfoes().contains(molBondInfo)) {
                    continue;
                }

                MolAtom molAtom2, atom;
                atom = molAtoms.get(molBondInfo.getAtom1Number());
                molAtom2 = molAtoms.get(molBondInfo.getAtom2Number());
                if (atom == molAtom1) {
                    findMolAtomsOfSupSgroup(molAtom2, sgroupInfo);
                } else {
                    findMolAtomsOfSupSgroup(atom, sgroupInfo);
                }
            }
        }
    }

    private void collectAllMolAtomsOfSgroup(SgroupInfo sgroupInfo) {
        // Flood fill over every bond record, starting from the record's atoms. The record's own
        // bonds are marked visited beforehand, so the walk does not cross them. With member A, a
        // listed bond A–X and an unlisted bond A–B, B joins and X does not.
        List<MolAtom> allSgroupAtoms = new ArrayList<MolAtom>();

        List<MolBondInfo> molBondInfoList = sgroupInfo.getMolBondInfoes();
        if (molBondInfoList == null) {
            return;
        }
        List<MolBondInfo> allTempMolBondInfoList = new ArrayList<MolBondInfo>();

        for (int i = 0; i < molBondInfoList.size(); i++) {
            allTempMolBondInfoList.add(molBondInfoList.get(i));
        }

        for (MolAtom molAtom : sgroupInfo.getMolAtoms()) {
            findAllMolAtomsOfSgroupInfo(allTempMolBondInfoList, allSgroupAtoms, molAtom);
        }

        if (!allSgroupAtoms.isEmpty()) {
            sgroupInfo.addMolAtomsToSgroup(allSgroupAtoms);
        }

    }

    private void findAllMolAtomsOfSgroupInfo(List<MolBondInfo> allTempMolBondInfoList, List<MolAtom> allSgroupAtoms, MolAtom molAtom2) {
        // Recursive step. Each bond is entered once through the shared visited list, and an atom
        // already collected is not entered again.
        if (!allSgroupAtoms.contains(molAtom2)) {
            allSgroupAtoms.add(molAtom2);
        }

        List<MolBondInfo> molBondInfoList = getMolBondInfoListByMolAtom(molAtom2);
        MolBondInfo molBondInfo;
        MolAtom nextMolAtom;
        for (int i = 0; i < molBondInfoList.size(); i++) {
            molBondInfo = molBondInfoList.get(i);

            if ((molBondInfo != null) && !allTempMolBondInfoList.contains(molBondInfo)) {
                allTempMolBondInfoList.add(molBondInfo);
                nextMolAtom = getOtherMolAtom(molBondInfo, molAtom2);
                if (!allSgroupAtoms.contains(nextMolAtom)) {
                    allSgroupAtoms.add(nextMolAtom);
                    findAllMolAtomsOfSgroupInfo(allTempMolBondInfoList, allSgroupAtoms, nextMolAtom);
                }
            }
        }
    }

    private MolAtom getOtherMolAtom(MolBondInfo molBondInfo, MolAtom molAtom2) {
        // Compares the bond's atom numbers with the atom's position in molAtoms and returns the
        // atom at the other end.
        MolAtom nextMolAtom = null;
        int index = molAtoms.indexOf(molAtom2);
        int atom1Number = molBondInfo.getAtom1Number();
        int atom2Number = molBondInfo.getAtom2Number();
        if (atom1Number == index) {
            nextMolAtom = molAtoms.get(atom2Number);
        } else {
            nextMolAtom = molAtoms.get(atom1Number);
        }
        return nextMolAtom;
    }

    private List<MolBondInfo> getMolBondInfoListByMolAtom(MolAtom molAtom2) {
        // Linear scan of every bond record. An atom missing from molAtoms gets an empty list.
        List<MolBondInfo> molBondInfoList = new ArrayList<MolBondInfo>();
        // 不存在该对象时,默认返回为-1
        int index = molAtoms.indexOf(molAtom2);
        if (index == -1) {
            return molBondInfoList;
        }

        MolBondInfo molBondInfo;

        for (int i = 0; i < molBondxes.size(); i++) {
            molBondInfo = molBondxes.get(i);
            if ((molBondInfo.getAtom1Number() == index) || (molBondInfo.getAtom2Number() == index)) {
                molBondInfoList.add(molBondInfo);
            }
        }
        return molBondInfoList;
    }

    /**
     * 当解析到父对象的时候，自行填充子对象的属性
     */
    private void processCurrentSectionData(Object parent) {
        // Order matters. Indices are resolved first; the resolved attachment atoms and bonds then
        // let sgroup atom sets be expanded; placeholder replacement comes last, because it needs
        // both the resolved abbreviation bonds and the expanded sets.
        reprocessCurrentMapingData();
        reprocessMolAtomsOfSgroup(parent);
        processSpecialSuperSgroup(parent);
    }

    @SuppressWarnings("unchecked")
    private void processSpecialSuperSgroup(Object molAtom) {
        // Replaces the superatom placeholders of a segment with the contents of their superatom
        // record, visiting atoms from last to first. With attachment bonds, each outside bond at
        // position j is moved from the placeholder to the record's attachment atom j, replaces the
        // record's attachment bond j, and executeReplacement drops the inner end. Without them,
        // the placeholder is mapped to the record's first atom for replaceSgroupMolAtom.
        if (molAtom instanceof Segment) {
            List<MolAtom> molAtomList = ((Segment) molAtom).getMolAtoms();
            for (int i = molAtomList.size() - 1; i >= 0; i--) {
                MolAtom currentMolAtom = molAtomList.get(i);
                if (isSuperatomSgroupNeedToProcess(currentMolAtom)) {
                    SgroupInfo superatomSgroupInfo = objectManager.getSupSgroupByMolAtom(currentMolAtom);
                    if (superatomSgroupInfo != null) {

                        List<MolBondInfo> atomAbbrevAttachList = (List<MolBondInfo>) objectManager.getValueByKey(currentMolAtom, "skc_need_process_atom_abbrev_attach");
                        if ((atomAbbrevAttachList != null) && !atomAbbrevAttachList.isEmpty()) {
                            List<MolBondInfo> molBondInfoList = superatomSgroupInfo.getMolBondInfoes();

                            List<MolBondInfo> molBondInfoxes = (List<MolBondInfo>) superatomSgroupInfo.getPropertyFromCarrier("skc_need_process_sgroup_bond_attach");
                            List<MolAtom> molAtomes = (List<MolAtom>) superatomSgroupInfo.getPropertyFromCarrier("skc_need_process_sgroup_atom_attach");
                            List<MolAtom> sgroupMolAtomList = superatomSgroupInfo.getMolAtoms();

                            // The lists are walked by a shared position j, so the attachment atom,
                            // attachment bond and abbreviation lists must line up. A missing
                            // abbreviation bond or attachment bond skips that position.
                            for (int j = molAtomes.size() - 1; j >= 0; j--) {
                                MolAtom molAtom1 = molAtomes.get(j);
                                MolBondInfo molBondInfo = molBondInfoxes.get(j);
                                MolBondInfo abbrevBond = null;
                                if (j < atomAbbrevAttachList.size()) {
                                    abbrevBond = atomAbbrevAttachList.get(j);
                                }

                                if ((abbrevBond == null) || (molBondInfo == null)) {
                                    continue;
                                }

                                int atom1Index = molAtoms.indexOf(currentMolAtom);
                                int atom2Index = molAtoms.indexOf(molAtom1);

                                int bondAtom1Index = abbrevBond.getAtom1Number();
                                int bondAtom2Index = abbrevBond.getAtom2Number();

                                // Example: a placeholder at molAtoms 4 with an outside bond 2–4,
                                // and an attachment atom at 7, gives the bond 2–7.
                                if (bondAtom1Index == atom1Index) {
                                    abbrevBond.setAtom1Number(atom2Index);
                                } else if (bondAtom2Index == atom1Index) {
                                    abbrevBond.setAtom2Number(atom2Index);
                                }

                                int addindex = molBondInfoList.indexOf(molBondInfo);
                                if (addindex != -1) {
                                    molBondInfoList.set(addindex, abbrevBond);
                                }

                                addindex = sgroupMolAtomList.indexOf(currentMolAtom);
                                if (addindex != -1) {
                                    sgroupMolAtomList.set(addindex, molAtom1);
                                }

                                executeReplacement(molAtom1, currentMolAtom, molBondInfo, sgroupMolAtomList);

                            }
                            // The placeholder slot is set to null rather than removed, so every
                            // other molAtoms index held by bond records stays valid.
                            molAtoms.set(molAtoms.indexOf(currentMolAtom), null);
                        } else {
                            // if no connecting line
                            molAtomMap.put(currentMolAtom, superatomSgroupInfo.getMolAtoms().get(0));
                            // Unmapped placeholders with no outside bonds are also nulled, after
                            // their mapping is recorded.
                            molAtoms.set(molAtoms.indexOf(currentMolAtom), null);
                        }

                    }
                }
            }
        }
    }

    private void executeReplacement(MolAtom molAtom2, MolAtom currentMolAtom, MolBondInfo molBondInfo, List<MolAtom> sgroupMolAtomList) {
        // Drops the far end of the record's original attachment bond. That atom is nulled in
        // molAtoms and removed from the record, the bond record is removed from molBondxes, and
        // the placeholder in the record's atom list is swapped for the attachment atom. If the
        // attachment atom is not at exactly one end of the bond, no atom is dropped.
        MolAtom re = null;

        int atom1Index = molBondInfo.getAtom1Number();
        int atom2Index = molBondInfo.getAtom2Number();
        int addIndex = molAtoms.indexOf(molAtom2);

        if ((atom1Index != addIndex) && (atom2Index == addIndex)) {
            re = molAtoms.get(atom1Index);
        }
        if ((atom1Index == addIndex) && (atom2Index != addIndex)) {
            re = molAtoms.get(atom2Index);
        }

        if (re != null) {
            molAtoms.set(molAtoms.indexOf(re), null);
        }

        if (sgroupMolAtomList.indexOf(currentMolAtom) != -1) {
            sgroupMolAtomList.set(sgroupMolAtomList.indexOf(currentMolAtom), molAtom2);
        }
        sgroupMolAtomList.remove(re);
        molBondxes.remove(molBondInfo);
    }

    private boolean isSuperatomSgroupNeedToProcess(MolAtom currentMolAtom) {
        // Only atoms whose type token was 272 count as placeholders.
        boolean result = false;

        Object temObject = objectManager.getValueByKey(currentMolAtom, "molatom_type_number_key");
        if (temObject == null) {
            return result;
        }
        Integer temInteger = (Integer) temObject;

        if (temInteger.intValue() == 272) {
            result = true;
        }

        return result;
    }

    /**
     * 解析R
     */
    protected final void parseRgroup() {
        // The id is always consumed but kept only when the current object is an R-group record.
        int rgroupId = parseByteTypeData();

        if (currentObjectType == 17) {
            ((RgroupInfo) currentObject).setRgroupId(rgroupId);
        }
    }

    private void parseRgroupLogic() {
        // Each entry holds an id, a range string, and rest-H and then-R bytes, the last two kept
        // as decimal strings. If R-group records exist, the matching one is updated and unmatched
        // ids are dropped. If none exist yet, entries are queued in orderRgroupInfoList for
        // processRlogic.
        int size = parseByteTypeData();
        for (int i = 0; i < size; i++) {
            int rgroupId = parseByteTypeData();
            String rangeString = parseStringData();
            String restHstring = String.valueOf(parseByteTypeData());
            String thenRstring = String.valueOf(parseByteTypeData());

            if (!rgroupxes.isEmpty()) {
                for (RgroupInfo rgroupInfo : rgroupxes) {
                    if (rgroupId == rgroupInfo.getRgroupId()) {
                        rgroupInfo.setThenRstr(thenRstring);
                        rgroupInfo.setRestHstr(restHstring);
                        rgroupInfo.setRange(rangeString);
                        break;
                    }
                }
            } else {
                RgroupInfo rgroupInfo = new RgroupInfo();
                rgroupInfo.setRgroupId(rgroupId);
                rgroupInfo.setThenRstr(thenRstring);
                rgroupInfo.setRestHstr(restHstring);
                rgroupInfo.setRange(rangeString);
                orderRgroupInfoList.add(rgroupInfo);
            }
        }
    }

    private boolean isExist(Map<MolAtom, ComponentHelp> componentHelpMap, MolAtom molAtom) {
        // True when any component built so far already holds the atom.
        boolean exist = false;
        for (ComponentHelp help : componentHelpMap.values()) {
            if (help.contains(molAtom)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * 将atom所在的分子进行划分
     * 
     * @param help
     * @param molAtom
     */
    private void separateSameComponentAtom(ComponentHelp help, MolAtom molAtom) {
        // Depth-first flood from the atom over its own bonds, plus every bond record that touches
        // it. Both ends of each bond are added, and the walk recurses into each newly added atom
        // other than the starting one.
        List<MolBond> molBonds = new ArrayList<MolBond>();
        for (int i = 0; i < molAtom.getBondCount(); i++) {
            molBonds.add(molAtom.getBond(i));
        }

        for (MolBondInfo molbondInfo : this.molBondxes) {
            MolBond molBond = molbondInfo.getMolBondByMolAtoms(molAtoms);
            if (molBond.getAtom1().equals(molAtom) || molBond.getAtom2().equals(molAtom)) {
                molBonds.add(molBond);
            }
        }

        if (molBonds != null) {
            int bonds = molBonds.size();
            for (int i = 0; i < bonds; i++) {
                MolBond bond = molBonds.get(i);
                for (int j = 0; j < 2; j++) {
                    MolAtom molAtom1 = null;
                    if (j == 0) {
                        molAtom1 = bond.getAtom1();
                    } else {
                        molAtom1 = bond.getAtom2();
                    }
                    if ((molAtom1 != null) && !help.contains(molAtom1)) {
                        help.addAtom(molAtom1);
                        if (molAtom1 != molAtom) {
                            separateSameComponentAtom(help, molAtom1);
                        }
                    }
                }
            }
        } else {
            help.addAtom(molAtom);
        }

    }

    /**
     * Set MolAtom valence property
     */
    private void setValence(int valence, MolAtom molAtom) {
        // 0 leaves the valence unset, 15 stores 0, and other values are stored as read.
        if (valence != 0) {
            if (valence == 15) {
                valence = 0;
            }
            molAtom.setValenceProp(valence);
        }
    }

    /**
     * Set MolAtom AtomMapping property
     */
    private void setAtomAtomMappingNumber(int atomMappingNumber, MolAtom molAtom) {
        // A mapping number of 0 leaves the atom unmapped.
        if (atomMappingNumber != 0) {
            molAtom.setAtomMap(atomMappingNumber);
        }
    }

    /**
     * Set R logic expressions for the rgroup
     * 
     * @param rgroupIndex the rgroup id
     * @param thenRstr the if-then rgroup
     * @param restH the rest H flag
     * @param range the range
     */
    private void setRlogic(RgMolecule molecule, int rgroupIndex, String thenRstr, String restH, String range) {
        // Packs the R-group logic into one int: the low 15 bits hold the id, bit 0x8000 plus the
        // then-R id shifted by 16 are set when one is given, and the sign bit holds rest H.
        // Example: id 1, then-R 2 and rest H 1 give 1, then 0x28001, then 0x80028001.
        int rbcsize = 0x7fff & rgroupIndex;

        int rlogic = rbcsize;

        int ifthen = -1;
        // A null then-R leaves ifthen at -1, so no if-then bits are set. A then-R of 0 still sets
        // 0x8000. A value that is not numeric throws.
        if (thenRstr != null) {
            try {
                int temIndex = Integer.parseInt(thenRstr);
                ifthen = temIndex;
            } catch (NumberFormatException e) {
                throw new RuntimeException("invalid thenR value");
            }
        }

        boolean hasH = false;

        // Rest H is on for on, true or 1. parseRgroupLogic supplies a decimal byte, so from there
        // only 1 turns it on.
        if ((restH != null) && (restH.equalsIgnoreCase("on") || restH.equals("1") || restH.equalsIgnoreCase("true"))) {
            hasH = true;
        }

        int resth = hasH ? Integer.MIN_VALUE : 0;
        rlogic |= resth;

        if (ifthen >= 0) {
            rlogic |= 0x8000 | ((ifthen & 0x7fff) << 16);
        }

        // The index comes from findRgroupIndex on the same 15-bit id, so processRlogic must have
        // added the R-group before this runs.
        int index = molecule.findRgroupIndex(rbcsize);
        molecule.setRlogic(index, rlogic);
        if (range != null) {
            molecule.setRlogicRange(index, range);
        }

    }

    private void processReactionLine(RxnMolecule reaction, ReactionArrowInfo reactionArrowInfo) {
        // Direction 1 keeps the arrow, and direction 2 reverses its points. Both give type 2 for
        // styles 15, 16 or 17 or a nonzero shaft space, and type 0 otherwise. Direction 3 gives
        // type 1, directions 4 and 5 give type 3, and any other direction leaves the type unset.
        int type = -1;
        int arrowDir = reactionArrowInfo.getArrowDir();
        int arrowStyle = reactionArrowInfo.getArrowStyle();
        if (arrowDir == 1) {
            if ((arrowStyle == 17) || (arrowStyle == 15) || (arrowStyle == 16) || (reactionArrowInfo.getArrowShaftSpace() != 0)) {
                type = 2;
            } else {
                type = 0;
            }
        } else if (arrowDir == 2) {
            // 反转箭头方向
            DPoint3 startPoint = reactionArrowInfo.getReactionArrowStartPoint();
            DPoint3 endPoint = reactionArrowInfo.getReactionArrowEndPoint();
            DPoint3[] reactionPoints = new DPoint3[2];
            reactionPoints[0] = endPoint;
            reactionPoints[1] = startPoint;
            reaction.setReactionArrow(reactionPoints);
            if ((arrowStyle == 17) || (arrowStyle == 15) || (arrowStyle == 16) || (reactionArrowInfo.getArrowShaftSpace() != 0)) {
                type = 2;
            } else {
                type = 0;
            }
        } else if (arrowDir == 3) {
            type = 1;
        } else if ((arrowDir == 4) || (arrowDir == 5)) {
            type = 3;
        }

        if (type != -1) {
            reaction.setReactionArrowType(type);
        }
    }

    /**
     * 处理分子键颜色和粗细
     */
    private void processBondThicknessAndColor(MDocument document, Molecule molecule) {
        // Groups bond records by thickness and colour; group i becomes bond set i + 1, with its
        // thickness and RGB in the document. setSeq is taken before grouping, because
        // separateBondsGroupForFont removes every record from the list it gets, and here that list
        // is the molBondxes field itself.
        int setSeq = SkcImportHelper.this.molBondxes.size();
        if ((SkcImportHelper.this.molBondxes != null) && (SkcImportHelper.this.molBondxes.size() > 0)) {
            List<List<MolBondInfo>> componentBonds = separateBondsGroupForFont(SkcImportHelper.this.molBondxes);
            for (int i = 0; i < componentBonds.size(); i++) {
                List<MolBondInfo> molBondList = componentBonds.get(i);
                if (i > setSeq) {
                    return;
                }

                for (MolBondInfo molBondInfo : molBondList) {
                    if (molBondInfo != null) {
                        double thickness = molBondInfo.getThicknuess();
                        Color color = molBondInfo.getColor();
                        MolBond molBond = molBondInfo.getMolBondByMolAtoms(SkcImportHelper.this.molAtoms);
                        if (molBond == null) {
                            continue;
                        }
                        // 处理交叉键
                        if (molBondInfo.isBondCrossed()) {
                            // A crossed bond is arranged only when its position in the graph union
                            // is above 0.
                            if (molecule.getGraphUnion().indexOf(molBond) > 0) {
                                MoleculeUtil.arrangeCrossingBonds(molBond, molecule, false);
                            }

                        }

                        molBond.setSetSeq(i + 1);

                        // A thickness of 0.064 or less leaves the set at the document default.
                        if (thickness > 0.064) {
                            document.setBondSetThickness(i + 1, thickness);
                        }
                        if (color != null) {
                            document.setBondSetRGB(i + 1, color.getRGB());
                        } else {
                            // A set without a colour gets RGB 0.
                            document.setBondSetRGB(i + 1, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 将粗细和颜色相同的键分为一组
     * 
     * @param sectionBonds 键集合
     * @return List<List<MolBondInfo>> 每组的键
     */
    private List<List<MolBondInfo>> separateBondsGroupForFont(List<MolBondInfo> sectionBonds) {
        // Greedy grouping. The first remaining record starts a group, and every later record that
        // isSameBond matches is moved into it. Matches are removed from the input list, and t
        // steps back after each removal so the next record is not skipped.
        List<List<MolBondInfo>> componentBonds = new ArrayList<List<MolBondInfo>>();
        int k = 0;
        while ((k < 63) && (sectionBonds != null) && (sectionBonds.size() > 0)) {
            List<MolBondInfo> molBondList1 = new ArrayList<MolBondInfo>();
            MolBondInfo temp1 = sectionBonds.get(0);
            molBondList1.add(temp1);

            componentBonds.add(molBondList1);
            sectionBonds.remove(0);
            for (int t = 0; t < sectionBonds.size(); t++) {
                MolBondInfo temp2 = sectionBonds.get(t);
                if ((temp2 != null) && isSameBond(temp1, temp2)) {
                    molBondList1.add(temp2);
                    sectionBonds.remove(t);
                    t -= 1;
                }
            }
            if (sectionBonds.size() == 0) {
                // 当键集合为空的时候,则结束循环
                break;
            } else if ((sectionBonds.size() != 0) && (k == 62)) {
                // 当到了第63组的时候,则将剩余的键均放入同一组
                for (MolBondInfo ioo : sectionBonds) {
                    List<MolBondInfo> componentMolBonds = componentBonds.get(62);
                    componentMolBonds.add(ioo);
                }
                break;
            }
        }
        return componentBonds;
    }

    /**
     * @return boolean 两个键的粗细和颜色是否相同
     */
    private boolean isSameBond(MolBondInfo molBond, MolBondInfo molbond2) {
        // Thickness matches when it is equal, or when both values are below 0.064, so 0.05 and
        // 0.03 share a group while 0.07 and 0.05 do not. Colours must both be null or be equal.
        boolean flag = false;
        if ((molBond != null) && (molbond2 != null)) {
            if ((molBond.getThicknuess() == molbond2.getThicknuess()) || ((molBond.getThicknuess() < 0.064) && (molbond2.getThicknuess() < 0.064))) {
                if ((molBond.getColor() != null) && (molbond2.getColor() != null)) {
                    if (molBond.getColor().equals(molbond2.getColor())) {
                        flag = true;
                    }
                } else {
                    if ((molBond.getColor() == null) && (molbond2.getColor() == null)) {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Process format for atom and supergroup
     */
    private void processFormatForAtomAndSupergroup(MDocument document, Molecule molecule) {
        // separate unique format
        ArrayList<MolAtom> molAtoms2 = new ArrayList<MolAtom>();
        // Groups atoms by font, style, size and colour; group i becomes atom set i + 1, with its
        // font and colour in the document. A copy is used because grouping removes entries. Null
        // slots in molAtoms form groups of their own and are skipped when the sets are assigned.
        molAtoms2.addAll(molAtoms);

        if ((molAtoms2 != null) && (molAtoms2.size() > 0)) {
            List<ArrayList<MolAtom>> groupList = seperateGroupForFormat(molAtoms2);
            int temCounts = groupList.size();
            for (int i = 0; i < temCounts; ++i) {
                ArrayList<MolAtom> groups = groupList.get(i);
                if (groups.isEmpty()) {
                    return;
                }
                if ((groups != null) && (groups.size() > 0)) {
                    for (MolAtom atom : groups) {
                        if (atom != null) {
                            atom.setSetSeq(i + 1);
                            setFormatOfChemObject(atom, document, i + 1);
                        }
                    }
                }
            }
        }
    }

    private void setFormatOfChemObject(MolAtom atom, MDocument document, int i) {
        // Missing values fall back to Arial, style 0, size 120 and RGB 0. Size is divided by ten
        // with integer division, so 120 gives 12 and 135 gives 13.
        String tempFontName = "";
        int tempFontStyle = 0;
        int tempFontSize = 0;
        Color tempColor = null;
        if (objectManager.getValueByKey(atom, "atom_font") == null) {
            tempFontName = "";
        } else {
            tempFontName = (String) objectManager.getValueByKey(atom, "atom_font");
        }

        if (objectManager.getValueByKey(atom, "atom_style") == null) {
            tempFontStyle = 0;
        } else {
            tempFontStyle = (Integer) (objectManager.getValueByKey(atom, "atom_style"));
        }

        if (objectManager.getValueByKey(atom, "atom_size") == null) {
            tempFontSize = 0;
        } else {
            tempFontSize = (Integer) (objectManager.getValueByKey(atom, "atom_size"));
        }

        if (objectManager.getValueByKey(atom, "atom_color") == null) {
            tempColor = null;
        } else {
            tempColor = (Color) objectManager.getValueByKey(atom, "atom_color");
        }

        // set default format if no format found
        if (tempFontName.equals("") || (tempFontName == "")) {
            tempFontName = "Arial";
        }

        if (tempFontSize == 0) {
            tempFontSize = 120;
        }

        document.setAtomSetFont(i, new MFont(tempFontName, tempFontStyle, (tempFontSize / 10)));
        if (tempColor != null) {
            document.setAtomSetRGB(i, tempColor.getRGB());
        } else {
            document.setAtomSetRGB(i, 0);
        }
    }

    /**
     * 将原子样式进行分开处理
     * 
     * @param sectionList 原子集合
     * @return List<ArrayList<MolAtom>> 每种原子样式
     */
    private List<ArrayList<MolAtom>> seperateGroupForFormat(ArrayList<MolAtom> sectionList) {
        // Same greedy scheme as separateBondsGroupForFont, using isSameFormat. Matches are removed
        // from the list passed in, which here is a copy.
        List<ArrayList<MolAtom>> groupList = new ArrayList<ArrayList<MolAtom>>();
        int k = 0;
        while ((k < 63) && (sectionList != null) && (sectionList.size() > 0)) {
            MolAtom temp1 = sectionList.get(0);
            ArrayList<MolAtom> groups = new ArrayList<MolAtom>();
            groupList.add(groups);
            groups.add(temp1);

            sectionList.remove(0);
            for (int t = 0; t < sectionList.size(); t++) {
                MolAtom temp2 = sectionList.get(t);
                if ((temp2 != null) && isSameFormat(temp1, temp2)) {
                    groups.add(temp2);
                    sectionList.remove(t);
                    t -= 1;
                }
            }
            if (sectionList.size() == 0) {
                // 当原子集合为空的时候,则结束循环
                break;
            } else if ((sectionList.size() != 0) && (k == 62)) {
                // 当到了第63组的时候,则将剩余的原子均放入同一组
                for (MolAtom atom : sectionList) {
                    ArrayList<MolAtom> group = groupList.get(62);
                    group.add(atom);
                }
                break;
            }
        }
        return groupList;
    }

    /**
     * 比较原子的字体,颜色,以及大小,完全相同则在同一组
     */
    private boolean isSameFormat(MolAtom temp1, MolAtom temp2) {
        // All four stored attributes must match, and an attribute counts as matched when both
        // atoms lack it.
        boolean flag = false;
        if ((temp1 != null) && (temp2 != null)) {
            if (checkMolAtomColor(temp1, temp2) && checkMolAtomFont(temp1, temp2)) {
                if (checkMolAtomStyle(temp1, temp2) && checkMolAtomStyle(temp1, temp2)) {
                    if (checkMolAtomSize(temp1, temp2)) {
                        flag = true;
                    }
                }
            }

        }
        return flag;
    }

    /**
     * Equal when both atoms store the same size or neither stores one. A value on only one side
     * fails.
     */
    private boolean checkMolAtomSize(MolAtom temp1, MolAtom temp2) {
        return ((objectManager.getValueByKey(temp1, "atom_size") != null) && objectManager.getValueByKey(temp1, "atom_size").equals(objectManager.getValueByKey(temp2, "atom_size"))) || ((objectManager.getValueByKey(temp1, "atom_size") == null) && (objectManager.getValueByKey(temp2, "atom_size") == null));
    }

    /**
     * Same rule as for size, applied to the stored style.
     */
    private boolean checkMolAtomStyle(MolAtom temp1, MolAtom temp2) {
        return ((objectManager.getValueByKey(temp1, "atom_style") != null) && objectManager.getValueByKey(temp1, "atom_style").equals(objectManager.getValueByKey(temp2, "atom_style"))) || ((objectManager.getValueByKey(temp1, "atom_style") == null) && (objectManager.getValueByKey(temp2, "atom_style") == null));
    }

    /**
     * Same rule, applied to the stored font name.
     */
    private boolean checkMolAtomFont(MolAtom temp1, MolAtom temp2) {
        return ((objectManager.getValueByKey(temp1, "atom_font") != null) && objectManager.getValueByKey(temp1, "atom_font").equals(objectManager.getValueByKey(temp2, "atom_font"))) || ((objectManager.getValueByKey(temp1, "atom_font") == null) && (objectManager.getValueByKey(temp2, "atom_font") == null));
    }

    /**
     * Same rule, applied to the stored colour from token 88.
     */
    private boolean checkMolAtomColor(MolAtom temp1, MolAtom temp2) {
        // 相同颜色的原子
        return ((objectManager.getValueByKey(temp1, "atom_color") != null) && (objectManager.getValueByKey(temp1, "atom_color").equals(objectManager.getValueByKey(temp2, "atom_color")))) || ((objectManager.getValueByKey(temp1, "atom_color") == null) && (objectManager.getValueByKey(temp2, "atom_color") == null));
    }

    private List<MBracket> getMrvBrackets(List<Coordinate> points1, List<Coordinate> points2, int width, int style, Color color) {
        // Builds one bracket for every two point pairs, rounding up, so three pairs give two
        // brackets. A full bracket at pair i uses list2[i], list1[i+1], list2[i+1] and list1[i]; a
        // final odd pair uses list2[i] and repeats list1[i] three times. points1 must be at least
        // as long as points2.
        List<MBracket> temMBrackets = new ArrayList<MBracket>();
        // 当前括号点的索引
        int index = 0;
        if (points2 != null) {
            int bracketsNumber = points2.size();
            int temNumber = bracketsNumber / 2 + bracketsNumber % 2;
            for (int i = 0; i < temNumber; i++) {
                MBracket mBracket = new MBracket();
                // Style 0 gives bracket type 1, and any other style gives type 0.
                int temStyle = style == 0 ? 1 : 0;
                mBracket.setType(temStyle);
                mBracket.setBracketOrientation(5);

                // 处理pen width
                double penWidth = width * 0.0035277777777777777;
                penWidth = MolBondInfo.round(penWidth, 2);
                if (penWidth > 0.064) {
                    mBracket.setThickness(penWidth);
                }
                mBracket.setLineColor(color);
                MPoint[] points = new MPoint[4];

                if ((i == (bracketsNumber / 2 + bracketsNumber % 2 - 1)) && (bracketsNumber % 2 != 0)) {
                    points[0] = new MPoint(Coordinate.getXOfMrv(points2.get(index).getX()), Coordinate.getYOfMrv(points2.get(index).getY()), 0);
                    points[1] = new MPoint(Coordinate.getXOfMrv(points1.get(index).getX()), Coordinate.getYOfMrv(points1.get(index).getY()), 0);
                    points[2] = new MPoint(Coordinate.getXOfMrv(points1.get(index).getX()), Coordinate.getYOfMrv(points1.get(index).getY()), 0);
                    points[3] = new MPoint(Coordinate.getXOfMrv(points1.get(index).getX()), Coordinate.getYOfMrv(points1.get(index).getY()), 0);
                } else {
                    points[0] = new MPoint(Coordinate.getXOfMrv(points2.get(index).getX()), Coordinate.getYOfMrv(points2.get(index).getY()), 0);
                    points[1] = new MPoint(Coordinate.getXOfMrv(points1.get(index + 1).getX()), Coordinate.getYOfMrv(points1.get(index + 1).getY()), 0);
                    points[2] = new MPoint(Coordinate.getXOfMrv(points2.get(index + 1).getX()), Coordinate.getYOfMrv(points2.get(index + 1).getY()), 0);
                    points[3] = new MPoint(Coordinate.getXOfMrv(points1.get(index).getX()), Coordinate.getYOfMrv(points1.get(index).getY()), 0);
                    index += 2;
                }

                mBracket.setPoints(points);
                temMBrackets.add(mBracket);
            }
        }
        return temMBrackets;
    }

    /**
     * 判断当前对象类型是否为MPolyline，是则确保其有对应的MPolylineInfo
     */
    private boolean isMPolyline(int utokenType) {
        // Besides answering the type test, creates the info record on first use, and callers look
        // the record up right after calling this. For the listed types, currentObject is cast to
        // MPolyline without a check.
        boolean result = false;
        switch (utokenType) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 24:
        case 25:
            result = true;
            MPolyline mPolyline = (MPolyline) currentObject;
            if (!mPolylineInfoMap.containsKey(mPolyline)) {
                mPolylineInfoMap.put(mPolyline, new MPolylineInfo());
            }
            break;
        default:
            break;
        }
        return result;
    }
}
