/*
 * Keeps two lookup tables used while reading: a two-level cache of temporary values keyed by any
 * object and then a string, and a map from an atom to its replacing SgroupInfo. Lookups return
 * null when an entry is absent.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;

import java.util.Hashtable;
import java.util.Map;

/**
 *
 * object manager
 *
 */
public class ObjectManager
{

    private Hashtable<MolAtom, SgroupInfo> atomSupMap = new Hashtable<MolAtom, SgroupInfo>();
    /**
     * Outer key is any object, inner key a name; inner maps are created on first insert.
     */
    private Hashtable<Object,Map<String,Object>> cacheTempValueMap = new Hashtable<>();

    public void addKeyAndValue(Object outsideKey,String insideKey,Object data){
        // Hashtable rejects null keys and values, so calls with any null argument are silently
        // dropped.
        if (outsideKey == null || insideKey == null ||data ==null) {
            return;
        }
        // A second value under the same outer and inner key replaces the first.
        if(cacheTempValueMap.containsKey(outsideKey)){
            cacheTempValueMap.get(outsideKey).put(insideKey,data);
        }else{
            Map<String,Object> tempMap = new Hashtable<>();
            tempMap.put(insideKey, data);
            cacheTempValueMap.put(outsideKey, tempMap);
        }

    }

    public Object getValueByKey(Object outsideKey,String insideKey){
        Object data = null;
        if (outsideKey != null && insideKey != null && cacheTempValueMap.containsKey(outsideKey)) {
            Map<String,Object> insideObjMap =cacheTempValueMap.get(outsideKey);
            if(insideObjMap.containsKey(insideKey)){
                data = insideObjMap.get(insideKey);
            }
        }
        return data;

    }
    public void removeValueByOutsideKeyAndInsideKey(Object outsideKey, Object insideKey){
        if (outsideKey != null && insideKey != null &&cacheTempValueMap.containsKey(outsideKey)) {
            // Only the inner entry is removed; the inner map stays in the cache even when it
            // becomes empty.
            cacheTempValueMap.get(outsideKey).remove(insideKey);
        }
    }
    //根据单独的Atom创建替换的group
    public void createRelationOfMolAtomAndSupSgroup(MolAtom atom, SgroupInfo sgroup) {

        if (null != atom && null != sgroup) {

            // A later sgroup for an equal atom replaces the earlier one.
            atomSupMap.put(atom, sgroup);
        }

    }

    //通过单独的Atom获取替换的group
    public SgroupInfo getSupSgroupByMolAtom(MolAtom molAtom) {
        SgroupInfo sgroup = null;

        if (null != molAtom) {
            if (atomSupMap.containsKey(molAtom)) {
                sgroup = atomSupMap.get(molAtom);
            }
        }
        return sgroup;
    }
}
