/*
 * Reads a device's counters over SNMP and turns them into one named set of counter properties.
 * processDefault first asks for five fixed scalar OIDs. It then walks a pair of table columns in
 * which each row's type value picks, through the map built by makeTypeValueMap, the name under
 * which that row's counter value is stored. Every value goes into one map, after which fixed
 * output keys are filled by the getPriorValue overloads: some take the first Integer found along a
 * list of source keys, others sum a group of keys. The map is returned inside a
 * ParamControllerResult as one ManagedProperty, or the result carries an error when reading the
 * response fails.
 */
package jp.co.velralio.xgp.rncj.extension.im.snmp.controller;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * 全カウンター値を取得するパラメータコントローラ。
 */
public class AllCountersParamController extends ParamController {
    /** OID：マーカ累計カウント */
    private static final String OID_PRT_MARKER_LIFE_COUNT =
"1.3.6.1.2.1.43.10.2.1.4.1";
    
    /** OID：総カウンター */
    private static final String OID_COUNTER_TOTAL =
"1.3.6.1.4.1.367.3.2.1.2.19.1";
    /** OID：プリンタカウンター */
    private static final String OID_COUNTER_PRINTER =
"1.3.6.1.4.1.367.3.2.1.2.19.2";
    /** OID：Faxカウンター */
    private static final String OID_COUNTER_FAX =
"1.3.6.1.4.1.367.3.2.1.2.19.3";
    /** OID：コピーカウンター */
    private static final String OID_COUNTER_COPIER =
"1.3.6.1.4.1.367.3.2.1.2.19.4";
    /** OID：カウンタータイプ */
    private static final String OID_COUNTER_TYPE =
"1.3.6.1.4.1.367.3.2.1.2.19.5.1.2";
    /** OID：カウンター値 */
    private static final String OID_COUNTER_VALUE =
"1.3.6.1.4.1.367.3.2.1.2.19.5.1.9";
    
    /** UtilizedSnmp */
    private final UtilizedSnmp utilizedSnmp;

    /** ロガー */
    private static RNCLogger logger =
            RNCLoggerFactory.getLogger(AllCountersParamController.class,
                    "rncj_extension_im"); //$NON-NLS-1$

    /**
     * コンストラクタ。
     * @throws SnmpNetworkException SNMP通信に関わる未定義の例外が発生した場合。
     */
    public AllCountersParamController() throws SnmpNetworkException {
        super();
        if (logger.isTraceEnabled()) {
            logger.trace("[start] AllCountersParamController()"); //$NON-NLS-1$
        }
        // The instance from the factory is kept in a final field and used for both requests in
        // processDefault; if the factory call throws SnmpNetworkException the constructor fails
        // and no controller is created.
        this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
        if (logger.isTraceEnabled()) {
            logger.trace("[end] AllCountersParamController()"); //$NON-NLS-1$
        }
    }

    @Override
    public ParamControllerResult processDefault(SnmpProtocolOption option,
            TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo,
            Object optionalInfo) throws SnmpNetworkException,
            NotEncryptedException {
        if (logger.isTraceEnabled()) {
            logger.trace(
        "[start] processDefault(SnmpProtocolOption, TargetDeviceInfo," //$NON-NLS-1$
        + " ParamInfo, Object): <option>="  //$NON-NLS-1$
                    + option + ", <targetDeviceInfo>=" //$NON-NLS-1$
                    + targetDeviceInfo + ", <paramInfo>=" //$NON-NLS-1$
                    + paramInfo + ", <optionalInfo>=" + optionalInfo); //$NON-NLS-1$
        }
        // Repetition counts are set on the clone rather than on option itself, so the settings
        // made here and before the second request are not written into the option the caller
        // passed in.
        SnmpProtocolOption targetOption = (SnmpProtocolOption) option.clone();
        MIBResponse mibResponse = null;
        targetOption.setMaxRepetitions(2);
        // All five scalar OIDs go in one request; the loop below matches each returned instance by
        // its exact OID, so the order of objects and instances in the response does not matter.
        mibResponse = utilizedSnmp.get(targetOption,
                new String[] {OID_PRT_MARKER_LIFE_COUNT,
                        OID_COUNTER_TOTAL, 
                        OID_COUNTER_PRINTER,
                        OID_COUNTER_FAX,
                        OID_COUNTER_COPIER}, true);
        // Holds both the raw values from the two requests and the derived keys built from them.
        // HashMap accepts null values, so a derived key whose sources are all missing is still
        // stored, with null.
        Map<String, Object> managedPropertyValue =
                new HashMap<String, Object>();

        // 返り値オブジェクトのセットアップ
        ParamControllerResult retResult =
                new ParamControllerResult(paramInfo.getName());
        
        try {
            // Every instance of every returned object is checked; instances with a null OID or
            // with an OID matching none of the five below are ignored.
            int mibObjectSize = mibResponse.getMIBObjectSize();
            for (int i = 0; i < mibObjectSize; i++) {
                MIBObject mibObject = mibResponse.getMIBObject(i);
                int mibInstanceSize = mibObject.getMIBInstanceSize();
                for (int k = 0; k < mibInstanceSize; k++) {
                    MIBInstance currentMIBInstance = mibObject.getMIBInstance(k);
                    if (currentMIBInstance.getOID() != null) {
                        // The marker count is read at instance suffix ".1" and the other four at
                        // ".0", for example OID_COUNTER_FAX + ".0" gives
                        // 1.3.6.1.4.1.367.3.2.1.2.19.3.0; an instance with any other suffix is not
                        // recorded.
                        if (currentMIBInstance.getOID().equals(OID_PRT_MARKER_LIFE_COUNT + ".1")) {
                            managedPropertyValue.put("TotalCount", currentMIBInstance.getValue());
                        } else if (currentMIBInstance.getOID().equals(OID_COUNTER_TOTAL + ".0")) {
                            managedPropertyValue.put("EngCounterTotal", currentMIBInstance.getValue());
                        } else if (currentMIBInstance.getOID().equals(OID_COUNTER_PRINTER + ".0")) {
                            managedPropertyValue.put("PrinterCounterP", currentMIBInstance.getValue());
                        } else if (currentMIBInstance.getOID().equals(OID_COUNTER_FAX + ".0")) {
                            managedPropertyValue.put("FaxCounterP", currentMIBInstance.getValue());
                        } else if (currentMIBInstance.getOID().equals(OID_COUNTER_COPIER + ".0")) {
                            managedPropertyValue.put("CopyCounterP", currentMIBInstance.getValue());
                        }
                    }
                }
            }
            
            // カウントタイプの取得
            int originalMaxVBs = utilizedSnmp.getMaxVariableBindings();
            // The counter table walk is allowed more bindings and repetitions than the first
            // request; the previous limit is restored right after, even if get throws, so the
            // shared UtilizedSnmp keeps its setting for other callers.
            utilizedSnmp.setMaxVariableBindings(50);
            targetOption.setMaxRepetitions(25);
            try {
                // The type and value columns are requested together. After this call mibResponse
                // holds only the table response; the scalar values are already copied into
                // managedPropertyValue.
                mibResponse = utilizedSnmp.get(targetOption,
                        new String[] {OID_COUNTER_TYPE,
                                      OID_COUNTER_VALUE}, true);
            } finally {
                utilizedSnmp.setMaxVariableBindings(originalMaxVBs);
            }

            // Rows are paired by index below, row i of the type column with row i of the value
            // column, so the table is read only when exactly two objects came back with equal row
            // counts. Otherwise the whole table is skipped and the derived keys fall back to the
            // scalar values from the first request.
            if (mibResponse.getMIBObjectSize() == 2
                    && (mibResponse.getMIBObject(0).getMIBInstanceSize() 
                            == mibResponse.getMIBObject(1).getMIBInstanceSize())) {
                MIBObject mibObjectCounterType = mibResponse.getMIBObject(0);
                MIBObject mibObjectCounterValue = mibResponse.getMIBObject(1);
                
                Map<Integer, String> typeValueMap = makeTypeValueMap();
                for (int i = 0; i < mibObjectCounterType.getMIBInstanceSize(); i++) {
                    // The lookup uses the raw returned value, and a HashMap key matches by equals,
                    // so only an Integer equal to one of the table's keys finds a name. Rows with
                    // an unlisted type are dropped; if two rows carry the same type, the later
                    // row's value overwrites the earlier one.
                    String valueOfTheCounterType = typeValueMap
                        .get(mibObjectCounterType.getMIBInstance(i).getValue());
                    if (valueOfTheCounterType != null) {
                        // The value is stored as returned, of whatever type; getValue later treats
                        // anything that is not an Integer as absent.
                        Object counterValue = mibObjectCounterValue.getMIBInstance(i).getValue();
                        managedPropertyValue.put(valueOfTheCounterType, counterValue);
                    }
                }
            }
            
            // Each derived key below reads only keys stored by the two requests, never another
            // derived key, so their order does not matter. For example, CTotalCount takes
            // PanelTotalCount when it holds an Integer, else TotalCount, else null.
            managedPropertyValue.put("CTotalCount", getPriorValue(managedPropertyValue, "PanelTotalCount", "TotalCount"));
            // A plain get copies whatever object is stored, of any type, or null when the key is
            // missing, unlike getPriorValue, which yields only Integer values.
            managedPropertyValue.put("EngTotalCount", managedPropertyValue.get("EngCounterTotal"));
            managedPropertyValue.put("ColorTotal", managedPropertyValue.get("ColorTotalCounter"));
            managedPropertyValue.put("BlackTotal", managedPropertyValue.get("BlackTotalCounter"));
            managedPropertyValue.put("PrinterCountertotal", getPriorValue(managedPropertyValue, "PrinterCounter2", "PrinterCounterP"));
            // Three keys tried in order: with PanelTotalCount absent and PrinterCounter2=300 the
            // result is 300; with both absent, PrinterCounterP is used.
            managedPropertyValue.put("PrinterCountertotal2", getPriorValue(managedPropertyValue, "PanelTotalCount", "PrinterCounter2", "PrinterCounterP"));
            managedPropertyValue.put("PrinterCounterblack", getPriorValue(managedPropertyValue, "PanelPrinterBlackCounter", 
                                                            "NRSPrinterMonochromeCounter", "PrinterMonochromeCounter"));
            managedPropertyValue.put("PrinterCountermono", getPriorValue(managedPropertyValue, "PanelPrinterSingleColorCounter", 
                                                            "NRSPrinterMonoColorCounter", "PrinterMonoColorCounter"));
            managedPropertyValue.put("PrinterCountertwin", managedPropertyValue.get("PanelPrinterTwinColorCounter"));
            managedPropertyValue.put("PrinterCounterfull", getPriorValue(managedPropertyValue, "PanelPrinterFullColorCounter", 
                                                            "NRSPrinterColorCounter", "PrinterColorCounter"));
            managedPropertyValue.put("LevelPrintColor", managedPropertyValue.get("LevelColorPrint"));
            // Uses the Panel copy counters when any are present, because a missing key adds 0; for
            // example Black=10 with the other three absent gives 10. If none of the four keys
            // exists, the sum of the second group is used.
            managedPropertyValue.put("CopyCountertotal", getPriorValue(managedPropertyValue, new String[]{"PanelCopyBlackCounter",
                                                                                     "PanelCopySingleColorCounter",
                                                                                     "PanelCopyTwinColorCounter",
                                                                                     "PanelCopyFullColorCounter"},
                                                                       new String[]{"CopyCounterP",
                                                                                    "NRSLSMonochromeCounter",
                                                                                    "NRSLSMonoColorCounter",
                                                                                    "NRSLSTwinColorCounter",
                                                                                    "NRSLSColorCounter"}));
            // PanelTotalCount alone, falling back to the copy sums when PanelTotalCount is absent.
            managedPropertyValue.put("CopyCountertotal2", getPriorValue(managedPropertyValue, new String[]{"PanelTotalCount"}, 
                                                                                     new String[]{"CopyCounterP",
                                                                                    "NRSLSMonochromeCounter",
                                                                                    "NRSLSMonoColorCounter",
                                                                                    "NRSLSTwinColorCounter",
                                                                                    "NRSLSColorCounter"}));
            // The three-argument array form: PanelCopyBlackCounter wins if present; when it is
            // absent the NRS sum is used, and when none of those is present either,
            // CopyMonochromeCounter.
            managedPropertyValue.put("CopyCounterblack", getPriorValue(managedPropertyValue, "PanelCopyBlackCounter", 
                                                         new String[]{"NRSCopyMonochromeCounter", "NRSLSMonochromeCounter"}, 
                                                                       "CopyMonochromeCounter"));
            managedPropertyValue.put("CopyCountermono", getPriorValue(managedPropertyValue, "PanelCopySingleColorCounter", 
                                                                       new String[]{"NRSCopyMonoColorCounter", "NRSLSMonoColorCounter"},
                                                                     "CopyMonoColorCounter"));
            // A null thirdId makes getValue return null, so this chain ends after the NRS sum:
            // PanelCopyTwinColorCounter, else NRSCopyTwinColorCounter plus NRSLSTwinColorCounter,
            // else null.
            managedPropertyValue.put("CopyCountertwin", getPriorValue(managedPropertyValue, "PanelCopyTwinColorCounter", 
                                                                       new String[]{"NRSCopyTwinColorCounter", "NRSLSTwinColorCounter"},
                                                                        null));
            managedPropertyValue.put("CopyCounterfull", getPriorValue(managedPropertyValue, "PanelCopyFullColorCounter", 
                                                                       new String[]{"NRSCopyColorCounter", "NRSLSColorCounter"},
                                                                     "CopyColorCounter"));
            managedPropertyValue.put("FaxCountertotal", managedPropertyValue.get("FaxCounterP"));
            // For example, PanelTotalCount=900 and FaxCounterP=40 give 900; without
            // PanelTotalCount the result is 40.
            managedPropertyValue.put("FaxCountertotal2", getPriorValue(managedPropertyValue, "PanelTotalCount", "FaxCounterP"));
            managedPropertyValue.put("FaxCounterblack", getPriorValue(managedPropertyValue, "PanelFaxBlackCounter", 
                                                                      "NRSFaxMonochromeCounter", "FaxMonochromeCounter"));
            managedPropertyValue.put("FaxCountermono", managedPropertyValue.get("NRSFaxMonoColorCounter"));
        } catch (SnmpWrapperException swe) {
            // On this path no ManagedProperty is added, so the values gathered before the failure
            // are not returned; the caller sees only the UNEXPECTED error on the result.
            swe.printStackTrace();
            String message = "Unexpected SnmpWrapperException has occurred."; //$NON-NLS-1$
            logger.error(message, swe);
            retResult.setError(new SNMPServiceException(
                    RNCCommonErrorCode.UNEXPECTED, message));
            if (logger.isTraceEnabled()) {
                logger.trace(
        "[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo," //$NON-NLS-1$
        + " Object): ret=" + retResult); //$NON-NLS-1$
            }
            return retResult;
        }

        // On the normal path the single ManagedProperty carries a SUCCESS status, even when some
        // keys in the map hold null.
        SNMPServiceException se =
                new SNMPServiceException(RNCCommonErrorCode.SUCCESS);
        // All counters are returned as one instance under this identifier, since the map holds a
        // single set of values for the device.
        String identifier = "0";

        // 正常情報を設定
        ManagedProperty addedManagedProperty =
                new ManagedProperty(paramInfo.getName(),
                        identifier, managedPropertyValue, se);
        retResult.add(addedManagedProperty);
        if (logger.isTraceEnabled()) {
            logger.trace(
        "[end] processDefault(SnmpProtocolOption, TargetDeviceInfo," //$NON-NLS-1$
        + " ParamInfo, Object): ret=" + retResult); //$NON-NLS-1$
        }

        return retResult;
    }
    
  /**
  * @param idValueMap MIBID対取得したカウンター値のMapオブジェクト
  * @param firstId 優先度の高い方のカウンターのMIBID
  * @param secondId 上記が存在しない場合に使用するカウンターのMIBID
  * @return firstの位置にあるカウンターの値 なければsecond
  */
    private static Integer getPriorValue(Map idValueMap, String firstId, String secondId) {
        // The null third id is turned into null by getValue, so only firstId and secondId are
        // tried.
        return getPriorValue(idValueMap, firstId, secondId, null);
    }
    
    /**
     * @param idValueMap MIBID対取得したカウンター値のMapオブジェクト
     * @param firstId 優先度の最も高いカウンターのMIBID
     * @param secondId 次に優先するカウンターのMIBID
     * @param thirdId 最後に使用するカウンターのMIBID
     * @return 優先度順で最初に見つかった値 なければnull
     */
     private static Integer getPriorValue(Map idValueMap, String firstId, String secondId, String thirdId) {
         // A null map gives null without any lookup.
         if (idValueMap == null) {
             return null;
         }
         // Returns the first Integer found in the order first, second, third: e.g. first absent,
         // second=5, third=8 gives 5. A key that holds a non-Integer is passed over like a missing
         // one.
         Integer ret = getValue(idValueMap, firstId);
         if (ret == null) {
             ret = getValue(idValueMap, secondId);
             if (ret == null) {
                 ret = getValue(idValueMap, thirdId);
             }
         }
         return ret;
     }
     
    /**
    * @param idValueMap MIBID対取得したカウンター値のMapオブジェクト
    * @param id MIBID
    * @return MIBIDに対応する値 なければnull
    */
    private static Integer getValue(Map idValueMap, String id) {
        // A null id gives null, which lets callers leave an unused slot in a chain as null.
        if (id == null) {
            return null;
        }
        Integer ret = null;
        Object tempValue = idValueMap.get(id);
        // A missing key and a value of another type, such as a String, both give null.
        if (tempValue instanceof Integer) {
            ret = (Integer)tempValue;
        }
        return ret;
    }
    
  /**
  * @param idValueMap MIBID対取得したカウンター値のMapオブジェクト
  * @param firstSumIds 優先して和を求めるカウンターのMIBID群
  * @param secondSumIds 上記で値が得られない場合に和を求めるカウンターのMIBID群
  * @return 和 もしくはnull
  */
    private static Integer getPriorValue(Map idValueMap, String[] firstSumIds, String[] secondSumIds) {
        // Falls back to the second group only when the first gives null, that is when firstSumIds
        // is null, contains a null, has none of its keys present, or its sum overflows.
        if (idValueMap == null) {
            return null;
        }
        Integer ret = getValue(idValueMap, firstSumIds);
        if (ret == null) {
            ret = getValue(idValueMap, secondSumIds);
        }
        return ret;
    }
    
    /**
     * @param idValueMap MIBID対取得したカウンター値のMapオブジェクト
     * @param firstId 優先度の最も高いカウンターのMIBID
     * @param secondSumIds 次に和を求めるカウンターのMIBID群
     * @param thirdId 最後に使用するカウンターのMIBID
     * @return 優先度順で最初に得られた値 なければnull
     */
       private static Integer getPriorValue(Map idValueMap, String firstId, String[] secondSumIds, String thirdId) {
           Integer ret = null;
           // The single firstId is wrapped in a one-element array so it goes through the summing
           // path; if that key is absent the sum is null, so the secondSumIds and then the thirdId
           // fallbacks are tried.
           ret = getPriorValue(idValueMap, new String[]{firstId}, secondSumIds);
           // firstId of null also ends up here, because the wrapped array then holds a null id,
           // which makes the sum null.
           if (ret == null) {
               ret = getValue(idValueMap, thirdId);
           }
           return ret;
       }
    
  /**
  * @param idValueMap MIBID対取得したカウンター値のMapオブジェクト
  * @param sumIds 値の和を使用するカウンターを定義する
  * @return 和 もしくはnull
  */
    private static Integer getValue(Map idValueMap, String[] sumIds) {
        // A null array gives null, which lets the two-array overload fall through to its second
        // group.
        if (sumIds == null) {
            return null;
        }
        Integer ret = null;
        // Starts at 0 and only adds, so a null id (set to Integer.MIN_VALUE) is the one way to
        // push the sum below zero; keys that are absent or hold a non-Integer add nothing, so
        // {"A","B"} with only A=7 present gives 7 and with neither present gives null.
        int sumValue = 0; //使用する項目は足し算のみ
        // Separates a real sum of 0 from no value at all: {"A"} with A=0 gives 0, while an empty
        // map gives null.
        boolean found = false;
        for (int i = 0; i < sumIds.length; i++) {
            if (sumIds[i] == null) {
                sumValue = Integer.MIN_VALUE;
                break;
            }
            Object currentValue = idValueMap.get(sumIds[i]);
            if (currentValue instanceof Integer) {
                sumValue += (((Integer)currentValue).intValue());
                found = true;
            }
        }
        // The sum must be non-negative to be returned. For example, Integer.MAX_VALUE plus 1 wraps
        // to Integer.MIN_VALUE, fails sumValue > -1, and gives null.
        if (found && sumValue > -1) {
            ret = sumValue;
        }
        return ret;
    }
    
    /**
     * カウンタータイプ値とカウンター名の対応表を作成する。
     * 
     * @return カウンタータイプ値をキー、カウンター名を値とするMap
     */
    private static Map<Integer, String> makeTypeValueMap() {
        // A new map is built on each call, so the table processDefault reads is never shared
        // between calls. Keys are the integer values the type column holds; values are the names
        // stored in managedPropertyValue and read by the fallback chains.
        Map<Integer, String> typeValueMap = new HashMap<Integer, String>();
        
        // カラートナー
        typeValueMap.put(0x268, "LevelColorPrint");
        // その他カウンタ
        typeValueMap.put(0x190, "PrinterCounter2");
        typeValueMap.put(0x12D, "FaxMonochromeCounter");
        typeValueMap.put(0x261, "BlackTotalCounter");
        typeValueMap.put(0x260, "ColorTotalCounter");
        // カラーコピー
        typeValueMap.put(0xC9, "CopyMonochromeCounter");
        typeValueMap.put(0xCA, "CopyMonoColorCounter");
        typeValueMap.put(0xCB, "CopyColorCounter");
        // プリンタ
        typeValueMap.put(0x191, "PrinterMonochromeCounter");
        typeValueMap.put(0x192, "PrinterMonoColorCounter");
        typeValueMap.put(0x193, "PrinterColorCounter");
        // 標準カウンタ
        typeValueMap.put(0x280, "NRSPrinterMonochromeCounter");
        typeValueMap.put(0x281, "NRSPrinterMonoColorCounter");
        typeValueMap.put(0x282, "NRSPrinterColorCounter");
        typeValueMap.put(0x26C, "NRSCopyMonochromeCounter");
        typeValueMap.put(0x26D, "NRSCopyMonoColorCounter");
        typeValueMap.put(0x26E, "NRSCopyTwinColorCounter");
        typeValueMap.put(0x26F, "NRSCopyColorCounter");
        typeValueMap.put(0x276, "NRSFaxMonochromeCounter");
        typeValueMap.put(0x277, "NRSFaxMonoColorCounter");
        // The four NRSLS names are the ones summed as a group for CopyCountertotal and
        // CopyCountertotal2, and singly as second members of the per-colour copy sums.
        typeValueMap.put(0x28A, "NRSLSMonochromeCounter"); // NRS LSカウンタ(モノクロ)
        typeValueMap.put(0x28B, "NRSLSMonoColorCounter"); // NRS LSカウンタ(単色・2値)
        typeValueMap.put(0x28C, "NRSLSTwinColorCounter"); // NRS LSカウンタ(2色)
        typeValueMap.put(0x28D, "NRSLSColorCounter"); // NRS LSカウンタ(フルカラー)
        // PanelTotalCount is read by CTotalCount, PrinterCountertotal2, CopyCountertotal2 and
        // FaxCountertotal2, always as the first choice.
        typeValueMap.put(0x320, "PanelTotalCount"); 
        typeValueMap.put(0x32B, "PanelCopyBlackCounter");
        typeValueMap.put(0x32C, "PanelCopySingleColorCounter");
        typeValueMap.put(0x32D, "PanelCopyTwinColorCounter");
        typeValueMap.put(0x32A, "PanelCopyFullColorCounter");
        typeValueMap.put(0x335, "PanelPrinterBlackCounter");
        typeValueMap.put(0x336, "PanelPrinterSingleColorCounter");
        typeValueMap.put(0x337, "PanelPrinterTwinColorCounter");
        typeValueMap.put(0x334, "PanelPrinterFullColorCounter");
        typeValueMap.put(0x33E, "PanelFaxBlackCounter");
        // None of the names from here to the end is read by a derived key; each reaches the result
        // only under its own name when the device reports that type.
        typeValueMap.put(0x366, "PanelSendTotalColor");
        typeValueMap.put(0x367, "PanelSendTotalBlack");
        typeValueMap.put(0x36A, "PanelSendScanBlack");
        typeValueMap.put(0x369, "PanelSendScanColor");
        typeValueMap.put(0x368, "PanelSendFax");
        
        typeValueMap.put(0x348, "PanelA3DLT");
        typeValueMap.put(0x349, "PanelDuplex");
        
        return typeValueMap;
    }

}
