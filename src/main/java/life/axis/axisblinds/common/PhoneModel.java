/*
 * Turns a raw device name into a readable model label in two passes. ReturnGeneralModelTerm first
 * finds known model codes inside the name and folds whole families of them into one fixed key.
 * getDeviceModel then looks up that key, or the untouched name, in a switch of exact labels. A
 * name that no rule or case knows comes back unchanged, so callers always get some string. Both
 * methods are static and keep no state.
 */
package life.axis.axisblinds.common;

public class PhoneModel {

    /**
     * Checks the name for each code in turn and stops at the first hit, so the order decides
     * overlaps: any name containing "SM-T" becomes "Samsung SM-Tablet" before the later Samsung
     * rules are tried. Matching uses case-sensitive String.contains, so "vivo" and "blackberry"
     * only match in lower case. A null name throws NullPointerException on the first contains
     * call.
     */
    private static String ReturnGeneralModelTerm(String currDEVICE_NAME){
        // Starts as the input so that a name matching no rule is returned as is.
        String modeltemp = currDEVICE_NAME;
        if (modeltemp.contains("SM-N950")){
           modeltemp = "Samsung SM-N950";

        }else if (modeltemp.contains("SM-T")){
            modeltemp = "Samsung SM-Tablet";

        } else if (modeltemp.contains("SM-N960")){
            modeltemp = "Samsung SM-N960";

        }else if (modeltemp.contains("SM-N920")){
            modeltemp = "Samsung SM-N920";

        }else if (modeltemp.contains("SM-N910")){
            modeltemp = "Samsung SM-N910";

        }else if (modeltemp.contains("SM-J")){
            modeltemp = "Samsung SM-J";

        }else if (modeltemp.contains("SM-G965")){
            modeltemp = "Samsung SM-G965";

        }else if (modeltemp.contains("SM-G960")){
            modeltemp = "Samsung SM-G960";

        }else if (modeltemp.contains("SM-G955") || modeltemp.contains("SCV35")){
            modeltemp = "Samsung SM-G955";

        }else if (modeltemp.contains("SM-G950")){
            modeltemp = "Samsung SM-G950";

        }else if (modeltemp.contains("SM-G935")){
            modeltemp = "Samsung SM-G935";

        }else if (modeltemp.contains("SM-G930") || modeltemp.contains("SM-G819A")){
            modeltemp = "Samsung SM-G930";

        }else if (modeltemp.contains("SM-G928")){
            modeltemp = "Samsung SM-G928";

        }else if (modeltemp.contains("SM-G925")){
            modeltemp = "Samsung SM-G925";

        }else if (modeltemp.contains("SM-G920")){
            modeltemp = "Samsung SM-G920";

        }else if (modeltemp.contains("SM-G903")){
            modeltemp = "Samsung SM-G903";

        }else if (modeltemp.contains("SM-G900")){
            modeltemp = "Samsung SM-G900";

        }else if (modeltemp.contains("SM-G892")){
            modeltemp = "Samsung SM-G892";

        }else if (modeltemp.contains("SM-G570")){
            modeltemp = "Samsung SM-G570";

        }else if (modeltemp.contains("SM-A710")){
            modeltemp = "Samsung SM-A710";

        }else if (modeltemp.contains("SM-A530")){
            modeltemp = "Samsung SM-A530";

        }else if (modeltemp.contains("SM-A520")){
            modeltemp = "Samsung SM-A520";

        }else if (modeltemp.contains("LG-F800") || modeltemp.contains("LG-H910") || modeltemp.contains("LG-H918") || modeltemp.contains("LG-H990") || modeltemp.contains("LG-H99N") || modeltemp.contains("LG-LS997") || modeltemp.contains("LG-US996") || modeltemp.contains("LG-VS995")){
            modeltemp = "LGE LG-H990";

        }else if (modeltemp.contains("LG-H831")  || modeltemp.contains("LG-F700")){
            modeltemp = "LGE LG-H831";

        }else if(modeltemp.contains("BullittGroupLimited")){
            modeltemp = "CAT";
        }else if (modeltemp.contains("OPPO")){
            modeltemp = "OPPO";

        }else if (modeltemp.contains("vivo")){
            modeltemp = "VIVO";
       }else if (modeltemp.contains("HTC")){
            modeltemp = "HTC";

        }else if (modeltemp.contains("Sony SGP")){
            modeltemp = "Sony SGP";

        }else if (modeltemp.contains("blackberry")){

            modeltemp = "BlackBerry";

        }

        return modeltemp;

    }

    /**
     * Returns the display label: for example "samsung SM-G930F" folds to "Samsung SM-G930" and
     * then reads "Samsung Galaxy S7". Every case label is an exact, case-sensitive match. Names
     * the first pass leaves alone, such as "motorola XT1563", must therefore arrive spelled
     * exactly like the label to be renamed.
     */
    public static String getDeviceModel(String currDEVICE_NAME){

        String modeltemp = ReturnGeneralModelTerm(currDEVICE_NAME);

        // Leaves modeltemp untouched when no case matches, since there is no default branch.
        switch (modeltemp){

            case "Samsung SM-G570": modeltemp = "Samsung Galaxy J5";break;

            case "Samsung SM-J": modeltemp = "Samsung Galaxy J series(pro, prime)";break;

            case "Samsung SM-G900": modeltemp = "Samsung Galaxy S5";break;
            case "Samsung SM-G960": modeltemp = "Samsung Galaxy S9";break;

            case "Samsung SM-G965": modeltemp = "Samsung Galaxy S9 Plus";break;
            case "Samsung SM-G920": modeltemp = "Samsung Galaxy S6";break;
            case "Samsung SM-G925": modeltemp = "Samsung Galaxy S6 edge";break;
            case "Samsung SM-G928": modeltemp = "Samsung Galaxy S6 edge Plus";break;
            case "Samsung SM-G930": modeltemp = "Samsung Galaxy S7";break;
            case "Samsung SM-G935": modeltemp = "Samsung Galaxy S7 edge";break;
            case "Samsung SM-G950": modeltemp = "Samsung Galaxy S8";break;
            case "Samsung SM-G955": modeltemp = "Samsung Galaxy S8 Plus";break;
            case "Samsung SM-G892": modeltemp = "Samsung Galaxy S8 Active";break;
            case "Samsung SM-G903": modeltemp = "Samsung Galaxy neo";break;

            case "Samsung SM-N910": modeltemp = "Samsung Galaxy Note 4";break;
            case "Samsung SM-N920": modeltemp = "Samsung Galaxy Note 5";break;
            case "Samsung SM-N950": modeltemp = "Samsung Galaxy Note 8";break;
            case "Samsung SM-N960": modeltemp = "Samsung Galaxy Note 9";break;

            case "Samsung SM-T825": modeltemp = "Samsung Galaxy Tab S3";break;
            case "Samsung SM-A520": modeltemp = "Samsung Galaxy A5";break;
            case "Samsung SM-A530": modeltemp = "Samsung Galaxy A8";break;
            case "Samsung SM-A710": modeltemp = "Samsung Galaxy A7";break;
            // Brand keys from the first pass map to broad labels rather than to one model.
            case "CAT": modeltemp = "CAT phone model (S61,S41,S31)";break;

            case "HTC" : modeltemp = "HTC phone model (Nexus S9,htc10..)";break;
            case "OPPO" : modeltemp = "OPPO phone model";break;

            case "VIVO" : modeltemp = "VIVO phone model";break;
            case "BlackBerry": modeltemp = "BlackBerry phone model";break;
            // From here most labels are whole names the first pass never rewrites, so they only
            // match when the input equals them exactly, including brand prefix and spacing.
            case "HUAWEI LON-L29": modeltemp = "Huawei Mate 9 pro";break;
            case "HUAWEI HUAWEI SCL-L04": modeltemp = "Huawei Y6";break;
            case "LGE LG-H812": modeltemp = "LG G4";break;
            case "LGE LG-H831": modeltemp = "LG G5";break;
            case "LGE LG-H870": modeltemp = "LG G6";break;
            case "LGE LGLS992": modeltemp = "LG G5";break;
            case "LGE LG-H990": modeltemp = "LG V20";break;
            case "LGE LG-M250": modeltemp = "LG K10";break;
            case "LGE LG-K420": modeltemp = "LG K10";break;

            case "Amazon KFFOWI": modeltemp = "Amazon Kindle Fire 5th Gen";break;
            case "Amazon KFGIWI": modeltemp = "Amazon Kindle Fire HD 8 ";break;

            case "HUAWEI H60-l04": modeltemp = "Huawei Honor 6";break;
            case "HUAWEI STF-L09": modeltemp = "Huawei Honor 9";break;

            case "HUAWEI PRA-LX2": modeltemp = "Huawei Nova Lite PRA-LX2";break;

            case "LENOVO Lenovo K53a48": modeltemp = "Lenovo K6 Note";break;
            case "LENOVO Lenovo TB-X304F": modeltemp = " Lenovo Tab4 10";break;

            case "ZUK ZUK Z1": modeltemp = "Lenovo Zuk Z1";break;

            case "motorola XT1563": modeltemp = "Motorola Moto X Play";break;
            case "motorola XT1585": modeltemp = "Motorola Droid Turbo2";break;
            case "motorola XT1650": modeltemp = "Motorola Moto Z";break;
            case "OnePlus A0001": modeltemp = "One Plus 1";break;
            case "OnePlus ONEPLUS A5000": modeltemp = "One Plus 5";break;
            case "OnePlus ONEPLUS A5010": modeltemp = "One Plus 5T";break;
            case "OnePlus ONEPLUS A6003": modeltemp = "One Plus 6";break;

            // Catches every name that the "SM-T" rule folded, so any name containing "SM-T" gets
            // this one label.
            case "Samsung SM-Tablet": modeltemp = "Samsung Galaxy Tab (A,S2,S3,E)";break;

            case "motorola XT1706": modeltemp = "Motorola Moto E3";break;


            //LG V10
            case "LGE VS990": modeltemp = "LG V10";break;

            case "Sony SGP": modeltemp = "Sony Xperia Z Tablet series";break;

            case "asus ASUS_Z012DA": modeltemp = "Asus Zenfone 3";break;


            case "asus ASUS_Z011D": modeltemp = "Asus Zenfone 2";break;
            case "asus P024": modeltemp = "Asus ZenPad 8.0";break;

            case "Sony F8332": modeltemp = "Sony Xperia XZ";break;
            case "Sony F5321": modeltemp = "Sony Xperia X Compact";break;
            case "Sony G8142": modeltemp = "Sony Xperia XZ Premium";break;

            case "Sony G3223": modeltemp = "Sony Xperia XA1 Ultra";break;

            case "Samsung SCH-I545": modeltemp = "Samsung Galaxy S4";break;

            case "Sony F3311": modeltemp = "Sony Xperia E5";break;

        }

        // Either the mapped label or the first pass's result; never null for a non-null input.
        return modeltemp;

    }
}
