package beldetia.sss.search.bracket;

import beldetia.struc.Sgroup;

/**
 * Matching of the S-groups of mixtures: mixture, formulation and component brackets.
 */
public class MixtureSearchUtil {

    private MixtureSearchUtil() {
    }

    /**
     * A query mixture S-group matches a target S-group of the same type. An ordered query
     * component needs the target component of the same order number; a formulation with an
     * amount given in the query needs the same amount in the target.
     * @param qCom order number of the query component, -1 if none
     * @param tCom order number of the target component, -1 if none
     */
    public static boolean areMatching(Sgroup qSg, Sgroup tSg, int qCom, int tCom) {
        if (qSg.getType() != tSg.getType()) {
            return false;
        }
        if (qCom != -1 && qCom != tCom) {
            return false;
        }
        if (qSg.getType() == Sgroup.ST_FORMULATION) {
            String qAmount = qSg.getSubscript();
            if (qAmount != null && qAmount.trim().length() > 0) {
                String tAmount = tSg.getSubscript();
                return tAmount != null && qAmount.trim().equals(tAmount.trim());
            }
        }
        return true;
    }
}
