/*
 * Reads the ro.car.customid system property once, when the class is initialized, and offers one
 * boolean check per known id, each an exact, case-sensitive string match against the cached value.
 * The nested ProjectDefine does the same for persist.car.projectid and adds one check that accepts
 * any of its three ids. Because both values sit in static final fields, a property changed later
 * is not seen until the process restarts.
 */
package android.car.define;

import android.os.SystemProperties;

public class CustomDefine {
    public static final String CUSTOM_DEFAULT = "";

    public static final String CUSTOM_HTS = "hts";
    public static final String CUSTOM_KSD = "ksd";

    public static final String CUSTOM_KAI_YUE = "kaiyue";

    public static final String CUSTOM_MING_DAO = "mingdao";

    public static final String CUSTOM_LU_CHANG = "luchang";

    public static final String CUSTOM_KXW = "kaixinwei";

    public static final String CUSTOM_DE_ZHONG = "de_zhong";

    public static final String CUSTOM_MAI_SI_NUO = "mai_si_nuo";

    public static final String CUSTOM_PU_CHENG = "pucheng";

    public static final String CUSTOM_HAO_GU = "hao_gu";

    public static final String CUSTOM_CUSP = "cusp";

    public static final String CUSTOM_XIN_RUI_CHANG = "xin_rui_chang";

    public static final String CUSTOM_FEIYIN = "feiyin";

    /**
     * SystemProperties.get returns CUSTOM_DEFAULT when the property is unset, so this field is
     * never null and the equals calls below cannot throw.
     */
    public static final String CURRENT_CUSTOM_ID = SystemProperties.get("ro.car.customid", CUSTOM_DEFAULT);

    public static boolean isDefault() {
        return CUSTOM_DEFAULT.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isHts() {
        // The id constants are all distinct, so at most one of isDefault through isFeiYin is true
        // for a given device; an id matching none of them leaves all of them false.
        return CUSTOM_HTS.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isKsd() {
        return CUSTOM_KSD.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isKaiYue() {
        return CUSTOM_KAI_YUE.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isMingDao() {
        return CUSTOM_MING_DAO.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isLuChang() {
        return CUSTOM_LU_CHANG.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isKXW() {
        return CUSTOM_KXW.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isDeZhong() {
        return CUSTOM_DE_ZHONG.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isMaiSiNuo() {
        return CUSTOM_MAI_SI_NUO.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isPuCheng() {
        return CUSTOM_PU_CHENG.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isHaoGu() {
        return CUSTOM_HAO_GU.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isCusp() {
        return CUSTOM_CUSP.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isXinRuiChang() {
        return CUSTOM_XIN_RUI_CHANG.equals(CURRENT_CUSTOM_ID);
    }

    public static boolean isFeiYin() {
        return CUSTOM_FEIYIN.equals(CURRENT_CUSTOM_ID);
    }

    public static class ProjectDefine {
        public static final String PROJECT_DEFAULT  = "";

        public static final String PROJECT_LC_QJ = "lc_qijun";
        public static final String PROJECT_LC_JUKE = "lc_juke";
        public static final String PROJECT_LC_DUSTER = "lc_duster";

        /**
         * Read separately from CURRENT_CUSTOM_ID and falls back to PROJECT_DEFAULT when unset, so
         * the project checks do not depend on which custom id is active.
         */
        public static final String CURRENT_PROJECT_ID = SystemProperties.get("persist.car.projectid", PROJECT_DEFAULT);

        public static boolean isLCSubProject() {
            // True exactly when one of isLCQiJun, isLCJuke or isLCDuster is true; for example an
            // id of lc_juke makes both this and isLCJuke return true.
            return PROJECT_LC_QJ.equals(CURRENT_PROJECT_ID) ||
                    PROJECT_LC_JUKE.equals(CURRENT_PROJECT_ID) ||
                    PROJECT_LC_DUSTER.equals(CURRENT_PROJECT_ID);
        }

        public static boolean isLCQiJun() {
            return PROJECT_LC_QJ.equals(CURRENT_PROJECT_ID);
        }

        public static boolean isLCJuke() {
            return PROJECT_LC_JUKE.equals(CURRENT_PROJECT_ID);
        }

        public static boolean isLCDuster() {
            return PROJECT_LC_DUSTER.equals(CURRENT_PROJECT_ID);
        }
    }
}
