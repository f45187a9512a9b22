/*
 * Carries bond data read from SKC and maps it to and from Marvin bond flags and types. Instances
 * come only from createMolBond, which wraps a placeholder bond. The reader then sets atom indexes,
 * stereo, topology, reaction and type values through the setters. getMolBondByMolAtoms then writes
 * those values into the wrapped bond's flags and type and clones it onto the real atoms, caching
 * the result. The static helpers do the reverse mapping, from flags back to SKC codes.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * 化学键的相关信息的定义
 *
 */
public class MolBondInfo extends MolBond
{
    private static final long serialVersionUID = -2639220247814554297L;

    /**
     * Both cis/trans bits (0x40 and 0x80); getBondStereo maps this exact value back to
     * DOUBLE_CIS_OR_TRANS.
     */
    private static final int DOUBLE_CIS_OR_TRANS_MASK  =0x00C0;
    // order
    private static  final int SINGLE_UP = 1;
    private static  final int DOUBLE_CIS_OR_TRANS = 3;
    private static  final int SINGLE_UP_OR_DOWN = 4;
    private static  final int SINGLE_DOWN = 6;
    private static  final int ORDER_8 = 8;
    // Topology
    private static  final int TOPOLOGY_RING = 1;
    private static  final int TOPOLOGY_CHAIN = 2;
    // Reaction
    private static  final int  REACTION_CHANGE = 8; // CDX 8 for Change
    private static  final int  REACTION_NOT_CENTER = -1;
    private static  final int  REACTION_CENTER = 1;
    private static  final int  REACTION_MAKE_OR_BREAK = 4;
    private static  final int  REACTION_MAKE_AND_CHANGE = 12;

    /**
     * Indexes into the atom list passed to getMolBondByMolAtoms; they must be set to valid
     * positions before that call.
     */
    private int atom1Number = -1 ;
    private int atom2Number = -1;
    private MolBond molBond = null;
    private double thicknuess = 0.0;
    private boolean isBondCrossed = false;
    private int rxnCenter = 0;// reaction
    private int qtopo = 0; // topology
    private int stereoType = 0;
    /**
     * Integer.MAX_VALUE marks "no type set"; populateBondPropertesData then leaves the bond's type
     * alone.
     */
    private int type = Integer.MAX_VALUE;
    private boolean stereoCare= false;
    private Color color = null;

    /**
     * Built once by getMolBondByMolAtoms and returned unchanged on later calls.
     */
    private MolBond molBondInMolecule = null;
    // Marvin 基础线宽
    public static final double MRV_BASE_THICKNESS = 0.064;
    private boolean stereoBoldBondFlag = false;

    public void setStereoBoldBondFlag(boolean stereoBoldBondFlag) {
        this.stereoBoldBondFlag = stereoBoldBondFlag;
    }

    /**
     * Private, so createMolBond is the only way to obtain an instance; the wrapped bond is both
     * passed to the superclass and kept in molBond.
     */
    private MolBondInfo(MolBond mb) {
        super(mb);
        this.molBond = mb;
    }

    /**
     * Stores the order only in this wrapper; it reaches the real bond later through getMolBondType
     * in populateBondPropertesData.
     */
    @Override
    public void setType(int type) {
        this.type = type;
    }

    public void setRxnCenter(int rxnCenter) {
        this.rxnCenter = rxnCenter;
    }

    public void setQtopo(int qtopo) {
        this.qtopo = qtopo;
    }

    public void setStereoType(int stereoType) {
        this.stereoType = stereoType;
    }

    public void setStereoCare(boolean stereoCare) {
        this.stereoCare = stereoCare;
    }

    public int getAtom1Number() {
        return atom1Number;
    }

    public void setAtom1Number(int atom1Number) {
        this.atom1Number = atom1Number;
    }

    public int getAtom2Number() {
        return atom2Number;
    }

    public void setAtom2Number(int atom2Number) {
        this.atom2Number = atom2Number;
    }

    public MolBond getMolBond() {
        return molBond;
    }

    public void setMolBond(MolBond molBond) {
        this.molBond = molBond;
    }

    public Color getColor() {
        return color;
    }
    public void setColor(Color color) {
        this.color = color;
    }

    public double getThicknuess() {
        return thicknuess;
    }

    public void setThicknuess(double thicknuess) {
        this.thicknuess = thicknuess;
    }

    public boolean isBondCrossed() {
        return isBondCrossed;
    }

    public void setBondCrossed(boolean isBondCrossed) {
        this.isBondCrossed = isBondCrossed;
    }



    public MolBond getMolBondInMolecule() {
        return molBondInMolecule;
    }

    /**
     * 判断分子中的键是否为空，为空时根据给定原子列表创建
     * @param atoms 原子列表
     * @return molBondInMolecule
     */
    public MolBond getMolBondByMolAtoms(List<MolAtom> atoms) {
        // Later calls return the cached bond, so setter changes made after the first call have no
        // effect on it.
        if(this.molBondInMolecule==null){
            MolAtom atom1= atoms.get(atom1Number);
            MolAtom atom2=atoms.get(atom2Number);

            if(atom1!=null && atom2!=null) {

                // An untyped bond with stereo type 1 and the bold flag gets a fresh bond with a
                // fixed flag value instead of a clone.
                boolean flag = type == Integer.MAX_VALUE && stereoType==1 && stereoBoldBondFlag;
                if(flag){
                    molBondInMolecule =new MolBond(atom1,atom2,0x40000001);
                }else{
                    // This writes flags and type onto the wrapped molBond itself, before it is
                    // cloned, so the wrapped bond is changed as well.
                    populateBondPropertesData(molBond);
                    molBondInMolecule = molBond.cloneBond(atom1,atom2);
                }

            }
        }
        return this.molBondInMolecule;
    }
    /**
     *       processing stereo care 和 键的端点是环的描述
     * @param mb
     */
    private void populateBondPropertesData(MolBond mb) {
        // stereoCare to 512
        if(stereoCare){
            // The stereo-care case replaces all flags with 512, so stereo, topology and reaction
            // bits are not added.
            mb.setFlags(512);
        }else{
        // 化学式bond的参数设置
            int flags = mb.getFlags();
            flags = getMolBondFlag(flags);
            mb.setFlags(flags);
        }
        if(type!=Integer.MAX_VALUE){
            mb.setType(getMolBondType(type));
        }
    }
    /**
     * 将立体、拓扑及反应中心信息合并到给定的键标志中
     * @param flags
     * @return int
     */
    private int getMolBondFlag(int flags) {
        int result = flags;
        int stereoType = this.stereoType;
        int qtopo = this.qtopo;
        int reactionCenter = this.rxnCenter;
        // Example: stereoType 1, qtopo 1 and rxnCenter 1 on flags 0 give 0x10 | 0x400 | 0x1000 =
        // 0x1410.
        if(stereoType==SINGLE_UP){
            result = result | 0x10;
        }
        if(stereoType==SINGLE_DOWN){
            result = result | 0x20;
        }
        // Cis/Trans Mask || DOUBLE_CIS_OR_TRANS_MASK
        if(stereoType==DOUBLE_CIS_OR_TRANS){
            result = result | DOUBLE_CIS_OR_TRANS_MASK;
        }

        // SINGLE_UP_OR_DOWN
        if(stereoType==SINGLE_UP_OR_DOWN){
            result = result | 0x20 | 0x10;
        }
        // 化学式键的端点是环
        if(qtopo==TOPOLOGY_RING){
            result |= 0x400;
        }
        // 化学式键的端点是链
        if(qtopo==TOPOLOGY_CHAIN){
            result |= 0x800;
        }
        // 反应中心
        if(reactionCenter==REACTION_CENTER){
            result |= 0x1000;
        }
        if(reactionCenter==REACTION_CHANGE){
            result |= 0x3000;
        }
        if(reactionCenter==REACTION_MAKE_AND_CHANGE){
            result |= 0x4000;
        }
        if(reactionCenter==REACTION_MAKE_OR_BREAK){
            result |= 0x2000;
        }
        if(reactionCenter==REACTION_NOT_CENTER){
            result |= 0x5000;
        }
        // flags为"8"值------>设"0"
        if(flags==8){
            result = 0;
        }
        return result;
    }
    /**
     * 创建 MolBondInfo
     * @return MolBondInfo
     */
    public static final MolBondInfo createMolBond() {
        // Both atoms sit at the origin; the real atoms are attached later by cloneBond.
        MolBond b = new MolBond(new MolAtom(0.0,0.0), new MolAtom(0.0,0.0));
        return new MolBondInfo(b);
    }

    /**
     * Formats with at most the given number of fraction digits in US locale, so the decimal point
     * is '.', then parses the text back; for example, 0.0706 with 2 digits becomes 0.07.
     */
    public static double round(double base,int number) {
        NumberFormat formate = NumberFormat.getNumberInstance(Locale.US);
        formate.setMaximumFractionDigits(number);
        return Double.valueOf(formate.format(base));
    }
    /**
     * order 为 8 时返回 0，否则原样返回
     *
     * @param order ---->order
     * @return int 类型 order
     */
    public static int getMolBondType(int order){
        // Inverse of getBondOrder: order 8 maps to type 0, and every other value passes through.
        int type = order;
        if(order==ORDER_8){
            type = 0;
        }else{
            type = order;
        }
        return type;
    }
    /**
     * 由键标志（0x00f0 部分）获取立体类型
     * <BR>0x0030 --->>> SINGLE_UP_OR_DOWN：4
     * <BR>0x0010 --->>> SINGLE_UP：1
     * <BR>0x0020 --->>> SINGLE_DOWN：6
     * <BR>0x00C0 --->>> DOUBLE_CIS_OR_TRANS：3
     * @param flags
     * @return int
     */
    public static int getBondStereo(int flags) {
        int stereo = 0;
        // Only bits 0x10–0x80 are examined; 0x30 yields 4, and any combination not listed yields
        // 0.
        int flagsTemp = flags & 0xf0;
        if(flagsTemp == (0x10 | 0x20)){
            stereo = SINGLE_UP_OR_DOWN;
        }
        if(flagsTemp == 0x10 ){
            stereo = SINGLE_UP;
        }
        if(flagsTemp == 0x20 ){
            stereo = SINGLE_DOWN;
        }
        if(flagsTemp == DOUBLE_CIS_OR_TRANS_MASK ){
            stereo = DOUBLE_CIS_OR_TRANS;
        }
        return stereo;
    }
    /**
     * 键类型为 0 时返回 8，否则原样返回
     *
     * @param bondTyoe
     * @return int
     */
    public static int getBondOrder(int bondTyoe) {
        // Inverse of getMolBondType: type 0 maps to order 8.
        int keepA = bondTyoe;
        // Bond Type 0 --> 8
        if(bondTyoe == 0 ){
            keepA = ORDER_8;
        }
        return keepA;
    }
    /**
     * get topology
     * 化学式bond的端点是环或者是链的说明
     * @param flags
     * @return result
     */
    public static int getTopology(int flags){
        int result = 0;
        // Bond Ring
        if(0x400 == (flags & 0x400)){
            result = TOPOLOGY_RING;
        }
        // Bond chain
        if(0x800 == (flags & 0x800)){
            result = TOPOLOGY_CHAIN;
        }
        return result;
    }
    /**
     * 由键标志（0xf000 部分）获取SKC的反应状态
     * @param flags
     * @return int
     */
    public static int getSkcBondReactionStatus(int flags){
        // Reverses the reaction bits set in getMolBondFlag; for example, 0x3000 gives 8, and any
        // unlisted nibble gives 0.
        int typeFlag = flags & 0xf000;
        int type = 0;
        if(typeFlag == 0x2000 ){
            type = REACTION_MAKE_OR_BREAK;
        }
        if(typeFlag == 0x4000 ){
            type = REACTION_MAKE_AND_CHANGE;
        }
        if(typeFlag == 0x3000 ){
            type = REACTION_CHANGE;
        }
        if(typeFlag == 0x5000){
            type = REACTION_NOT_CENTER;
        }
        if(typeFlag == 0x1000){
            type = REACTION_CENTER;
        }
        return type;
    }
}
