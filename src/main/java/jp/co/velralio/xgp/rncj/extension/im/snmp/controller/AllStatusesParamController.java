/*
 * Collects several printer, device, scan and energy status values from one device in a single
 * classic GETBULK request, and returns the instances it gets back as one map keyed by OID, wrapped
 * in a single managed property with identifier "0". The constructor gets a UtilizedSnmp from
 * UtilizedSnmpFactory. processDefault sets a variable-binding limit of 40 on that object and a
 * max-repetitions of 5 on a cloned option before it sends the request. A network error is passed
 * to the caller, while a wrapper error met while reading the response becomes an UNEXPECTED
 * result. The private getPriorValue and getValue helpers pick the first Integer found among
 * candidate OIDs, or add up groups of them.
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
 * All Statuses パラメーターコントローラクラスです。
 * 各種MIB要求を発行します。
 */
public class AllStatusesParamController extends ParamController {

	/** プリンタアラートトレーニングレベルOID */
    private static final String OID_PRT_ALERT_TRAINING_LEVEL = "1.3.6.1.2.1.43.18.1.1.3.1"; // OID_PRT_ALERT_TABLE

    /** プリンタアラートグループOID */
    private static final String OID_PRT_ALERT_GROUP = "1.3.6.1.2.1.43.18.1.1.4.1"; // OID_PRT_ALERT_TABLE

    /** スキャナアラートトレーニングレベルOID */
    private static final String OID_SCN_ALERT_TRAINING_LEVEL = "1.3.6.1.4.1.367.3.2.1.2.16.30.2.1.3.5"; // OID_SCN_ALERT_TABLE

    /** ファックスアラートトレーニングレベルOID */
    private static final String OID_FAX_ALERT_TRAINING_LEVEL = "1.3.6.1.4.1.367.3.2.1.2.22.4.2.1.3.4"; // OID_FAX_ALERT_TABLE

    /** コピーアラートトレーニングレベルOID */
    private static final String OID_CPY_ALERT_TRAINING_LEVEL = "1.3.6.1.4.1.367.3.2.1.2.23.4.2.1.3.3"; // OID_CPY_ALERT_TABLE

    /** スキャナアラートグループOID */
    private static final String OID_SCN_ALERT_GROUP = "1.3.6.1.4.1.367.3.2.1.2.16.30.2.1.4.5"; // OID_SCN_ALERT_TABLE

    /** ファックスアラートグループOID */
    private static final String OID_FAX_ALERT_GROUP = "1.3.6.1.4.1.367.3.2.1.2.22.4.2.1.4.4"; // OID_FAX_ALERT_TABLE

    /** コピーアラートグループOID */
    private static final String OID_CPY_ALERT_GROUP = "1.3.6.1.4.1.367.3.2.1.2.23.4.2.1.4.3"; // OID_CPY_ALERT_TABLE

    /** サマリステータス情報取得OID */
    private static final String OID_MFP_STAT_SUMMARY = "1.3.6.1.4.1.367.3.2.1.2.2.20";    // mfpStatSummary

    /** デバイスステータスOID */
    private static final String OID_DEVICE_STATUS_P = "1.3.6.1.2.1.25.3.2.1.5";    // hrDeviceTable.hrDevice.hrDeviceStatus

    /** プリンタステータスOID */
    private static final String OID_PRINTER_STATUS = "1.3.6.1.2.1.25.3.5.1.1";    // hrPrinterTable.hrPrinterStatus
    
    /** プリンタエラーステータスOID */
    private static final String OID_PRINTER_DETECTED_ERROR_STATE = "1.3.6.1.2.1.25.3.5.1.2";    // hrPrinterDetectedErrorState

    /** スキャン共有ステータス情報取得OID */
    private static final String OID_SCAN_STAT_SHARE = "1.3.6.1.4.1.367.3.2.1.2.2.11";    // scanStatShareEntry.scanStatShareStatus

    /** スキャンサマリステータス情報取得OID */
    private static final String OID_SCAN_STAT_SUMMARY = "1.3.6.1.4.1.367.3.2.1.2.2.18";    // scanStatSummary.scanStatSummaryEntry.scanStatStatus
    
    /** ICファックスサマリステータス情報取得OID */
    private static final String OID_ICFAX_STAT_SUMMARY = "1.3.6.1.4.1.367.3.2.1.2.2.19";    // icFaxStatSummary.icFaxStatSummaryEntry.icfaxStatStatus

    /** FAXサマリステータス情報取得OID */
    private static final String OID_FAX_STAT_SUMMARY = "1.3.6.1.4.1.367.3.2.1.2.2.21";    // faxStatSummary.faxStatSummaryEntry.faxStatStatus

    /** コピーサマリーステータス情報取得OID */
    private static final String OID_COPY_STAT_SUMMARY = "1.3.6.1.4.1.367.3.2.1.2.2.22";    // copyStatSummary.copyStatSummaryEntry.copyStatState

    /** 節電ステータス情報取得OID */
    private static final String OID_ENERGY_STAT_CURRENT = "1.3.6.1.4.1.367.3.2.1.2.17.2";    // energyStatCurrentEntry.energyStatCurrentMode

    /** UtilizedSnmpオブジェクト */
    private final UtilizedSnmp utilizedSnmp;
    
    /** ロガーオブジェクト */
    private static RNCLogger logger = RNCLoggerFactory
            .getLogger(AllStatusesParamController.class,
            "rncj_extension_im");

    /**
     * AllStatusesParamControllerクラスのコンストラクタです。
     * UtilizedSnmpオブジェクトを取得します。
     * @throws SnmpNetworkException UtilizedSnmpの取得でスローされた例外をそのままスローします。
     */
    public AllStatusesParamController() throws SnmpNetworkException {
        if (logger.isTraceEnabled()) {
            logger.trace("[start] AllStatusesParamController()");
        }
        // utilizedSnmp is final and set only here, and processDefault sends its request through
        // it, so a failure from the factory stops construction.
        utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
        if (logger.isTraceEnabled()) {
            logger.trace("[end] AllStatusesParamController()");
        }
    }

    /**
     * 指定された装置に対するMIB情報を取得し、結果をManagedPropertyオブジェクトのValueに格納します。<br>
     * <br>
     * 以下の情報をまとめて取得します。<br>
     * - プリンタアラート情報 <br>
     * - サマリステータス情報 <br>
     * - デバイスステータス情報 <br>
     * - プリンタステータス情報 <br>
     * - スキャン共有情報 <br>
     * - スキャンサマリ情報 <br>
     * - 節電情報 <br>
     * @param targetDeviceInfo 対象機
     * @param paramInfo プロパティ定義情報
     * @param optionalInfo 固有情報
     * @param option SNMPオプション
     * @return 取得結果
     * @throws SnmpNetworkException MIBの取得でエラーになった
     * @throws NotEncryptedException 暗号化エラー
     */
    public ParamControllerResult processDefault(
            SnmpProtocolOption option,
            TargetDeviceInfo targetDeviceInfo, 
            ParamInfo paramInfo, 
            Object optionalInfo)
                throws SnmpNetworkException, NotEncryptedException {
        // 開始ログ
        if (logger.isTraceEnabled()) {
            // The message is built only when trace is enabled, so the toString calls on the
            // arguments are skipped otherwise.
            StringBuilder sb = new StringBuilder();
            sb.append("[start] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): ");
            sb.append("<option>=");
            sb.append(option);
            sb.append(", <targetDeviceInfo>=");
            sb.append(targetDeviceInfo);
            sb.append(", <paramInfo>=");
            sb.append(paramInfo);
            sb.append(", <optionalInfo>=");
            sb.append(optionalInfo);
            logger.trace(sb.toString());
        }

        System.out.println("AllStatusesParamController#processDefault");

        // 基本ステータスの取得
        SnmpProtocolOption readoption = (SnmpProtocolOption)option.clone();
        // readoption is a clone of the caller's option, so setting max-repetitions below changes
        // the clone and not the option that was passed in.
        MIBResponse mibResponse = null;
        // This limit is set on the UtilizedSnmp object itself, not on the cloned option.
        utilizedSnmp.setMaxVariableBindings(40);
        readoption.setMaxRepetitions(5);
        try {
            // All eight OIDs go out in one request, and the response comes back as MIBObjects that
            // each hold MIBInstances, which the loop below flattens.
            mibResponse = utilizedSnmp.getBulkClassically(
                    readoption,
                    new String[]{
                            OID_PRT_ALERT_TRAINING_LEVEL,    // 1
                            OID_PRT_ALERT_GROUP,            // 2
                            OID_MFP_STAT_SUMMARY,            // 3
                            OID_DEVICE_STATUS_P,            // 4
                            OID_PRINTER_STATUS,                // 5
                            OID_SCAN_STAT_SHARE,            // 6
                            OID_SCAN_STAT_SUMMARY,            // 7
                            OID_ENERGY_STAT_CURRENT            // 8
                            });
        } catch (SnmpNetworkException sne) {
            // A network failure is printed and passed on to the caller, as declared.
            sne.printStackTrace();
            throw sne;
        }
        System.out.println("!!!!! mibResponse(1): " + mibResponse);
        
        // 取得結果を格納するMap
        Map managedPropertyValue = new HashMap();

        // デフォルトリターン
        ParamControllerResult retResult = new ParamControllerResult(paramInfo.getName());

        // 基本ステータスの抽出
        try {
            // Every instance of every MIBObject goes into one flat map, so the caller finds a
            // value by its full instance OID and not by the OID that was requested.
            int mibObjectSize = mibResponse.getMIBObjectSize();
            for (int i = 0; i < mibObjectSize; i++) {
                MIBObject mibObject = mibResponse.getMIBObject(i);
                int mibInstanceSize = mibObject.getMIBInstanceSize();
                // Instances without an OID are skipped. The others are stored under their OID, as
                // BulkRequestOnlyParamController does.
                for (int k = 0; k < mibInstanceSize; k++) {

                    MIBInstance currentMIBInstance = mibObject.getMIBInstance(k);
                    // OIDのないインスタンスは読み飛ばす
                    if (currentMIBInstance.getOID() == null) {
                        continue;
                    }
                    // Values are stored as the response gives them, with no type conversion; if
                    // two instances share an OID, the later one replaces the earlier one in the
                    // HashMap.
                    managedPropertyValue.put(currentMIBInstance.getOID(), currentMIBInstance.getValue());
                }
            }
        } catch (SnmpWrapperException swe) {
            // ログを吐いておく
            swe.printStackTrace();
            // The partly filled map is dropped: this result carries the UNEXPECTED error but no
            // ManagedProperty, unlike the success path below.
            String message = "Unexpected SnmpWrapperException has occurred.";
            logger.error(message, swe);
            retResult.setError(new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message));
            // 終了ログ
            if (logger.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): ");
                sb.append("ret=");
                sb.append(retResult);
                logger.trace(sb.toString());
            }
            return retResult;
        }

        // 戻り値の構築
        SNMPServiceException se = new SNMPServiceException(RNCCommonErrorCode.SUCCESS);
        // The whole map is one property with identifier "0"; if no instance had an OID, the map is
        // empty and the property still reports SUCCESS.
        String identifier = "0";
        ManagedProperty addedManagedProperty =
            new ManagedProperty(
                paramInfo.getName(), identifier, managedPropertyValue, se);
        retResult.add(addedManagedProperty);
        // 終了ログ
        if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): ");
            sb.append("ret=");
            sb.append(retResult);
            logger.trace(sb.toString());
        }
        return retResult;
    }

    /**
     * Mapから指定されたIDに対する値(Integer)を取得します。<br>
     * Integer型でない場合はnullを返却します。<br>
     * ID、値がnullの場合はnullを返します。<br>
     * @param idValueMap IDと値を格納しているMap
     * @param firstId ファーストID
     * @param secondId セカンドID
     * @return firstIdの値。<br>
     *         得られない場合はsecondIdの値。<br>
     *         それも得られない場合はnull。<br>
     *         型が異なる場合もnull。
     */
    private static Integer getPriorValue(
            Map idValueMap,
            String firstId,
            String secondId) {
        // Passing null as thirdId ends the chain after secondId, because getValue returns null for
        // a null id.
        return getPriorValue(idValueMap, firstId, secondId, null);
    }

    /**
     * Mapから指定されたIDに対する値(Integer)を取得します。<br>
     * Integer型でない場合はnullを返却します。<br>
     * ID、値がnullの場合はnullを返します。<br>
     * @param idValueMap IDと値を格納しているMap
     * @param firstId ファーストID
     * @param secondId セカンドID
     * @param thirdId サードID
     * @return firstIdの値。<br>
     *         得られない場合はsecondIdの値。<br>
     *         それも得られない場合はthirdIdの値。<br>
     *         それも得られない場合はnull。<br>
     *         型が異なる場合もnull。
     */
    private static Integer getPriorValue(
            Map idValueMap,
            String firstId,
            String secondId,
            String thirdId) {
        // A null map returns null before any lookup, so the getValue calls below can rely on a
        // non-null map.
        if (idValueMap == null) {
            return null;
        } 
        Integer ret;

        // firstIdの取得
        ret = getValue(idValueMap, firstId);

        // secondIdの取得
        if (ret == null) {
            ret = getValue(idValueMap, secondId);

            // ThirdIdの取得
            if (ret == null) {
                // thirdId is read only when both firstId and secondId gave null, for example when
                // each is missing or holds a non-Integer value.
                ret = getValue(idValueMap, thirdId);
            }
        }
        return ret;
    }

    /**
     * Mapから指定されたIDに対する値(Integer)を取得します。<br>
     * Integer型でない場合はnullを返却します。<br>
     * ID、値がnullの場合はnullを返します。<br>
     * @param idValueMap IDと値を格納しているMap
     * @param id ID
     * @return idの値。<br>
     *         得られない場合はnull<br>
     *         型が異なる場合もnull。
     */
    private static Integer getValue(Map idValueMap, String id) {
        // The map is not checked here; the getPriorValue callers test it for null first.
        if (id == null) {
            return null;
        }
        Integer ret = null;
        Object tempValue = idValueMap.get(id);
        // instanceof is false for null and for any other type, so a missing key and a Long or
        // String value both give null.
        if (tempValue instanceof Integer) {
            ret = (Integer)tempValue;
        }
        return ret;
    }

    /**
     * Mapから指定されたID群に対する値(Integer)の合計を取得します。<br>
     * IDはnullを含まないこと。含む場合はnullを返します。<br>
     * Map、ID群がnullの場合はnullを返します。<br>
     * @param idValueMap IDと値を格納しているMap
     * @param firstSumIds ファーストID群(sumの対象)
     * @param secondSumIds セカンドID群(sumの対象)
     * @return firstSumIdsの合計値。<br>
     *         得られない場合はsecondSumIdsの合計値。<br>
     *         それも得られない場合はnull。
     */
    private static Integer getPriorValue(
            Map idValueMap,
            String[] firstSumIds,
            String[] secondSumIds) {
        if (idValueMap == null) {
            return null;
        }
        Integer ret;

        // firstIdsの取得
        ret = getValue(idValueMap, firstSumIds);

        // secondIdsの取得
        if (ret == null) {
            // The second group is used only when the first group is null, contains a null id, or
            // sums to a negative number.
            ret = getValue(idValueMap, secondSumIds);
        }
        return ret;
    }

    /**
     * Mapから指定されたID、ID群に対する値(Integer)を取得します。<br>
     * Map、IDがnullの場合はnullを返します。<br>
     * @param idValueMap IDと値を格納しているMap
     * @param firstId ファーストID
     * @param secondSumIds セカンドID群(sumの対象)
     * @param thirdId サードID
     * @return firstIdの値。<br>
     *         得られない場合はsecondSumIdsの合計値。<br>
     *         それも得られない場合はthirdIdの値。<br>
     *         それも得られない場合はnull。
     */
    private static Integer getPriorValue(
            Map idValueMap,
            String firstId,
            String[] secondSumIds,
            String thirdId) {
        Integer ret = null;
        // firstIdの取得
        ret = getPriorValue(
                idValueMap, new String[]{firstId}, secondSumIds);

        // ThirdIdの取得
        if (ret == null) {
            // As in the other overloads, a null thirdId gives null.
            ret = getValue(idValueMap, thirdId);
        }
        return ret;
    }

    /**
     * Mapから指定されたID群に対する値(Integer)の合計を取得します。<br>
     * Integer型でない値は0として扱います。<br>
     * ID群がnullの場合、またはnullのIDを含む場合はnullを返します。<br>
     * @param idValueMap IDと値を格納しているMap
     * @param sumIds SumにかけるID群
     * @return 合計値。<br>
     *         合計が負の場合はnull。
     */
    private static Integer getValue(Map idValueMap, String[] sumIds) {
        if (sumIds == null) {
            return null;
        }
        Integer ret = null;
        // sumValue starts at 0, so an empty sumIds array gives Integer 0.
        int sumValue = 0;
        // Sumの算出
        for (int i = 0; i < sumIds.length; i++) {
            if (sumIds[i] == null) {
                // Integer.MIN_VALUE overrides any partial sum and makes the test below fail, so
                // one null id turns the whole group into null, whatever its position.
                sumValue = Integer.MIN_VALUE;
                break;
            }
            Object currentValue = idValueMap.get(sumIds[i]);
            if (currentValue instanceof Integer) {
                // Non-Integer values add nothing, and int addition can wrap: for example,
                // 2147483647 plus 1 becomes negative and the group yields null.
                sumValue += ((Integer)currentValue).intValue();
            }
        }
        // Only sums of zero or more become results, so negative sums are reported as null.
        if (sumValue > -1) {
            ret = Integer.valueOf(sumValue);
        }
        return ret;
    }
}
