/*
 * Holds only static final int, double and String constants for the SKC format code: stereo label
 * codes, names and symbols; arrow direction codes and drawing proportions; numeric property-type
 * codes; object-type and drawing-object codes; result codes; String keys for stored properties;
 * and font and text-alignment defaults. There are no fields with state and no methods, so nothing
 * depends on call order. The class is final but declares no constructor, so Java supplies a public
 * no-argument one. Several numeric constants share a value, so code that branches on these numbers
 * cannot tell such pairs apart.
 */
package beldetia.marvin.io.formats.skc.utils;

/**
 *
 * 常用常量及常数
 *
 */
public final class PropConstant
{
    //##describe 原子(立体信息前) 附加标注信息--ABS标注
    public static final int ATOM_STEREO_ABS_TYPE = 1;
    //##describe 原子(立体信息前) 附加标注信息--or标注
    public static final int ATOM_STEREO_OR_TYPE = 2;
    //##describe 原子(立体信息前) 附加标注信息--&标注
    public static final int ATOM_STEREO_AND_TYPE = 3;

    /**
     * The stereo Strings come in parallel sets: the type codes 1, 2 and 3, the names STEABS,
     * STEREL and STERAC, and the symbols abs, or and &, listed in the same ABS, OR, AND order, so
     * a new stereo kind needs an entry in each set.
     */
    public static final String ATOM_STEREO_SPLIT_KEY = "STER";

    public static final String ATOM_STEREO_PRE_NAME = "MDL_";

    public static final String ATOM_STEREO_ABS_NAME = "STEABS";

    public static final String ATOM_STEREO_OR_NAME = "STEREL";

    public static final String ATOM_STEREO_AND_NAME = "STERAC";

    public static final String ATOM_STEREO_ABS_SYMBOL = "abs";

    public static final String ATOM_STEREO_OR_SYMBOL = "or";

    public static final String ATOM_STEREO_AND_SYMBOL = "&";

    /**
     * Arrow direction codes run without gaps from 0 to 5, with 0 meaning no arrowhead.
     */
    public static final int SKC_LINE_WITHOUT_ARROW = 0;

    public static final int SKC_LINE_TOWARD_HEAD = 1;

    public static final int SKC_LINE_TOWARD_END = 2;

    public static final int SKC_LINE_TOWARD_BOTH = 3;

    public static final int SKC_LINE_EQUILIBRIUM_TOWARD_BOTH = 4;

    public static final int SKC_LINE_HALFE_QUILIBRIUM_TOWARD_BOTH = 5;

    /**
     * 255 is the largest value an unsigned byte can hold.
     */
    public static final int SKC_MAX_THICKNESS = 255;

    public static final int SKC_ROUND_RECTANGLE_PROPORTION = 288;

    /**
     * This proportion is a double, so expressions that use it are computed in floating point. The
     * int width proportion below gives truncating integer division when divided by another int.
     */
    public static final double SKC_ARROW_LENGTH_PROPORTION = 12.5;

    public static final int SKC_ARROW_WIDTH_PROPORTION = 10;

    public static final int SKC_DEFAULT_LINE_THICKNESS = 17;

    /**
     * FIRST and LAST bound the half-arrow range 10 to 14, which contains TYPE 11. The equilibrium
     * range that follows runs from 15 to 17, right after it with no overlap.
     */
    public static final int SKC_HALF_ARROW_FIRST = 10;

    public static final int SKC_HALF_ARROW_TYPE = 11;

    public static final int SKC_HALF_ARROW_LAST = 14;

    public static final int SKC_EQUILIBRIUM_ARROW_FIRST = 15;

    public static final int SKC_EQUILIBRIUM_ARROW_LAST = 17;

    /**
     * Property-type codes start here. They are not in numeric order, and code that switches on
     * them needs distinct values: two case labels with the same constant value do not compile.
     */
    public static final int SKC_PROP_TYPE_ABBREV_ATCH = 60;

    public static final int SKC_PROP_TYPE_ARC_ENDPTS = 16;

    public static final int SKC_PROP_TYPE_ARC_ROTATION = 260;

    public static final int SKC_PROP_TYPE_ARROW_DIRECTION = 56;

    public static final int SKC_PROP_TYPE_ARROW_SHAFT_SP = 230;

    public static final int SKC_PROP_TYPE_ARROW_SIZE = 229;

    public static final int SKC_PROP_TYPE_ARROW_STYLE = 57;

    public static final int SKC_PROP_TYPE_ARROW_TYPE = 220;

    /**
     * Written in hexadecimal, 0x60 is 96 in decimal; it must not be compared as if it were 60,
     * which is SKC_PROP_TYPE_SGROUP_HAS_ATTACH_POSITION's neighbour range and differs from it.
     */
    public static final int SKC_PROP_TYPE_ATOM_MAP_NUMBER = 0x60;

    public static final int SKC_PROP_TYPE_ATOM_MAPPED = 63;

    public static final int SKC_PROP_TYPE_ATOM_ALIAS = 25;

    public static final int SKC_PROP_TYPE_ATOM_ATTACH_FLAG = 224;

    public static final int SKC_PROP_TYPE_ATOM_REVERSE_FLAG = 235;

    public static final int SKC_PROP_TYPE_ATOM_CHARGE = 27;

    public static final int SKC_PROP_TYPE_ATOM_COORDINATE = 22;

    public static final int SKC_PROP_TYPE_ATOM_DISPLALY_FLAG = 37;

    public static final int SKC_PROP_TYPE_ATOM_GENERIC_WIDTH = 225;

    public static final int SKC_PROP_TYPE_ATOM_CHANGE_FLAG = 79;

    public static final int SKC_PROP_TYPE_ATOM_POSITION_FLAG = 66;

    public static final int SKC_PROP_TYPE_ATOM_HYDROGEN_FLAG = 34;

    public static final int SKC_PROP_TYPE_ATOM_HYDROGEN_COORDINATE = 38;

    public static final int SKC_PROP_TYPE_ATOM_HYDROGEN_DISPLAY = 98;

    public static final int SKC_PROP_TYPE_ATOM_LIST = 24;

    public static final int SKC_PROP_TYPE_ATOM_MARGIN_WIDTH = 208;

    public static final int SKC_PROP_TYPE_ATOM_ISOTOPE = 29;

    public static final int SKC_PROP_TYPE_ATOM_WITHOUT_COORDINATE = 62;

    public static final int SKC_PROP_TYPE_ATOM_NUMBER = 26;

    public static final int SKC_PROP_TYPE_ATOM_NUMBER_SIZE = 233;

    public static final int SKC_PROP_TYPE_ATOM_ORIGINAL_COORDINATES = 223;

    public static final int SKC_PROP_TYPE_ATOM_RADICAL = 28;

    public static final int SKC_PROP_TYPE_ATOM_QUERY_PROP_FLAG = 31;

    public static final int SKC_PROP_TYPE_ATOM_RGROUP_ATTACH_POSITION = 53;

    public static final int SKC_PROP_TYPE_ATOM_RGROUP_UNDER_PART = 257;

    public static final int SKC_PROP_TYPE_ATOM_RXN_STEREO = 80;

    public static final int SKC_PROP_TYPE_ATOM_STEREO_FLAG = 33;

    public static final int SKC_PROP_TYPE_ATOM_SUBSTCOUNT = 32;

    public static final int SKC_PROP_TYPE_ATOM_SYMBOL = 232;

    public static final int SKC_PROP_TYPE_ATOM_TABLE_FLAG = 91;

    public static final int SKC_PROP_TYPE_ATOM_TYPE = 23;

    public static final int SKC_PROP_TYPE_ATOM_UNSATURATED_FLAG = 35;

    public static final int SKC_PROP_TYPE_ATOM_VALENCE = 30;

    public static final int SKC_PROP_TYPE_ATOM_VALUE = 36;

    public static final int SKC_PROP_TYPE_ATOM_3DZ_VALUE = 78;

    /**
     * Shares the value 31 with SKC_PROP_TYPE_ATOM_QUERY_PROP_FLAG, so a lookup or switch on the
     * number 31 cannot tell the two apart.
     */
    public static final int SKC_PROP_TYPE_ATOM_RING_BONGD_COUNT = 31;

    public static final int SKC_PROP_TYPE_ATOM_SUPER_FLAG = 272;

    public static final int SKC_PROP_TYPE_START_FALG_VALUE = 19;

    public static final int SKC_PROP_TYPE_BOND_STEREO_FALG_VALUE = 82;

    public static final int SKC_PROP_TYPE_BOND_ATOM_LIST_FLAG = 39;

    public static final int SKC_PROP_TYPE_BOND_BOND_EXTRAT_FLAG = 207;

    public static final int SKC_PROP_TYPE_BOND_CROSSED = 81;

    public static final int SKC_PROP_TYPE_BOND_INNER_FLAG = 46;

    public static final int SKC_PROP_TYPE_BOND_GENERIC_LENGTH = 47;

    public static final int SKC_PROP_TYPE_BOND_GERERIC_DISTANCE = 206;

    public static final int SKC_PROP_TYPE_BOND_TOPOLOGY_FLAG = 43;

    public static final int SKC_PROP_TYPE_BOND_REACTION_CENTER = 44;

    public static final int SKC_PROP_TYPE_BOND_STEREO_CARE = 45;

    public static final int SKC_PROP_TYPE_BOND_STEREO_TYPE = 41;

    public static final int SKC_PROP_TYPE_BOND_TOPOLOGY = 42;

    public static final int SKC_PROP_TYPE_BOND_TYPE = 40;

    public static final int SKC_PROP_TYPE_CIRCLE_ARC_POINT_FLAG = 205;

    public static final int SKC_PROP_TYPE_COMMENTS = 65;

    public static final int SKC_PROP_TYPE_DATA_SGROUP_TYPE_FLAG = 253;

    public static final int SKC_PROP_TYPE_DATA_SGROUP_ALIGN_POSITION = 255;

    public static final int SKC_PROP_TYPE_DATA_SGROUP_UNIT_FLAG = 254;

    public static final int SKC_PROP_TYPE_END_SKETCH = 20;

    public static final int SKC_PROP_TYPE_GENERIC_COLOR = 89;

    public static final int SKC_PROP_TYPE_GENERIC_STYLE_FLAG = 9;

    public static final int SKC_PROP_TYPE_FONT_SIZE = 11;

    public static final int SKC_PROP_TYPE_REACTION_PLUS = 21;

    public static final int SKC_PROP_TYPE_COMMON_FLAG = 58;

    /**
     * Shares the value 59 with SKC_PROP_TYPE_SGROUP_STEP, so the number alone cannot tell the two
     * apart.
     */
    public static final int SKC_PROP_TYPE_STRUCT_TYPE_FLAG = 59;

    public static final int SKC_PROP_TYPE_SHORT_VALUE_LIST_FLAG = 250;

    public static final int SKC_PROP_TYPE_BASE_SHORT_VALUES_FLAG = 251;

    public static final int SKC_PROP_TYPE_DATA_SGROUP_NAME_FLAG = 252;

    public static final int SKC_PROP_TYPE_FEATURE_VALUE_FLAG = 3;

    public static final int SKC_PROP_TYPE_FEATURE_POSITION_FLAG = 13;

    public static final int SKC_PROP_TYPE_PARENT_FLAG = 12;

    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_COLOR = 7;

    public static final int SKC_PROP_TYPE_COMMON_COLOR = 88;

    public static final int SKC_PROP_TYPE_COMMON_STYLE = 6;

    public static final int SKC_PROP_TYPE_GENERIC_STYLE_VALUE_FALG = 84;

    public static final int SKC_PROP_TYPE_COMMON_WIDTH_FLAG = 5;

    public static final int SKC_PROP_TYPE_COMMON_WIDTH_SYMBOL = 231;

    public static final int SKC_PROP_TYPE_POLY_POINTS = 17;

    public static final int SKC_PROP_TYPE_RGROUP_NO = 49;

    public static final int SKC_PROP_TYPE_RLOGIC = 50;

    public static final int SKC_PROP_TYPE_ROUNDERECT_CURVE = 15;

    public static final int SKC_PROP_TYPE_ROUNDERECT_ROTATION = 262;

    public static final int SKC_PROP_TYPE_REACTION_ATTACH_POINT = 48;

    public static final int SKC_PROP_TYPE_SGROUP_ATTACH_FLAG = 51;

    public static final int SKC_PROP_TYPE_SGROUP_TAG_VALUE = 55;

    /**
     * Same value, 59, as SKC_PROP_TYPE_STRUCT_TYPE_FLAG.
     */
    public static final int SKC_PROP_TYPE_SGROUP_STEP = 59;

    public static final int SKC_PROP_TYPE_SGROUP_HAS_ATTACH_POSITION = 61;

    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_LENGTH = 226;

    public static final int SKC_PROP_TYPE_SGROUP_BRACKETS = 242;

    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_STYLE = 247;

    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_WIDTH = 249;

    /**
     * A default width value rather than a property code. It equals SKC_DEFAULT_LINE_THICKNESS, 17.
     */
    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_WIDTH_DEFAULT_VALUE = 17;

    public static final int SKC_PROP_TYPE_SGROUP_COM_ORDER_FLAG = 245;

    public static final int SKC_PROP_TYPE_SGROUP_CONNECTIVITY = 241;

    public static final int SKC_PROP_TYPE_SGROUP_SUPER_NAME = 52;

    public static final int SKC_PROP_TYPE_SGROUP_NEST_LEVEL = 256;

    public static final int SKC_PROP_TYPE_SGROUP_GENERIC_ATTACH_POINT = 164;

    public static final int SKC_PROP_TYPE_SGROUP_LINK_NODE_MAX_VALUE_FLAG = 244;

    public static final int SKC_PROP_TYPE_SGROUP_SRU_LABEL_FLAG = 248;

    public static final int SKC_PROP_TYPE_SGROUP_TYPE = 54;

    public static final int SKC_PROP_TYPE_FEATURE_COMMON_USE_FLAG = 90;

    public static final int SKC_PROP_TYPE_FEATURE_GENERIC_USE_FLAG = 97;

    public static final int SKC_PROP_TYPE_VERSION = 1;

    public static final int SKC_PROP_TYPE_SPECIAL_FLAG = 8;

    public static final int SKC_PROP_TYPE_START_VALUES = 2;

    public static final int SKC_PROP_TYPE_CIRCLE_OR_ARC_FLAG = 243;

    /**
     * Each SKC_OBJ_TYPE_ constant has the same value as its SKC_ counterpart below, and
     * RGROUP_LOGIC matches SKC_RLOGIC at 20, so a value from either set can be compared with the
     * other.
     */
    public static final int SKC_OBJ_TYPE_RECTANGLE = 2;

    public static final int SKC_OBJ_TYPE_ROUNDED_RECTANGLE = 3;

    public static final int SKC_OBJ_TYPE_ELLIPSE = 6;

    public static final int SKC_OBJ_TYPE_TEXT = 9;

    public static final int SKC_OBJ_TYPE_MOL = 12;

    public static final int SKC_OBJ_TYPE_RXN_ARROW = 14;

    public static final int SKC_OBJ_TYPE_RGROUP_ID = 17;

    public static final int SKC_OBJ_TYPE_RGROUP_LOGIC = 20;

    public static final int SKC_OBJ_TYPE_BOND = 32;

    public static final int SKC_OBJ_TYPE_SGROUP = 34;

    /**
     * Declared after SGROUP, yet 33 is lower than SGROUP's 34, matching SKC_ATOM.
     */
    public static final int SKC_OBJ_TYPE_ATOM = 33;

    /**
     * Drawing-object codes. Values are unique within this list except for the block codes further
     * down.
     */
    public static final int SKC_RECTANGLE = 2;

    public static final int SKC_ROUNDED_RECTANGLE = 3;

    public static final int SKC_LINE = 4;

    public static final int SKC_POLYGON = 5;

    public static final int SKC_ELLIPSE = 6;

    public static final int SKC_SPLINE = 8;

    public static final int SKC_TEXT = 9;

    public static final int SKC_MOL = 12;

    public static final int SKC_RXN_ARROW = 14;

    public static final int SKC_RGROUP_ID = 17;

    public static final int SKC_CHIRAL = 19;

    public static final int SKC_RLOGIC = 20;

    public static final int SKC_BRACKET_RECTANGLE = 21;

    public static final int SKC_CIRCLE_ARC = 24;

    public static final int SKC_SMOOTH_SPLINE = 25;

    public static final int SKC_BOND = 32;

    public static final int SKC_ATOM = 33;

    public static final int SKC_SGROUP = 34;

    public static final int SKC_DATA_SGROUP = 35;

    /**
     * The block codes are 15, 16 and 17; SKC_OPEN_BLOCK's 17 equals SKC_RGROUP_ID, so these two
     * can only be told apart by context.
     */
    public static final int SKC_BLOCK = 15;

    public static final int SKC_FILLED_BLOCK = 16;

    public static final int SKC_OPEN_BLOCK = 17;

    /**
     * SKC_SUCCESS is 0 and the failure codes -1, -3 and -4 are all negative, so a sign test
     * separates every failure from success; -2 has no constant here.
     */
    public static final int SKC_EMPTY_DATA = -3;

    public static final int SKC_FAIL = -1;

    public static final int SKC_SUCCESS = 0;

    public static final int SKC_UNSUPPORTED_FEATURES = -4;

    /**
     * 表示需要处理的附加sgroup属性(原子部分)
     */
    public static final String SKC_NEED_PROCESS_SGROUP_ATOM_ATTACH = "skc_need_process_sgroup_atom_attach";

    /**
     * 表示需要处理的附加sgroup属性(键部分)
     */
    public static final String SKC_NEED_PROCESS_SGROUP_BOND_ATTACH = "skc_need_process_sgroup_bond_attach";

    /**
     * 表示需要处理的具有对应分子原子的sgroup属性
     */
    public static final String SKC_NEED_PROCESS_SGROUP_CORRES_ATTACH = "skc_need_process_sgroup_corres_attach";

    /**
     * 表示需要处理的具有对应分子键的sgroup属性
     */
    public static final String SKC_NEED_PROCESS_SGROUP_CORRES_ATTACH_BOND = "skc_need_process_sgroup_corres_attach_bond";

    /**
     * 表示需要处理的附加缩写属性(原子部分)
     */
    public static final String SKC_NEED_PROCESS_ATOM_ABBREV_ATTACH = "skc_need_process_atom_abbrev_attach";

    /**
     * 表示需要处理的加载后合并基本对象
     */
    public static final String SKC_NEED_PROCESS_BASIS_OBJS = "skc_need_process_basis_objs";

    /**
     * The skc_need_process_ keys are the constant names in lower case. Each key string must stay
     * distinct, since two equal strings would refer to one and the same stored entry.
     */
    public static final String SKC_NEED_PROCESS_CHILD = "skc_need_process_child";

    /**
     * 表示需要处理合并的基本对象个数属性
     */
    public static final String SKC_NEED_PROCESS_BASIS_OBJS_NUM = "skc_need_process_basis_objs_num";

    /**
     * 表示需要处理的sgroup关心原子的信息
     */
    public static final String SKC_NEED_PROCESS_SGROUP_PNTS_ATTACH = "skc_need_process_sgroup_pnts_attach";

    /**
     * 群组官能的临时倍数值key
     */
    public static final String MULTIPLE_GROUP_MULTIPLIER = "multiple_group_multiplier";

    /**
     * Atom display keys without the skc_ prefix used by most other keys here.
     */
    public static final String ATOM_COLOR = "atom_color";

    public static final String ATOM_FONT = "atom_font";

    public static final String ATOM_SIZE = "atom_size";

    public static final String ATOM_STYLE = "atom_style";
    /**
     * 原子类型编号名称key
     */
    public static final String MOLATOM_TYPE_NUMBER_KEY = "molatom_type_number_key";

    /**
     * Sgroup的中括号的笔宽key
     */
    public static final String BRACKET_PEN_WIDTH_KEY = "skc_sgroup_bracket_pen_width_key";

    /**
     * 官能团的样式
     */
    public static final String SKC_SGROUP_BRACKET_STYLE_KEY = "skc_sgroup_bracket_style_key";

    /**
     * 官能团的括号颜色
     */
    public static final String SKC_SGROUP_BRACKET_COLOR_KEY = "skc_sgroup_bracket_color_key";

    /**
     * 官能团关联的连接基团类型
     */
    public static final String SKC_SGROUP_LINKNODE_TYPE = "LINKNODE";

    /**
     * 官能团重复最大值name
     */
    public static final String SKC_SGROUP_LINKNODE_MAXREPETITION_KEY = "skc_sgroup_link_node_max_value_key";

    /**
     * 官能团关联的连接基团类型值
     */
    public static final int SKC_SGROUP_LINKNODE_TYPE_VALUE = 1000;

    /**
     * 超原子类型
     */
    public static final String SKC_SGROUP_SUPERATOM_TYPE = "SUP";

    /**
     * Sgroup属于超原子是否伸展标识key
     */
    public static final String SKC_SGROUP_SUPERATOM_EXPANDED_FLAG_KEY = "skc_sgroup_expanded_flag_key";

    /**
     * Sgroup属于超原子没有伸展时关联原子key
     */
    public static final String SKC_SGROUP_SUPERATOM_UNUSEDMOLATOM_KEY = "skc_sgroup_superatom_unusedmolatom_key";

    /**
     * Sgroup属于SRU Label
     */
    public static final String SKC_SGROUP_SUR_LABLE_KEY = "skc_sgroup_sur_lable_key";

    /**
     * 官能团点的BracketPoint3d List 1
     */
    public static final String SKC_SGROUP_BRACKET_POINT3D_LIST1_KEY = "skc_sgroup_bracket_point3d_list1_key";

    /**
     * 官能团点的BracketPoint3d List 2
     */
    public static final String SKC_SGROUP_BRACKET_POINT3D_LIST2_KEY = "skc_sgroup_bracket_point3d_list2_key";

    /**
     * Differs from BRACKET_PEN_WIDTH_KEY only by the word pen, so the two name separate entries.
     */
    public static final String SKC_SGROUP_BRACKET_WIDTH_KEY = "skc_sgroup_bracket_width_key";

    /**
     * skc中线宽模数
     */
    public static final double THICKNESS_MODULUS = 0.0035277777777777777;

    /**
     * Lower-case connectivity codes; String.equals is case-sensitive, so HT does not match ht.
     */
    public static final String SKC_SGROUP_CONNECTIVITY_HT = "ht";

    public static final String SKC_SGROUP_CONNECTIVITY_HH = "hh";

    public static final String SKC_SGROUP_CONNECTIVITY_EU = "eu";

    public static final String SKC_DEFAULT_FONT_NAME = "Arial";

    /**
     * Divided by FACTOR_DOUBLE_TEN, this default gives a size of 9.0.
     */
    public static final int SKC_DEFAULT_FONT_DECIPOINT_SIZE = 90;

    /**
     * Text alignment codes are 2, 3 and 4; no alignment constant here uses 0 or 1.
     */
    public static final int TEXT_CENTER = 2;

    public static final int TEXT_LEFT = 3;

    public static final int TEXT_RIGHT = 4;

    /**
     * Upper bound for font sizes, compared in the same units as the 9.0 obtained from the default
     * decipoint size.
     */
    public static final int MAX_FONT_SIZE = 72;

    /**
     * A double so that division by it stays in floating point: 95 / 10.0 is 9.5, while 95 / 10
     * would truncate to 9.
     */
    public static final double FACTOR_DOUBLE_TEN = 10.0;

    /**
     * Float one, for float arithmetic where a double literal would widen the expression to double.
     */
    public static final float FACTOR_FLOAT_ONE = 1.0f;

}
